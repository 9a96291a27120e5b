package slide.watchFrenzy;

/** What the current face needs of the camera; the face engine sets these. */
public class CameraManager
{
	/** The face on this device shows the camera. */
	public static boolean NeedsCameraMobile;
	/** This device's face is awake to show it. */
	public static boolean IsMobileAwake;
	/** The face on the paired device shows the camera: frames are sent on to it. */
	public static boolean NeedsCameraWear;
}
