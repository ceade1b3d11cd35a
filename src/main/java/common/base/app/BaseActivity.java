package common.base.app;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.fennotro.worldtroll.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * Activity with the app's banner: initBaseViews puts it into the main layout once the content
 * view is set.
 */
public abstract class BaseActivity extends AppCompatActivity {

  public abstract String getBannerAdUnitId();

  public abstract String getAppId();

  protected void initBaseViews() {
    MobileAds.initialize(this, getAppId());
    AdView adView = new AdView(this);
    adView.setAdUnitId(getBannerAdUnitId());
    ((ViewGroup) findViewById(R.id.fl_banner)).addView(adView);
    adView.loadAd(new AdRequest.Builder().build());
  }
}
