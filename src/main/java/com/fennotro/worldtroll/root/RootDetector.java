package com.fennotro.worldtroll.root;

import android.content.Context;

import java.io.File;

/** Finds the su binary in the places where Android keeps it (never on a PATH). */
public class RootDetector {

  private static final String[] SU_PATHS = {
      "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/su/bin/su"
  };

  public RootDetector(Context context) {
  }

  /** The su binary, or null when the device is not rooted. */
  public String getSuPath() {
    for (String path : SU_PATHS) {
      if (new File(path).canExecute()) {
        return path;
      }
    }
    return null;
  }

  public boolean isRooted() {
    return getSuPath() != null;
  }
}
