package slide.watchFrenzy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Shared state and helpers of the watch side: the current context and face view, preferences (where
 * the face reads its tags), pictures and the display.
 */
public class SlideUtil
{
	/**
	 * Set by InitApp to the activity. Prefs and the vibrator need it. Brightness changes do
	 * nothing unless it is an activity.
	 */
	public static Context m_context;
	/** The face's GL view while WearActivity runs; work for the GL thread is queued on it. */
	public static Cocos2dxGLSurfaceView mGLView;
	private static boolean m_gameLibLoaded;

	/** Tells the face engine (native, in libgame) that the current watch changed; call on the GL thread. */
	public static native void CPlusOnChangeWatch();

	/**
	 * Loads the face engine's library once per process, and sets up the app's folders once a context
	 * is known, for screens that can start before InitApp ran.
	 */
	public static void CheckGameLibLoaded()
	{
		// Loaded before any native call, such as CPlusOnChangeWatch or NewTexture, can run.
		if (!m_gameLibLoaded)
		{
			System.loadLibrary("game");
			m_gameLibLoaded = true;
		}
		// Runs only once a context exists. A later InitApp sets the folder if the first call had
		// none.
		if (m_context != null && Globals.IconsFolder == null)
		{
			File icons = new File(m_context.getFilesDir(), "icons");
			icons.mkdirs();
			Globals.IconsFolder = icons.getPath();
		}
	}

	public static void InitApp(Activity activity)
	{
		m_context = activity;
		CheckGameLibLoaded();
	}

	private static SharedPreferences Prefs()
	{
		// The same "watchmaker" file that SportSignal and WeatherSignal use.
		return m_context.getSharedPreferences("watchmaker", Context.MODE_PRIVATE);
	}

	public static int GetPrefInt(String key, int def) {return Prefs().getInt(key, def);}
	/**
	 * apply() writes in the background, but the new value reads back at once.
	 */
	public static void SetPrefInt(String key, int value) {Prefs().edit().putInt(key, value).apply();}
	public static void SetPrefBool(String key, boolean value) {Prefs().edit().putBoolean(key, value).apply();}
	public static void SetPrefString(String key, String value) {Prefs().edit().putString(key, value).apply();}

	/** Draws the drawable into a size x size bitmap; null without a drawable. */
	public static Bitmap drawableToBitmap(Drawable drawable, int size)
	{
		if (drawable == null)
			return null;
		// The drawable is stretched to fill the square, whatever its own size.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, size, size);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The decoded asset, or null when it is missing or not an image. */
	public static Bitmap getBitmapFromAsset(Context context, String path)
	{
		try (InputStream in = context.getAssets().open(path))
		{
			return BitmapFactory.decodeStream(in);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static boolean SavePicture(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality)
	{
		File file = new File(path);
		// Missing folders are made first. A failed write or compress returns false.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			return bitmap.compress(format, quality, out);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	public static String Stack2String(Exception ex)
	{
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Prompts the user to go on in the phone app, which the watch has just messaged. */
	public static void ShowContinuePhone(Context context)
	{
		Toast.makeText(context, "Continue on phone", Toast.LENGTH_SHORT).show();
	}

	/** Opens the faces: the face renderer. */
	public static void ShowSelectWatch(Activity activity)
	{
		activity.startActivity(new Intent(activity, WearActivity.class));
	}

	/**
	 * 0.1 of full brightness. BRIGHTNESS_OVERRIDE_NONE hands control back to the system setting.
	 */
	public static void SetDisplayDimmed() {SetBrightness(0.1f);}
	public static void SetDisplayBright() {SetBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);}

	private static void SetBrightness(float brightness)
	{
		// Only an activity has a window to set, so any other context leaves the display as it is.
		if (!(m_context instanceof Activity))
			return;
		Window window = ((Activity) m_context).getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.screenBrightness = brightness;
		window.setAttributes(params);
	}
}
