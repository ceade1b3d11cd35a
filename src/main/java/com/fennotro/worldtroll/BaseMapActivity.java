package com.fennotro.worldtroll;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import common.base.app.map.MapFragment;

/**
 * Base of the two map screens (a fragment despite its name): holds the host activity and the map,
 * moves the camera, and answers the map's my-location button.
 */
public abstract class BaseMapActivity extends MapFragment implements FakeLocationToggle, GoogleMap.OnMyLocationButtonClickListener {

  protected Activity activity;
  protected GoogleMap map;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    activity = (Activity) context;
  }

  public abstract void moveToCurrentLocation();

  protected void moveCamera(LatLng latLng, int zoom) {
    if (map != null) {
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
    }
  }

  @Override
  public void applyFakeLocation(boolean fake) {
    Log.i(getTagName(), "Apply fake location again, game mode: " + fake);
  }

  /** The map's my-location button. */
  @Override
  public boolean onMyLocationButtonClick() {
    moveToCurrentLocation();
    return true;
  }
}
