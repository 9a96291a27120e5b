package slide.watchFrenzy;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/** The watch's settings screen, opened from the watch home; the watch has no settings of its own to show. */
public class SettingsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The whole screen is one centred title, white on black, because there is nothing to set.
		TextView title = new TextView(this);
		title.setText("Settings");
		title.setTextColor(Color.WHITE);
		title.setBackgroundColor(Color.BLACK);
		title.setGravity(Gravity.CENTER);
		setContentView(title);
	}
}
