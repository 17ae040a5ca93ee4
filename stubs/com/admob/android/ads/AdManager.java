// Stand-in for the AdMob ad service's AdManager, which can't be had here. It only keeps the test
// devices it is given, so that the app's code runs; it fetches and shows no ads.
package com.admob.android.ads;

public class AdManager {
	private static String[] testDevices;

	public static void setTestDevices(String[] devices) {
		testDevices = devices;
	}
}
