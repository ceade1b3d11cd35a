// Stand-in for Google Play services' BitmapDescriptor (written for this app, not Google's code).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** An image for a marker. Made by BitmapDescriptorFactory. */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
