/*
 * Shows the watch's main menu of four tiles. The library check runs in a static block, before any
 * instance is created. Two tiles send a message to the phone and show a continue-on-phone prompt,
 * one opens watch-face selection, and one starts SettingsActivity.
 */
package slide.watchFrenzy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class WatchActivity extends Activity
{
	static {SlideUtil.CheckGameLibLoaded();}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.watch_activity);
		
		// Initialised after setContentView, so the click handlers below can rely on SlideUtil
		// state such as m_context.
		SlideUtil.InitApp(WatchActivity.this);

		findViewById(R.id.m_llSpecial).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				WatchManager.SendMessageToPhone("from_watch_special");
				// Uses SlideUtil.m_context rather than this activity, so the prompt depends on
				// what InitApp stored there.
				SlideUtil.ShowContinuePhone(SlideUtil.m_context);
			}
		});
		findViewById(R.id.m_llFaces).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SlideUtil.ShowSelectWatch(WatchActivity.this);
			}
		});
		findViewById(R.id.m_llBrowseMore).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				WatchManager.SendMessageToPhone("from_watch_browse");
				SlideUtil.ShowContinuePhone(SlideUtil.m_context);
			}
		});
		findViewById(R.id.m_llSettings).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(WatchActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});
	}
}
