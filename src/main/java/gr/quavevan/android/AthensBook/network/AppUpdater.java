/*
 * Downloads a newer APK in the background and records in the shared preferences whether a ready
 * update is on disk. doInBackground calls downloadUpdate, which first checks any APK already
 * stored in the update folder and keeps it only when its version is newer than the running one and
 * equals the latest. Otherwise it clears the flag and deletes the file. Then, on Wi-Fi only, it
 * queues a byte GET whose callback writes the downloaded bytes to the same file and sets the flag.
 */
package gr.quavevan.android.AthensBook.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import gr.quavevan.android.AthensBook.UiUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A non-cancelable application updater. It utilizes local storage to persist the downloaded payload, and flags in the preferences when the update is ready to be installed.
 */
@SuppressWarnings("rawtypes")
public class AppUpdater extends AsyncTask {

	private String downloadUrl = null;
	private int currentVersion = 0;
	private int latestVersion = 0;
	private Context context = null;
	private AppService appState = null;
	/**
	 * Private preferences file that holds the appUpdateAvailable flag.
	 */
	private SharedPreferences preferences = null;
	
	
	@Override
	protected Object doInBackground(Object[] params) {
		return downloadUpdate();
	}
	
	public AppUpdater(Context ctx, AppService appState, int currentVersion, int latestVersion, String downloadUrl) {
		this.context = ctx;
		this.appState = appState;
		this.currentVersion = currentVersion;
		this.latestVersion = latestVersion;
		this.downloadUrl = downloadUrl;
		preferences = this.context.getSharedPreferences("gr.quavevan.android.AthensBook", Context.MODE_PRIVATE);
	}
	


	
	/**
	 * Always returns null; the outcome is only the preference flag and the file on disk.
	 */
	protected Void downloadUpdate(Void... inputParams) {
		// A null or empty URL leaves both the flag and the file untouched.
		if (downloadUrl == null || downloadUrl.equals(""))
			return null;

		File updateDir = null;
		final File apkFile;

		// External app storage is used only when it is mounted and the device runs KitKat or
		// newer; otherwise the internal cache directory holds the download.
		if ( Environment.getExternalStorageState ( ).equals ( Environment.MEDIA_MOUNTED ) &&
			 Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			updateDir = new File (context.getExternalFilesDir(null) + "/AthensbookUpdate/");
		} else {
			updateDir = new File (context.getCacheDir() + "/AthensbookUpdate/");
		}

		updateDir.mkdirs();

		apkFile = new File (updateDir, "AthensBook.apk");
		
		try {			
			if (apkFile.exists()) {

				// See if we've got a valid APK
				try {
					PackageManager pm = context.getPackageManager();
			        PackageInfo packageInfo = 
			            pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
			        // An unreadable archive makes getPackageArchiveInfo return null, and the
			        // resulting exception falls through to the delete below.
			        int apkVersion = packageInfo.versionCode;
					// For example, running version 40 with latest 42: a stored APK of version 42
					// is kept and flagged, while one of 41 or 43 is deleted and downloaded again.
					if (currentVersion < apkVersion && apkVersion == latestVersion) {
						this.setUpdateAvailable(true);
						return null;
					}					
				} catch (Exception e) {
					// Ignore.
				}				
				
				this.setUpdateAvailable(false);
				//noinspection ResultOfMethodCallIgnored
				apkFile.delete();
			}
			
			// Off Wi-Fi the method ends here without downloading, leaving the flag false.
			if (appState.isOnWifi()) {
				RequestCallback requestCallback = new RequestCallback() {					
					@Override
				    public void run() {
						InputStream in = null;
						OutputStream out = null;
						
						try {
							// Expects the downloaded bytes under responseBody in the callback's
							// data map.
							byte[] payload = ((byte[])this.getValue("responseBody"));
							
							in = new ByteArrayInputStream(payload);
	
							// Write to file.
							out = new FileOutputStream(apkFile);
							UiUtils.copyStream(in, out);
							out.close();
							in.close();      
							
							setUpdateAvailable(true);							  								
						} catch (Exception e) {
							setUpdateAvailable(false);							
							if (apkFile != null) {
								//noinspection ResultOfMethodCallIgnored
								apkFile.delete();
							}
							Log.e("AthensBook", "Application Update error! " + e.getMessage());
							e.printStackTrace();
						} finally {
							try {
								if (out != null) out.close();
							} catch (Exception e) {
								// already closed or unwritable
							}
						}
				    }
				};
								
				// Background, untimed GET with a byte response on queue 3; with a null host the
				// callback is given no host.
				ApiRequest request = new ApiRequest(null, downloadUrl, true, false, HttpMethod.GET, ResponseType.BYTE, null, null, requestCallback, null) {					
					@Override
					public void onRefresh() {
					}
				};
				appState.enqueueRequest(3, request);
			}
			
	    } catch (Throwable e) {
	    	this.setUpdateAvailable(false);
			
			if (apkFile != null) {
				//noinspection ResultOfMethodCallIgnored
				apkFile.delete();
			}				
			Log.e("AthensBook", "Application Update error! " + e.getMessage());
			e.printStackTrace();
	    } 
		return null;
	}
	

	private void setUpdateAvailable(boolean available) {
		// commit writes synchronously, so the flag is stored before the method returns.
		this.preferences.edit().putBoolean("appUpdateAvailable", available).commit();
	}

}
