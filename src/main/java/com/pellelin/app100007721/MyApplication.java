/*
 * Holds app-wide static state: a list of live activities that MainActivity adds itself to, and the
 * application context saved in onCreate for the connectivity check. finishAllActivity and
 * finishTarget walk that list by index and call finish.
 */
package com.pellelin.app100007721;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application 
{
	/**
	 * Nothing here removes entries, so finished activities stay referenced.
	 */
	public static List<Activity> aliveActivitys = new ArrayList<Activity>();
	
	public static Context applicationContext = null;
	@Override
	public void onCreate() 
	{
        super.onCreate();
        applicationContext = getApplicationContext();

    }
	
	public static void finishAllActivity() 
	{
		int i = 0;
		while (i < aliveActivitys.size()) {
			if (aliveActivitys.get(i) != null)
				aliveActivitys.get(i).finish();
			i++;
		}
	}
	
	public static void finishTarget(Class<?> clzs) 
	{
		int i = 0;
		while (i < aliveActivitys.size()) {
			// Matches the exact class only; subclasses are not finished.
			if (aliveActivitys.get(i).getClass() == clzs)
				aliveActivitys.get(i).finish();
			i++;
		}
	}
	
	/**
     * Check if there is any connectivity
     */
    public static boolean isNetworkConnected() {
        // Depends on onCreate having set applicationContext; returns false when there is no active
        // network.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            return mNetworkInfo.isAvailable();
        }
        return false;
    }
}
