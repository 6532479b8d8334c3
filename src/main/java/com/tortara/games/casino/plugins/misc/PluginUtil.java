/*
 * Static helpers the Unity side calls to query and control the Android host through
 * UnityPlayer.currentActivity: account and launch-intent data, network and device details, package
 * version, push payload, opening store or browser links, and restarting or quitting the process.
 * The methods share no state beyond that activity. Several fall back to an empty string, 0, 1.0 or
 * false when the activity or a system service is missing, while GetExecParam, GetOpenURL,
 * RestartApp, QuitApp and AppFinishAffinity expect a current activity to exist.
 */
package com.tortara.games.casino.plugins.misc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

public class PluginUtil
{
	public static String GetDefaultMarketEmail()
	{
		// Returns the first account of type com.google whose name matches the platform email
		// pattern, or an empty string when none match.
		AccountManager accountManager = AccountManager.get(UnityPlayer.currentActivity);
		if (accountManager != null)
		{
			final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			for (Account account : accountManager.getAccountsByType("com.google"))
			{
				if (emailPattern.matcher(account.name).matches())
				{
					return account.name;
				}
			}

			return "";
		}

		return "";
	}
	
	public static String GetExecParam(String key)
	{
		Activity activity = UnityPlayer.currentActivity;
		
		// Without a launch intent or data URI the result is empty; otherwise a URI with query id=5
		// and key id gives "5", and a key that is absent gives null.
		if(activity.getIntent() == null || activity.getIntent().getData() == null) {
			return "";
		}
		
		Uri data = activity.getIntent().getData();
		return data.getQueryParameter(key);
	}
	
	public static String GetOpenURL() {
		
		Activity activity = UnityPlayer.currentActivity;
		
		if(activity.getIntent() == null || activity.getIntent().getData() == null) {
			return "";
		}
		
		Uri data = activity.getIntent().getData();
		return data.toString();
	}
	
	public static String GetDeviceName() {
		// Build.PRODUCT is the build's product name, not a name the user set.
		return Build.PRODUCT;
	}

	public static String GetCarrierIdentifier() {
		try {
			// The result is the active network type in upper case, with the Wi-Fi SSID or SIM
			// operator appended after a space; NONE means no activity, no connectivity service or
			// no active network.
			String value = "NONE";
			
			Activity pluginActivity = UnityPlayer.currentActivity;
			if (pluginActivity != null)
			{
				ConnectivityManager cm = (ConnectivityManager) pluginActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null)
				{
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if (activeNetwork != null)
					{
						// Locale.US keeps the upper-casing independent of the device locale, so
						// the WIFI and MOBILE comparisons below still match.
						value = activeNetwork.getTypeName().toUpperCase(Locale.US);
						
						if(value.equals("WIFI"))
						{
							WifiManager wifiManager = (WifiManager) pluginActivity.getSystemService(Context.WIFI_SERVICE);
							
							if (wifiManager != null)
							{
								WifiInfo wifiInfo = wifiManager.getConnectionInfo();
								if (wifiInfo != null)
								{
									// getSSID may return the name wrapped in double quotes, and
									// they are kept as they are.
									value += " " + wifiInfo.getSSID();
								}
							}
						}
						else if(value.equals("MOBILE"))
						{
							TelephonyManager telephonyManager = (TelephonyManager) pluginActivity.getSystemService(Context.TELEPHONY_SERVICE);
							
							if (telephonyManager != null)
							{
								String mobileNetworkOperator = telephonyManager.getSimOperator();
								// An empty operator string adds nothing, leaving just MOBILE.
								if (mobileNetworkOperator != null && mobileNetworkOperator.length() != 0)
								{
									value += " " + mobileNetworkOperator;
								}
							}
						}
					}
				}
			}
			
			return value;
		} catch (Exception e) {
		}
		
