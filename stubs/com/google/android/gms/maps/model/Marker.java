// Stand-in for Google Play services' Marker (written for this app, not Google's code).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A marker on a map. Its view is a small column: the info window (hidden until shown) above the
 * marker itself, a label showing the title. The map view places the bottom centre of that column
 * at the marker's position; the view's tag is this marker.
 */
public final class Marker {

    private final boolean draggable;
    private final View view;
    private final TextView label;
    private final TextView infoWindow;
    private LatLng position;
    private String title;

    /** Used by GoogleMap.addMarker: makes the marker's view and adds it to the map view. */
    public Marker(MarkerOptions options, ViewGroup mapView) {
        this.position = options.position;
        this.title = options.title;
        this.draggable = options.draggable;

        Context context = mapView.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int padding = Math.round(4 * density);

        infoWindow = new TextView(context);
        infoWindow.setTextColor(Color.BLACK);
        infoWindow.setPadding(2 * padding, padding, 2 * padding, padding);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(Color.WHITE);
        bubble.setStroke(Math.max(1, Math.round(density)), Color.GRAY);
        bubble.setCornerRadius(padding);
        infoWindow.setBackground(bubble);
        infoWindow.setVisibility(View.GONE);

        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        if (options.icon != null) {
            label.setBackground(new BitmapDrawable(context.getResources(), options.icon.bitmap));
            label.setTextColor(Color.BLACK);
        } else {
            GradientDrawable pin = new GradientDrawable();
            pin.setColor(Color.rgb(0xE5, 0x39, 0x35));
            pin.setCornerRadius(2 * padding);
            label.setBackground(pin);
            label.setTextColor(Color.WHITE);
            label.setPadding(padding, padding, padding, padding);
            label.setMinWidth(Math.round(16 * density));
            label.setMinHeight(Math.round(16 * density));
        }

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.addView(infoWindow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        column.setTag(this);
        this.view = column;
        showTitle();

        mapView.addView(column);
    }

    /** The marker's position. */
    public LatLng getPosition() {
        return position;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        this.title = title;
        showTitle();
    }

    /** The title. */
    public String getTitle() {
        return title;
    }

    /** Shows the info window (only a marker with a title has one). */
    public void showInfoWindow() {
        if (title != null) {
            infoWindow.setVisibility(View.VISIBLE);
        }
    }

    /** Removes the marker from the map. */
    public void remove() {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /** Hides the info window. */
    public void hideInfoWindow() {
        infoWindow.setVisibility(View.GONE);
    }

    /** Used by GoogleMap: whether a long press may drag this marker. */
    public boolean isDraggable() {
        return draggable;
    }

    /** Used by GoogleMap while the marker is dragged. */
    public void setPosition(LatLng position) {
        this.position = position;
        view.requestLayout();
    }

    private void showTitle() {
        label.setText(title);
        infoWindow.setText(title);
        if (title == null) {
            infoWindow.setVisibility(View.GONE);
        }
    }
}
