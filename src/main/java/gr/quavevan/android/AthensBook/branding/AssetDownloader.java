package gr.quavevan.android.AthensBook.branding;

import android.content.Context;
import android.graphics.Bitmap;

import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.spotlight.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps one RetryTask per URL. Each failed download is retried after a delay that doubles every
 * time: 1000, 2000, 4000 ms, and so on.
 */
public class AssetDownloader implements StartupListener {
	private ImageLoader imageLoader;
	private HashMap<String, RetryTask> retryTasks;
	
	class RetryTask {
		String key;
		BrandedSection section;
		long delayMillis;
		// Every asset waiting on this URL, in any section; all are done when it downloads.
		ArrayList<BrandedSection.BrandedAsset> assets = new ArrayList<BrandedSection.BrandedAsset>();
		
		public RetryTask(String key, BrandedSection section) {
			this.key = key;
			this.section = section;
			this.delayMillis = 1000;		// Initialize with delay of 1 sec
		}
	}
	
	public AssetDownloader(Context context, String cacheFolder, long maxSize, long maxAge) {
		imageLoader = new ImageLoader(context, cacheFolder, maxSize, maxAge);
		retryTasks = new HashMap<String, AssetDownloader.RetryTask>();
	}
	
	public Bitmap getBitmap(String url) {
		return imageLoader.getBitmap(url);
	}
	
	public void queueDownload(final String url, final String key, BrandedSection section) {
		synchronized (retryTasks) {
			// Only the first request for a URL records its key and section. Later calls reuse that
			// task, so its delay keeps growing across retries, and add their asset to it.
			if (!retryTasks.containsKey(url)) {
				retryTasks.put(url, new RetryTask(key, section));
			}
			BrandedSection.BrandedAsset asset = section.assets.get(key);
			if (!retryTasks.get(url).assets.contains(asset)) {
				retryTasks.get(url).assets.add(asset);
			}
			
			imageLoader.downloadAsset(url, this, false);
	    }
	}
	
	public boolean isCached(String url) {
		return imageLoader.isCached(url);
	}
	
	@Override
	public void onStartupEvent(String eventId, Object data) {
		String url = (String) data;
		
		if (eventId.equals("DownloadAssetCompleted")) {
			if (url != null) {
				synchronized (retryTasks) {
					if (retryTasks.containsKey(url)) {
						// Clearing needsDownload is what lets the section's readiness checks return
						// true.
						for (BrandedSection.BrandedAsset asset : retryTasks.get(url).assets) {
							asset.needsDownload = false;
						}
						retryTasks.remove(url);
					}
				}
			}
		} else if (eventId.equals("DownloadAssetFailed")) {
			if (url != null) {
				if (retryTasks.containsKey(url)) {
					final RetryTask task = retryTasks.get(url);
					final Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							queueDownload(url, task.key, task.section);
							timer.cancel();
						}
					}, task.delayMillis);
					
					// The delay doubles after the timer is scheduled, so the first retry waits the
					// initial 1000 ms.
					task.delayMillis *= 2;		// Update delay to double the previous delay
				}
			}
		} else if (eventId.equals("DownloadAssetBrokenUrl")) {
			
		}
	}
}
