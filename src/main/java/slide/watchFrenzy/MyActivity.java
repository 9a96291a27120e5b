package slide.watchFrenzy;

/** A launchable app: its label, and its id as label`package`activity. */
public class MyActivity
{
	public String Name;
	/**
	 * Holds the whole label`package`activity id, not only a package.
	 */
	public String PackageName;

	public MyActivity(String name, String packageName)
	{
		Name = name;
		PackageName = packageName;
	}
}
