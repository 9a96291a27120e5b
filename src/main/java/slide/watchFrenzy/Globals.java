package slide.watchFrenzy;

/** Watch-side values shared across screens. */
public class Globals
{
	/** Screen size in pixels, as the tap action picker measured it. */
	public static int Width;
	/**
	 * Screen height in pixels, measured with Width by the tap action picker.
	 */
	public static int Height;
	/** Where app icons picked as tap actions are saved (icon<n>.png); set by SlideUtil. */
	public static String IconsFolder;
	/** True while the face renderer is paused and its display dimmed. */
	public static boolean IsDimmed;
}
