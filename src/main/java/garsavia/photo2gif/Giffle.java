/*
 * Loads the native gifflen library when the class initializes and declares its static native entry
 * points.
 */
package garsavia.photo2gif;

public class Giffle
{
	static
	{
		System.loadLibrary("gifflen");
	}
	
	public static native int Init(String filename, int width, int height, int colors, int quality, int delay);
	public static native int AddFrame(int Delay, int []Pixels);
	public static native void Close();
}
