/*
 * Builds a one-shot waveform for the vibrator of SlideUtil.m_context, so that context must be set
 * first.
 */
package slide.watchFrenzy;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrateManager
{
	/** Vibrates times pulses of ms milliseconds each, ms apart. */
	public static void Vibrate(int ms, int times)
	{
		Vibrator vibrator = (Vibrator) SlideUtil.m_context.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = new long[times * 2];
		for (int i = 0; i < times; i++)
		{
			// The first gap is 0, so the first pulse starts at once: ms 100 and times 2 give 0,
			// 100, 100, 100.
			pattern[i * 2] = i == 0 ? 0 : ms;
			pattern[i * 2 + 1] = ms;
		}
		vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
	}
}
