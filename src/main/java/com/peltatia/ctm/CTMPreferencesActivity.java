/*
 * Shows a preferences screen whose fragment loads the preference XML and then fills read-only
 * summaries. These are the app version name, a fixed build number, the current network and free
 * versus total external storage in gigabytes. For the network, a Wi-Fi connection shows its SSID,
 * any other connected type shows "Cellular Connection", and no connection shows "Not Connected".
 * The activity puts the fragment over its whole content area and closes when the action bar Up
 * button is pressed. Each static storage helper builds a fresh StatFs on the external storage
 * directory, so every call reads current figures.
 */
package com.peltatia.ctm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.MenuItem;

public class CTMPreferencesActivity extends PreferenceActivity {
	
	private String oldTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content makes the fragment the entire visible screen, so no
        // layout file is needed for this activity.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();

        getActionBar().setTitle("Preferences");
        // The Up arrow reaches onOptionsItemSelected as android.R.id.home, where it finishes this
        // activity.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    protected void onDestroy() {
        super.onDestroy();
    }
    
    
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {

            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Finishing returns to whichever screen started this one rather than navigating to
                // a declared parent.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	
	public static class MyPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			// Version information
			String versionName = null;
			// The build number is a constant, so the "build" summary does not change when the
			// package's version code changes.
			int versionCode = 17;
            try {
                // If the package lookup fails, versionName stays null and the "version" summary is
                // set to null.
                versionName = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Network type
            boolean isConnected;
            String connectionType = "Not Connected";
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
            if(isConnected) {
            	// Any connected network that is not Wi-Fi is labelled cellular, including types
            	// such as Ethernet.
            	connectionType = "Cellular Connection";
            	boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            	// Get SSID
            	if(isWiFi) {
            		WifiManager wifiMgr = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            		String name = wifiInfo.getSSID();
            		// getSSID wraps UTF-8 names in double quotes, so they are removed for display.
            		name = name.replace("\"", "");
            		connectionType = name;
            	}
            }     
            findPreference("version").setSummary(versionName);
            findPreference("build").setSummary(Integer.toString(versionCode));
            findPreference("networkstatus").setSummary(connectionType);       
            float fAvailable = CTMPreferencesActivity.getAvailableSpaceInGB();
            float fTotal = CTMPreferencesActivity.getTotalSpaceInGB();
            // Uses the default locale, so with 3.5 GiB free of 16 the summary reads "3.50 GB (of
            // 16.00 GB Total)" or uses a comma separator.
            String s = String.format("%.2f GB (of %.2f GB Total)", fAvailable, fTotal);
            findPreference("freespace").setSummary(s);
            Log.v("CTM_FREE", " " + CTMPreferencesActivity.getAvailableSpaceInGB());
		}
	}
    
    	public static long getAvailableSpaceInMB() {
    	    final long SIZE_KB = 1024L;
    	    final long SIZE_MB = SIZE_KB * SIZE_KB;
    	    long availableSpace = -1L;
    	    StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
    	    // Both factors are cast to long before multiplying, so 4096-byte blocks times
    	    // 1,000,000 blocks gives 4,096,000,000 without int overflow. The division is integer,
    	    // so 1,610,612,736 bytes gives 1536.
    	    availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    	    return availableSpace/SIZE_MB;
    	}

        // Getting the available free space on device, reported in GB
    public static float getAvailableSpaceInGB() {
        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        final long SIZE_GB = SIZE_MB * SIZE_KB;
        float availableSpace = -1.0F;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The long byte count widens to float before dividing by 1,073,741,824, so 2,147,483,648
        // bytes returns 2.0.
        availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        return availableSpace / (float) SIZE_GB;
    }

    public static float getTotalSpaceInGB() {
        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        final long SIZE_GB = SIZE_MB * SIZE_KB;
        float totalSpace = -1.0F;
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Uses the total block count rather than the available count, giving the whole volume
        // size.
        totalSpace = (long) stat.getBlockCount() * (long) stat.getBlockSize();
        return totalSpace / (float) SIZE_GB;
    }


	

}
