package common.base.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the page at getUrl() in a WebView. */
public abstract class BaseWebActivity extends Activity {

  public abstract String getUrl();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    webView.loadUrl(getUrl());
  }
}
