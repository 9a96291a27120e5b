package slide.watchFrenzy;

/** One pick of the tap action picker: its id (an icon under gfx/, or "w_app:" and an app) and label. */
public class MyTapAction
{
	/**
	 * An icon under gfx/, or "w_app:" followed by the app.
	 */
	public String ItemId;
	public String Name;

	public MyTapAction(String itemId, String name)
	{
		ItemId = itemId;
		Name = name;
	}
}
