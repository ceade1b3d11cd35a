// Stand-in for Google Play services' GoogleMap (written for this app, not Google's code).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map drawn without tiles: a plain background whose colour depends on the map type, markers as
 * small child views and polylines as lines. Positions are projected with Web Mercator; the world
 * is 256 * 2^zoom pixels wide and the camera target sits at the centre of the view.
 *
 * Touch: a tap near a marker clicks it, a tap elsewhere clicks the map, and a long press on a
 * draggable marker starts dragging it until the finger is lifted.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final double TILE_SIZE = 256.0;
    private static final double MAX_LATITUDE = 85.0511287798;
    private static final float TOUCH_RADIUS_DP = 24f;
    private static final float BUTTON_MARGIN_DP = 8f;
    private static final float LINE_WIDTH_PX = 10f;

    /** Called with the position of a tap that hit no marker. */
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    /** Called when the "My location" button is clicked. */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerDragListener {
        /** The drag ended. */
        void onMarkerDragEnd(Marker marker);

        /** The drag started. */
        void onMarkerDragStart(Marker marker);

        /** The marker moved while dragged. */
        void onMarkerDrag(Marker marker);
    }

    public interface OnMarkerClickListener {
        /** Returns true if it handled the click; otherwise the marker shows its info window. */
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private OnMapClickListener mapClickListener;
    private OnMyLocationButtonClickListener myLocationButtonListener;
    private OnMarkerDragListener markerDragListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(Context context) {
        view = new MapView(context);
        view.setBackgroundColor(backgroundColor(mapType));
    }

    /** The view that shows this map (SupportMapFragment returns it). */
    View getView() {
        return view;
    }

    public void setMapType(int type) {
        mapType = type;
        view.setBackgroundColor(backgroundColor(type));
    }

    public int getMapType() {
        return mapType;
    }

    /** The current camera position. */
    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        LatLng target = update.target;
        if (Math.abs(target.latitude) > MAX_LATITUDE) {
            // the map ends where Web Mercator does
            target = new LatLng(Math.signum(target.latitude) * MAX_LATITUDE, target.longitude);
        }
        camera = new CameraPosition(target, zoom);
        view.requestLayout();
        view.invalidate();
    }

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    /** Shows (true) or hides the "My location" button. */
    public void setMyLocationEnabled(boolean enabled) {
        view.myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void d(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Sets the listener for taps on the map that hit no marker. */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Sets the listener for the "My location" button. */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view);
        // keep the button above the markers
        view.myLocationButton.bringToFront();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, line -> {
            polylines.remove(line);
            view.invalidate();
        });
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    private static int backgroundColor(int type) {
        switch (type) {
            case MAP_TYPE_NORMAL:
                return Color.rgb(0xF2, 0xEF, 0xE9);
            case MAP_TYPE_TERRAIN:
                return Color.rgb(0xDC, 0xE8, 0xC8);
            case MAP_TYPE_HYBRID:
                return Color.rgb(0x2E, 0x3B, 0x2E);
            default:
                return Color.rgb(0xE0, 0xE0, 0xE0);
        }
    }

    // Web Mercator, as a fraction of the world: x and y both run from 0 to 1

    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double worldY(double latitude) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, camera.zoom);
    }

    /**
     * Horizontal pixel offset of a longitude from the view centre, taken from the copy of the
     * world nearest to the offset near (the map repeats every world width).
     */
    private double offsetX(double longitude, double near) {
        double size = worldSize();
        double offset = (worldX(longitude) - worldX(camera.target.longitude)) * size;
        return offset - size * Math.round((offset - near) / size);
    }

    /** Vertical pixel offset of a latitude from the view centre. */
    private double offsetY(double latitude) {
        return (worldY(latitude) - worldY(camera.target.latitude)) * worldSize();
    }

    private static double latitudeAt(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    /**
     * The position under the view point (x, y). Worked out as a difference from the camera
     * target, so the centre of the view gives exactly the target.
     */
    private LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double longitude = camera.target.longitude + (x - view.getWidth() / 2.0) / size * 360.0;
        double targetY = worldY(camera.target.latitude);
        double pointY = Math.max(0.0, Math.min(1.0, targetY + (y - view.getHeight() / 2.0) / size));
        double latitude = camera.target.latitude + (latitudeAt(pointY) - latitudeAt(targetY));
        return new LatLng(latitude, longitude);
    }

    /**
     * The marker nearest to the view point (x, y) whose view lies within the touch radius of it,
     * or null. On a tie the marker drawn on top wins.
     */
    private Marker markerAt(float x, float y, boolean draggableOnly) {
        double radius = TOUCH_RADIUS_DP * view.getResources().getDisplayMetrics().density;
        Marker nearest = null;
        double nearestDistance = 0;
        for (int i = view.getChildCount() - 1; i >= 0; i--) {
            View child = view.getChildAt(i);
            if (!(child.getTag() instanceof Marker)) {
                continue;
            }
            Marker marker = (Marker) child.getTag();
            if (draggableOnly && !marker.isDraggable()) {
                continue;
            }
            double anchorX = view.getWidth() / 2.0 + offsetX(marker.getPosition().longitude, 0);
            double anchorY = view.getHeight() / 2.0 + offsetY(marker.getPosition().latitude);
            double halfWidth = child.getMeasuredWidth() / 2.0;
            double dx = Math.max(0, Math.abs(x - anchorX) - halfWidth);
            double dy = Math.max(0, Math.max(anchorY - child.getMeasuredHeight() - y, y - anchorY));
            double distance = Math.hypot(dx, dy);
            if (distance <= radius && (nearest == null || distance < nearestDistance)) {
                nearest = marker;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private void onTap(float x, float y) {
        Marker marker = markerAt(x, y, false);
        if (marker != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                marker.showInfoWindow();
            }
        } else if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    /** The map's view. Children are the marker views and the "My location" button. */
    private final class MapView extends ViewGroup {

        final Button myLocationButton;
        private final GestureDetector gestureDetector;
        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private Marker draggedMarker;
        private boolean touchOnButton;

        MapView(Context context) {
            super(context);
            setWillNotDraw(false);

            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(LINE_WIDTH_PX);
            linePaint.setStrokeJoin(Paint.Join.ROUND);
            linePaint.setStrokeCap(Paint.Cap.ROUND);
            linePaint.setColor(Color.BLACK);

            myLocationButton = new Button(context);
            myLocationButton.setText("My location");
            myLocationButton.setVisibility(GONE);
            myLocationButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View button) {
                    if (myLocationButtonListener != null) {
                        myLocationButtonListener.onMyLocationButtonClick();
                    }
                }
            });
            addView(myLocationButton);

            gestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent event) {
                }

                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    onTap(event.getX(), event.getY());
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent first, MotionEvent event, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    startDrag(event.getX(), event.getY());
                }

                @Override
                public boolean onFling(MotionEvent first, MotionEvent event, float velocityX, float velocityY) {
                    return false;
                }
            });
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
            measureChildren(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                if (child == myLocationButton) {
                    int margin = Math.round(BUTTON_MARGIN_DP * getResources().getDisplayMetrics().density);
                    child.layout(width - margin - childWidth, margin, width - margin, margin + childHeight);
                } else if (child.getTag() instanceof Marker) {
                    LatLng position = ((Marker) child.getTag()).getPosition();
                    int x = (int) Math.round(width / 2.0 + offsetX(position.longitude, 0));
                    int y = (int) Math.round(height / 2.0 + offsetY(position.latitude));
                    child.layout(x - childWidth / 2, y - childHeight, x - childWidth / 2 + childWidth, y);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            double centreX = getWidth() / 2.0;
            double centreY = getHeight() / 2.0;
            for (Polyline polyline : polylines) {
                List<LatLng> points = polyline.getPoints();
                path.reset();
                double previousX = 0;
                for (int i = 0; i < points.size(); i++) {
                    LatLng point = points.get(i);
                    // each point on the world copy nearest the one before, so a line across the
                    // 180th meridian stays short
                    previousX = offsetX(point.longitude, previousX);
                    float x = (float) (centreX + previousX);
                    float y = (float) (centreY + offsetY(point.latitude));
                    if (i == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                canvas.drawPath(path, linePaint);
            }
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchOnButton = myLocationButton.getVisibility() == VISIBLE
                        && event.getX() >= myLocationButton.getLeft()
                        && event.getX() < myLocationButton.getRight()
                        && event.getY() >= myLocationButton.getTop()
                        && event.getY() < myLocationButton.getBottom();
            }
            // every touch but one on the button is the map's own
            return !touchOnButton;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            if (draggedMarker != null) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        draggedMarker.setPosition(fromScreen(event.getX(), event.getY()));
                        if (markerDragListener != null) {
                            markerDragListener.onMarkerDrag(draggedMarker);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        Marker marker = draggedMarker;
                        draggedMarker = null;
                        if (markerDragListener != null) {
                            markerDragListener.onMarkerDragEnd(marker);
                        }
                        break;
                    default:
                        break;
                }
            }
            return true;
        }

        private void startDrag(float x, float y) {
            Marker marker = markerAt(x, y, true);
            if (marker == null) {
                return;
            }
            draggedMarker = marker;
            ViewParent parent = getParent();
            if (parent != null) {
                // keep scrolling parents from taking over the drag
                parent.requestDisallowInterceptTouchEvent(true);
            }
            if (markerDragListener != null) {
                markerDragListener.onMarkerDragStart(marker);
            }
        }
    }
}
