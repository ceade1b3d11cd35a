package app.net;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

/** Version checks and the device's mock-location and system-app state. */
public final class MockLocationUtils {

  private MockLocationUtils() {
  }

  public static boolean hasHoneycomb() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  public static boolean hasIceCreamSandwich() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  public static boolean hasJellyBeanMr1() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
  }

  public static boolean hasMarshmallow() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }

  /** From Marshmallow on: this app is the chosen mock location app; before: the secure setting. */
  @SuppressWarnings("deprecation")
  public static boolean isMockLocationAllowed(Context context) {
    if (hasMarshmallow()) {
      AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
      return appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(),
          context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
    return !"0".equals(Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ALLOW_MOCK_LOCATION));
  }

  /** The app is installed as a system app. */
  public static boolean isSuperMode(Context context) {
    return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
  }

  /** As a system app that may report locations, the app needs no mock location permission. */
  public static boolean isSuperModeAvailable(Context context) {
    return isSuperMode(context) && context.checkCallingOrSelfPermission(
        Manifest.permission.INSTALL_LOCATION_PROVIDER) == PackageManager.PERMISSION_GRANTED;
  }

  @SuppressWarnings("deprecation")
  public static boolean isDeveloperOptionsEnabled(Context context) {
    if (hasJellyBeanMr1()) {
      return Settings.Global.getInt(context.getContentResolver(),
          Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }
    return Settings.Secure.getInt(context.getContentResolver(),
        Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
  }
}
