/*
 * Points the base web screen at the help page bundled in the app's assets.
 */
package com.fennotro.worldtroll;

import common.base.app.BaseWebActivity;

public class GeneralHelpActivity extends BaseWebActivity {

  @Override
  public String getUrl() {
    return "file:///android_asset/html/help.html";
  }

}
