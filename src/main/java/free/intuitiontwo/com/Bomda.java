package free.intuitiontwo.com;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service, which cannot be had here. On a wide screen it shows a plain
 * banner-sized placeholder with the word AD at the bottom centre; it loads and shows no
 * full-screen ad.
 */
public class Bomda
{
	public static View adView;
	public static RelativeLayout.LayoutParams adParams;
	public static boolean show_rekl;
	public static int banner_width, banner_height;
	public Activity act;

	public Bomda(Activity act, boolean wide, DisplayMetrics dm)
	{
		this.act = act;
		// A standard 320x50 dp banner. InTwo lays its info bar out around it in both layouts.
		banner_width = (int)(320 * dm.density);
		banner_height = (int)(50 * dm.density);
		show_rekl = wide;
		// The fields are static and outlive an instance, so a narrow start drops the view of an
		// earlier wide one.
		adView = null;
		if (wide)
		{
			TextView tv = new TextView(act);
			tv.setText("AD");
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.BLACK);
			tv.setBackgroundColor(Color.LTGRAY);
			adView = tv;
			adParams = new RelativeLayout.LayoutParams(banner_width, banner_height);
			adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
	}
	/**
	 * InTwo calls this from its draw thread, so the view is changed on the UI thread.
	 */
	public void SetBannerVisibility(final int visibility)
	{
		// runOnUiThread runs the change at once when already on the UI thread, and otherwise posts
		// it.
		act.runOnUiThread(new Runnable() {
			public void run() {
				if (adView != null) adView.setVisibility(visibility);
			}
		});
	}
	public void showBanner()
	{
		SetBannerVisibility(View.VISIBLE);
	}
	public void hideBanner()
	{
		// INVISIBLE, not GONE, keeps the banner's space, so the layout around it does not move.
		SetBannerVisibility(View.INVISIBLE);
	}
	public void loadFullScreen()
	{
	}
	public void showFullScreen()
	{
		Log.i("Bomda", "no full-screen ad in this stand-in");
	}
	public void onPause()
	{
	}
	public void onResume()
	{
	}
	public void onDestroy()
	{
	}
}
