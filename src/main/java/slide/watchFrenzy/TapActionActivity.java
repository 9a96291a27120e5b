/*
 * Shows a horizontal, snapping carousel of actions that can be assigned to a tap, and reports the
 * one the user taps to WatchManager before closing. onCreate fills m_actions in a fixed order:
 * three widget entries, nine internal actions, then every launcher activity sorted by label. The
 * inner adapter binds each list position to a name and an icon, taken from a bundled asset or from
 * the installed app. App entries carry their label, package and activity in the item id, and
 * choosing one also saves its icon under a numbered file. onPause notifies WatchManager every time
 * the screen leaves the foreground.
 */
package slide.watchFrenzy;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TapActionActivity extends Activity
{
	/**
	 * Shared by the adapter and the click handler, which both index it by adapter position, so the
	 * list order is the display order.
	 */
	private ArrayList<MyTapAction> m_actions;	
	private RecyclerView m_recyclerView;
	private MyTapAction m_action;
	/**
	 * Updated only when scrolling comes to rest, with the index of the first visible item.
	 */
	private int m_currentPos;
	
	public TapActionActivity()
	{
		m_actions = new ArrayList<MyTapAction>();
		m_currentPos = 0;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// m_context is set only when nothing has set it already; the same check runs again after
		// the library check.
		if (SlideUtil.m_context == null)
		{
			SlideUtil.m_context = this;
		}
		SlideUtil.CheckGameLibLoaded();
		if (SlideUtil.m_context == null)
		{
			SlideUtil.m_context = this;
		}
		
		setContentView(R.layout.tap_actions);
		m_recyclerView = (RecyclerView) findViewById(R.id.m_recyclerView);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(TapActionActivity.this, LinearLayoutManager.HORIZONTAL, false);
		m_recyclerView.setLayoutManager(layoutManager);
		
		final TapActionAdapter adapter = new TapActionAdapter();
		m_recyclerView.setAdapter(adapter);
		m_recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE)
				{
					m_currentPos = layoutManager.findFirstVisibleItemPosition();
				}
			}
		});
		
		LinearSnapHelper snapHelper = new LinearSnapHelper();
		snapHelper.attachToRecyclerView(m_recyclerView);
		
		// This callback is only constructed here and is not attached to the RecyclerView.
		ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.UP | ItemTouchHelper.DOWN)
		{
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target)
			{
				return true;
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
			{
				
			}
		};
		
		Display display = getWindowManager().getDefaultDisplay();
		// The height is set equal to the width, so the layout is sized as a square.
		Globals.Width = display.getWidth();
		Globals.Height = Globals.Width;
		
		m_actions.add(new MyTapAction("widget_weather", "Weather"));
		m_actions.add(new MyTapAction("widget_health", "Health"));
		m_actions.add(new MyTapAction("widget_calendar", "Calendar"));
		
		// Internal Actions
		m_actions.add(new MyTapAction("voice_search", "Voice Search"));
		m_actions.add(new MyTapAction("vol_down", "Volume Down"));
		m_actions.add(new MyTapAction("vol_up", "Volume Up"));
		m_actions.add(new MyTapAction("vol_mute", "Volume Mute (Toggle)"));
		m_actions.add(new MyTapAction("media_prev", "Media Previous"));
		m_actions.add(new MyTapAction("media_next", "Media Next"));
		m_actions.add(new MyTapAction("media_pause", "Media Pause"));
		m_actions.add(new MyTapAction("media_play_pause", "Media Play/Pause"));
		m_actions.add(new MyTapAction("media_play", "Media Play"));
		
		// Applications
		final PackageManager pm = getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> packages = pm.queryIntentActivities(mainIntent, 0);
		ArrayList<MyActivity> myActivities = new ArrayList<MyActivity>();
		for (ResolveInfo info : packages)
		{
			String name = info.activityInfo.loadLabel(pm).toString();
			// The item id part is "label`package`activity"; for example a label "Maps" in package
			// a.b with activity a.b.Main gives "Maps`a.b`a.b.Main".
			myActivities.add(new MyActivity(name, name + "`" + info.activityInfo.applicationInfo.packageName + "`" + info.activityInfo.name));
		}
		
		// Sorting by label ignores case, so "clock" and "Camera" are ordered as if both were
		// lowercase.
		Collections.sort(myActivities,new Comparator<MyActivity>()
	    {
	        @Override 
	        public int compare(MyActivity s1, MyActivity s2)
	    	{
	            return s1.Name.compareToIgnoreCase(s2.Name); 
	        }
	    });
		
		for (MyActivity myActivity : myActivities)
		{				
			// The "w_app:" prefix is what the bind and click code test for to pick the app-icon
			// path.
			m_actions.add(new MyTapAction("w_app:" + myActivity.PackageName, myActivity.Name));
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		m_recyclerView.smoothScrollToPosition(0);
		m_recyclerView.smoothScrollToPosition(0);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		// Runs on every pause, including the one that follows finish() after a selection.
		WatchManager.TapActionLoadedSafe();
	}
	
	/**
	 * Turns m_actions into carousel cards; getItemCount follows the list size, so the outer list
	 * must be complete before the first layout.
	 */
	class TapActionAdapter extends RecyclerView.Adapter<TapActionAdapter.ViewHolder>
	{
		/**
		 * Holds only the most recently inflated view and holder.
		 */
		View m_view;
		ViewHolder m_viewHolder;
		
		public TapActionAdapter() {}

		@Override
		public TapActionAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			m_view = LayoutInflater.from(SlideUtil.m_context).inflate(R.layout.tap_action, parent, false);
			m_viewHolder = new TapActionAdapter.ViewHolder(m_view);
			
			return m_viewHolder;
		}

		@Override
		public void onBindViewHolder(TapActionAdapter.ViewHolder viewHolder, int position)
		{
			try
			{	
				MyTapAction action = m_actions.get(position);
				
				// Sizes scale with the display width; for a width of 320 the card is (int)(201.6)
				// = 201 pixels wide and the icon 163 pixels square.
				int item_width = (int)(Globals.Width * 0.63f);
				int icon_size = (int)(Globals.Width * 0.51f);
				
				viewHolder.m_rlParent.getLayoutParams().width = item_width;
				viewHolder.m_ivAction.getLayoutParams().width = icon_size;
				viewHolder.m_ivAction.getLayoutParams().height = icon_size;
				
				viewHolder.m_tvName.setText(action.Name);
						
				Bitmap bitmap;
				
				if (action.ItemId.startsWith("w_app:"))
				{
					// Application
					String package_name = action.ItemId.substring(6);
					String data[] = package_name.split("`");
					
					ComponentName componentName = new ComponentName(data[1], data[2]);
					Drawable drawable = getPackageManager().getActivityIcon(componentName);
					bitmap = SlideUtil.drawableToBitmap(drawable, 512);
				}
				else
				{
					// Normal icon
					bitmap = SlideUtil.getBitmapFromAsset(SlideUtil.m_context, "gfx/" + action.ItemId + ".png");
				}
				
				// When no bitmap is obtained, the launcher icon is shown instead, so each card
				// still shows an image.
				if (bitmap == null)
				{
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
				}
				
				viewHolder.m_ivAction.setImageBitmap(bitmap);
			}
			catch (Exception ex)
			{
				Log.d("dd", "ex " + SlideUtil.Stack2String(ex));
			}
		}

		@Override
		public int getItemCount() {return m_actions.size();}

		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public RelativeLayout m_rlParent;
			public ImageView m_ivAction;
			public TextView m_tvName;
			public ViewHolder(View itemView)
			{
				super(itemView);
				
				m_rlParent = (RelativeLayout)itemView.findViewById(R.id.m_rlParent);
				m_ivAction = (ImageView)itemView.findViewById(R.id.m_ivAction);
				m_tvName = (TextView)itemView.findViewById(R.id.m_tvName);
				
				m_rlParent.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
				{
					try
					{
						// The current adapter position is read at click time rather than fixed
						// when the holder is created, because a holder is reused for different
						// positions.
						int adapter_pos = getAdapterPosition();
						MyTapAction action = m_actions.get(adapter_pos);
						String item_id = action.ItemId;
						
						if (item_id.startsWith("w_app:"))
						{
							// Application, handle icon saving here
							String package_name = action.ItemId.substring(6);
							String data[] = package_name.split("`");
							
							ComponentName componentName = new ComponentName(data[1], data[2]);
							Drawable drawable = getPackageManager().getActivityIcon(componentName);
							Bitmap bitmap = SlideUtil.drawableToBitmap(drawable, 512);
							
							if (bitmap != null)
							{
								// save icon, append number # to item id
								int last_icon_no = SlideUtil.GetPrefInt("last_icon_no", 1);
								item_id += "`" + last_icon_no;
								SlideUtil.SavePicture(bitmap, Globals.IconsFolder + "/icon" + last_icon_no + ".png", Bitmap.CompressFormat.PNG, 100);
								
								SlideUtil.SetPrefInt("last_icon_no", last_icon_no + 1);
							}
						}
						
						// Internal and widget ids are passed unchanged; app ids reach here with
						// the icon number appended when an icon was saved.
						WatchManager.WidgetNewSelectedSafe(item_id);
						
						VibrateManager.Vibrate(20, 1);
						finish();
					}
					catch (Exception ex)
					{
						
					}
				}});
			}
		}
	}
}
