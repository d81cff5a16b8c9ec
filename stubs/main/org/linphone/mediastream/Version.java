// Stand-in for linphone mediastreamer's org.linphone.mediastream.Version: the ABI and SDK checks
// Core makes, answered from what Android reports.
package org.linphone.mediastream;

import android.os.Build;

public class Version {

	private static String abi() {
		String[] abis = Build.SUPPORTED_ABIS;
		if (abis != null && abis.length > 0 && abis[0] != null) return abis[0];
		return System.getProperty("os.arch", "");
	}

	public static boolean isX86() {
		String abi = abi();
		return abi.startsWith("x86") || abi.equals("amd64") || abi.matches("i[3-6]86");
	}

	public static boolean isArmv7() {
		String abi = abi();
		return abi.equals("armeabi-v7a") || abi.startsWith("armv7");
	}

	public static boolean sdkStrictlyBelow(int sdk) {
		return Build.VERSION.SDK_INT < sdk;
	}
}
