// Stand-in for linphone mediastreamer's org.linphone.mediastream.Log: hands on to android.util.Log.
package org.linphone.mediastream;

public class Log {

	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void d(String tag, String message, Throwable throwable) {
		android.util.Log.d(tag, message, throwable);
	}

	public static void e(String tag, String message, Throwable throwable) {
		android.util.Log.e(tag, message, throwable);
	}
}
