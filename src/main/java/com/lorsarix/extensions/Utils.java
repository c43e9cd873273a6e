/*
 * Static helpers that native code calls for device, app and network facts and for simple actions
 * such as opening URLs and vibrating. Nearly all of them work through the Activity stored by init,
 * so init has to run first. Validate compares the SHA-1 of each app signing certificate with the
 * given hex strings and finishes the activity when none matches.
 */
package com.lorsarix.extensions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings.Secure;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;

public class Utils
{
	private static Activity activity;
	
	public static void init(Activity a) { activity = a; }
	
	static Activity getActivity() { return activity; }
	
	public static void openUrl(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		getActivity().startActivity(intent);		
	}
	
	public static void openStorePage()
	{
		// Builds a market: URI for this app's package, which openUrl hands to whatever app handles
		// that scheme.
		openUrl("market://details?id=" + getActivity().getPackageName());
	}
	
	public static boolean isInternetAvailable()
	{
		ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
	
	public static void vibrate(float duration)
	{
		Vibrator vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// Seconds in, milliseconds out: 0.25 becomes 250.
		vibrator.vibrate(Math.round(duration * 1000.0f));
	}
	
	public static String getDeviceId()
	{
		return Secure.getString(activity.getContentResolver(), Secure.ANDROID_ID);
	}

	public static String getVersionName()
	{
		String name = null;
		try {
			name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// Falls back to "0.0" when the package lookup fails.
			name = "0.0";
		}
		return name;
	}

	public static int getVersionCode()
	{
		int code = 0;
		try {
            code = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
            // Falls back to 1 when the package lookup fails.
            code = 1;
		}
		return code;		
	}
	
	public static String getCountry()
	{
        return activity.getResources().getConfiguration().locale.getCountry();		
	}	
	
	/**
	 * Returns lowercase hex with two digits per byte, so a 20-byte SHA-1 digest becomes 40
	 * characters; returns the empty string if the algorithm is unavailable.
	 */
	public static String getSHA1(byte[] sig) {
	    try {
	        MessageDigest md;
	        md = MessageDigest.getInstance("SHA");
	        md.update(sig);
	        Formatter formatter = new Formatter();
	        for (byte b : md.digest()) {
	            formatter.format("%02x", b);
	        }
	        String digestString = formatter.toString();
	    	formatter.close();
	        return digestString;
	    } catch (NoSuchAlgorithmException e) { }
	    return "";
	}	

	public static void Validate(String... hashStrings)
	{
		try
		{
			// An empty argument list skips the check and leaves the activity running.
			if (hashStrings.length > 0)
			{
				try
				{
					PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
					for (Signature signature : info.signatures)
					{
						String hash = Utils.getSHA1(signature.toByteArray());
						for (String hashString: hashStrings) {
							// Expected hashes are lowercased to match getSHA1's output, so
							// upper-case hex input also matches.
							if (hashString.toLowerCase().equals(hash)) {
								return;
							}
						}
					}
				} 
				catch (NameNotFoundException e) { }
				// Reached when no signature matched or the package lookup failed; the catch below
				// turns it into finish().
				throw new SecurityException();
			}
		}
		catch (SecurityException exception) {
			getActivity().finish();
		}
	}
	
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Example: manufacturer "acme" with model "acme X1" gives "Acme X1", and with model "X1"
		// also gives "Acme X1".
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		// Only the first character is upper-cased; the rest of the string is kept as given.
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	} 
	
	public static String getPackageName()
	{
		return getActivity().getPackageName();
	}
	
	public static native void setInstallSource(String value, boolean wl_google, boolean wl_amazon);
}