		// Any exception thrown above yields ERROR instead of reaching the caller.
		return "ERROR";
	}
	
	public static boolean isRooting()
	{
		// Returns true as soon as a file named su exists in any listed directory; only existence
		// is checked, not whether the file can run.
		String binaryName = "su";
	    String[] places = { "/sbin/", "/system/bin/", "/system/xbin/", 
	                        "/data/local/xbin/", "/data/local/bin/", 
	                        "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
	     
	    for (String where : places) {
	        if (new File(where + binaryName).exists()) {
	            return true;
	        }
	    }
	    
	    return false;
	}

	public static float GetDIPS()
	{
		Activity activity = UnityPlayer.currentActivity;
		
		// Falls back to 1.0, the density of a baseline screen, when any link in this chain is
		// missing.
		if (activity != null && activity.getApplicationContext() != null && activity.getApplicationContext().getResources() != null && activity.getApplicationContext().getResources().getDisplayMetrics() != null)
		{
			DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();
			return metrics.density;
		}
		return 1.0f;
	}

	// バージョン名を取得します
	public static String GetVersionName()
	{
		PackageInfo pkgInfo = GetPackageInfo();
		if (pkgInfo != null)
		{
			return pkgInfo.versionName;
		}

		return "";
	}
	
	public static String GetBundleID()
	{
		Activity activity = UnityPlayer.currentActivity;
		
		if (activity != null && activity.getApplicationContext() != null)
		{
			return activity.getApplicationContext().getPackageName();
		}
		
		return "";
	}

	// バージョンコードを取得します
	public static int GetVersionCode() {
		PackageInfo pkgInfo = GetPackageInfo();
		if (pkgInfo != null) {
			return pkgInfo.versionCode;
		}

		return 0;
	}

	public static void Log(String text)
	{
		Log.v("SEASTARCASINO", "PluginLog:" + text);
	}

	public static String GetPushData()
	{
		Activity pluginActivity = UnityPlayer.currentActivity;
		if (pluginActivity != null && pluginActivity.getIntent() != null)
		{
			// Can return null when the intent has no payload extra, unlike the empty-string
			// fallback below.
			return pluginActivity.getIntent().getStringExtra("payload");
		}

		return "";
	}

	public static void ClearPushData()
	{
		Activity pluginActivity = UnityPlayer.currentActivity;
		if (pluginActivity != null && pluginActivity.getIntent() != null)
		{
			// Overwrites the extra with an empty string instead of removing it, so GetPushData
			// afterwards returns an empty string rather than null.
			pluginActivity.getIntent().putExtra("payload", "");
		}
	}

	/**
	 * パッケージ情報を取得します。
	 *
	 * @return パッケージ情報 取得できなかったときは<code>null</code>
	 */
	private static PackageInfo GetPackageInfo()
	{
		try {
			Activity activity = UnityPlayer.currentActivity;
			// Looks up this app's own package; a missing context or NameNotFoundException yields
			// null, which the version getters turn into an empty string or 0.
			if (activity != null && activity.getApplicationContext() != null && activity.getApplicationContext().getPackageManager() != null)
			{
				PackageManager pm = activity.getApplicationContext().getPackageManager();
				return pm.getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		return null;
	}
	
	public static final boolean shopDeveloperSiteGoogle(String url)
    {
        boolean result = false;
        if(UnityPlayer.currentActivity == null)
            return false;

        if(UnityPlayer.currentActivity.getPackageManager() == null)
            return false;

        try
        {
            Intent toMarket = null;
            // getApplicationInfo throws NameNotFoundException when com.android.vending is not
            // installed, which sends control to the browser fallback in the catch block.
            ApplicationInfo app = UnityPlayer.currentActivity.getPackageManager().getApplicationInfo("com.android.vending", 0);
            if (app == null)
                return result;

            if (app.packageName.equals("com.android.vending"))
            {
                // Reuses the store app's launch intent, turned into a browsable VIEW of the url so
                // the link opens in that app; a null launch intent returns false without trying a
                // browser.
                Intent googlePlayIntent = UnityPlayer.currentActivity.getPackageManager().getLaunchIntentForPackage("com.android.vending");
                if (googlePlayIntent == null)
                    return result;

                googlePlayIntent.setAction("android.intent.action.VIEW");
                googlePlayIntent.addCategory("android.intent.category.BROWSABLE");

                Uri uri = Uri.parse(url);
                googlePlayIntent.setData(uri);
                toMarket = googlePlayIntent;
            }
            else
            {
                Uri uri = Uri.parse(url);
                toMarket = new Intent(Intent.ACTION_VIEW, uri);
            }

            if (toMarket != null)
            {
                UnityPlayer.currentActivity.startActivity(toMarket);
                result = true;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Fallback when the store package is absent: a plain VIEW intent that any app handling
            // the url can take.
            Uri uri = Uri.parse(url);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            if (browserIntent != null)
            {
                UnityPlayer.currentActivity.startActivity(browserIntent);
                result = true;
            }

        }

        return result;
    }
	
	public static void RestartApp(int delayTime) {
		
		PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
		// The package's launch intent with NEW_TASK and CLEAR_TASK brings the app up in a fresh
		// task once the alarm fires.
		Intent intent = packageManager.getLaunchIntentForPackage(UnityPlayer.currentActivity.getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// FLAG_CANCEL_CURRENT drops any earlier pending restart with the same request code 0
		// before this one is set.
		PendingIntent pendingIntent = PendingIntent.getActivity(UnityPlayer.currentActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		// RTC uses wall-clock time and does not wake the device; delayTime is in milliseconds, so
		// 500 restarts about half a second after this call.
		am.set(AlarmManager.RTC, System.currentTimeMillis() + delayTime, pendingIntent);
		// Finishing and then killing the process leaves the alarm as the only thing that starts
		// the app again.
		UnityPlayer.currentActivity.finish();
		Process.killProcess(Process.myPid());
	}
	
	public static void QuitApp() {
		UnityPlayer.currentActivity.finish();
		Process.killProcess(Process.myPid());
	}
	
	public static void AppFinishAffinity() {
		// Finishes this activity and those below it in the task with the same affinity, without
		// killing the process.
		ActivityCompat.finishAffinity(UnityPlayer.currentActivity);
	}
}
