/*
 * Shows and hides one AdMob banner with a slide or scale animation, keeping all state in static
 * fields. onCreate must run first to store the activity and banner view. ShowAd and HideAd then
 * post work to the UI thread, set IsVisible and call AnimateAd. When an animation ends,
 * AnimateAdEnd clears it and sets the view GONE only if IsVisible is false, so a hide finishes by
 * removing the banner from layout.
 */
package slide.watchFrenzy;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdManager 
{
	public static boolean IsBannerLoaded = false;
	public static boolean IsVisible = false;
	
	public static Activity m_activity;
    public static AdView m_adView; 

	/**
	 * Must run before ShowAd or HideAd, which dereference m_activity; called earlier, they throw
	 * inside their try, and ShowAd logs the error while HideAd ignores it.
	 */
	public static void onCreate(Activity activity_, AdView adView_)	{
		try { 
			m_activity = activity_;
			m_adView = adView_;
		} catch (Exception exception)	{ }
	}
	
	public static void onStart() 	{ }
	public static void onStop() 	{ }
	public static void onDestroy()	{ }
	
	private static int m_animType;
	
	public static void ShowAd(final int x_, final int y_, final int animType_)
	{
		try { 
			Log.d("dd","showad admob");
			// Stored so a later HideAd reverses with the same animation type.
			m_animType = animType_;
			m_activity.runOnUiThread(new Runnable () {
				public void run() 
				{
					// The request is built only on the first show; later shows just make the
					// already loaded view visible again.
					if (IsBannerLoaded == false)
					{
						AdRequest adRequest = new AdRequest.Builder().build();
				        m_adView.loadAd(adRequest);
				        IsBannerLoaded = true;
					}
					m_adView.setVisibility(View.VISIBLE);
			        
			        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) m_adView.getLayoutParams();	
					// Set before animating so AnimateAdEnd, which reads it when the animation
					// ends, leaves the view shown.
					IsVisible = true;
					AnimateAd(m_animType, true);
				}
			});
		} catch (Exception exception)	{	
			Log.d("dd","admob error " + exception);
		}
	}
	
	public static void HideAd()
	{
		try { 
			m_activity.runOnUiThread(new Runnable () {
				public void run() {
					IsVisible = false;
					AnimateAd(m_animType, false);
				}
			});
		} catch (Exception exception) { }
	}
	
	public static void AnimateAd(final int animType_, final boolean show_){
		try {
			if (m_adView != null)
			{
				// For any other type no animation starts, so AnimateAdEnd never runs and a hide
				// leaves the view visible.
				if (animType_ == 0 || animType_ == 1)
				{
					// Offscreen position: above for type 0, below for type 1
					float fromY = 0.0f;
					float toY = 0.0f;
					if (animType_ == 0) { fromY = -1.0f; toY = -1.0f; }
					if (animType_ == 1) { fromY =  1.0f; toY =  1.0f; }
					// Offsets are multiples of the view's own height: for a 50 px banner with type
					// 0, showing moves it from -50 to 0 and hiding from 0 to -50.
					TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, show_ ? fromY : 0.0f,
                            Animation.RELATIVE_TO_SELF, show_ ? 	   0.0f  : toY );
			        anim.setInterpolator(new DecelerateInterpolator());
			        anim.setDuration(show_ ? 300 : 100);
			        // Keeps the final transform until AnimateAdEnd calls clearAnimation.
			        anim.setFillAfter(true); 
			        m_adView.startAnimation(anim);
					//call after animation is finished.
					anim.setAnimationListener(new AnimateAdEnd());
				}
				else if (animType_ == 2)
				{
					// This grows the banner's height from 0 to full when showing, and shrinks it
					// back to 0 when hiding, pivoting at its top centre.
					ScaleAnimation anim = new ScaleAnimation(1.0f, 1.0f, show_ ? 0.0f : 1.0f, show_ ? 1.0f : 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
					anim.setInterpolator(new DecelerateInterpolator());
			        anim.setDuration(200);
			        anim.setFillAfter(true); 
					anim.setAnimationListener(new AnimateAdEnd());
					m_adView.startAnimation(anim);
				}
			}
		} catch (Exception e) {}
	}
	
	static class AnimateAdEnd implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation)
        {
			try {
				if (m_adView != null)
				{
					m_adView.clearAnimation();
					if (!IsVisible) { m_adView.setVisibility(View.GONE); }
				}
			} catch (Exception e) {}
        }
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationStart(Animation animation)  {}
	}
	
	//PUBLIC API INTERSTITIAL ADS
	public static void ShowInterstitial()
	{
	}
	
	/**
	 * Has no body, so calling it does nothing, like ShowMoreApps.
	 */
	public static void ShowExitAd()
	{
	}
	
	public static void ShowMoreApps()
	{
	}

	
}
