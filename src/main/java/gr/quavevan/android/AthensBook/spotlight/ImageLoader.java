/*
 * Loads bitmaps by URL into ImageViews through a memory cache, then a disk cache, then an OkHttp
 * download run on a five-thread pool, and posts results back through a Handler. urlToView acts as
 * the pending set: a present key means a task is queued or running for that URL, and its value is
 * the view waiting for it, or null if no view waits. viewToUrl records the URL each view last
 * asked for, so a reused view can be detached from its old URL. Each DownloadTask decodes or
 * downloads, caches the result, reports events to a StartupListener, then fills the waiting view
 * and drops the URL's key.
 */
package gr.quavevan.android.AthensBook.spotlight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ImageView;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import gr.quavevan.android.AthensBook.StartupListener;
import gr.quavevan.android.AthensBook.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
	/**
	 * Weak keys let views be garbage collected while still listed here.
	 */
	private Map<ImageView, String> viewToUrl = Collections.synchronizedMap(
			new WeakHashMap<ImageView, String>());
	private Map<String, ImageView> urlToView = Collections.synchronizedMap(
			new WeakHashMap<String, ImageView>());
	/**
	 * URLs whose download threw FileNotFoundException. Tasks for them report a broken URL instead
	 * of fetching again, for the life of this loader.
	 */
	private List<String> failedUrls;

	MemoryCache memoryCache = new MemoryCache();
	private DiskCache diskCache;
	private Context context;
	
	ExecutorService executor;
	/**
	 * Bound to the looper of the thread that builds this loader. BitmapDisplayer runs are posted
	 * here, so that thread must be the UI thread.
	 */
	Handler handler = new Handler();
	private Point screenSize;

	
	public ImageLoader(Context context, String cacheFolder,
			long maxSize, long maxAge) {
		this.context = context;
		this.failedUrls = Collections.synchronizedList(new ArrayList<String>());
		this.diskCache = new DiskCache(this.context, cacheFolder,
				maxSize, maxAge);
		executor = Executors.newFixedThreadPool(5);
		screenSize = UiUtils.getScreenSize(
				(WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
	}
	
	/**
	 * Checks memory, then disk only, decoding on the caller's thread. It never downloads, and it
	 * does not put the decoded bitmap into the memory cache.
	 */
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = memoryCache.get(url);
        if(bitmap == null) {
        	File f = diskCache.getFile(url);
        	bitmap = decodeFile(f, url);
        }
		return bitmap;
	}

	/**
	 * With storeInCache false the downloaded bitmap is only decoded and reported, not kept in
	 * memory. A bitmap already in memory is reported at once as "DownloadAssetCompleted".
	 */
	public void downloadAsset(String url, StartupListener listener,
			boolean storeInCache) {
		Bitmap bitmap = memoryCache.get(url);
		if(bitmap == null) {
			// Marks the URL as pending with no view, so a later display() for it attaches to this
			// task instead of submitting another. A URL already pending keeps the view waiting on
			// it, and its task also serves a call that has no listener to tell.
			synchronized (urlToView) {
				if (!urlToView.containsKey(url)) {
					urlToView.put(url, null);
				} else if (listener == null) {
					return;
				}
			}
			executor.submit(new DownloadTask(url, listener, storeInCache));
		} else if (listener !=null) {
			if(bitmap != null) {
				listener.onStartupEvent("DownloadAssetCompleted", url);
			}
		}
	}
	
	public void display(String url, ImageView imageView) {
		display(url, imageView, 0, null);
	}
	
	public void display(String url, ImageView imageView,
			int placeHolderResourceId) {
		display(url, imageView, placeHolderResourceId, null);
	}
	
	public void display(String url, ImageView imageView,
			int placeHolderResourceId, StartupListener listener) {
		// Detaches this view from the URL it showed before, so that URL's still-running task will
		// not paint a stale image into it.
		String previousUrl = viewToUrl.get(imageView);
		viewToUrl.put(imageView, url);
		synchronized (urlToView) {
			// Only URLs still pending are updated. Putting a finished URL back would mark it
			// pending with no task, and later display calls for it would never submit one.
			if (previousUrl != null && urlToView.containsKey(previousUrl)){
				urlToView.put(previousUrl, null);
			}
		}
		Bitmap bitmap = memoryCache.get(url);
		if(bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// A placeholder id of 0 means clear the view instead.
			if (placeHolderResourceId != 0) {
				imageView.setImageResource(placeHolderResourceId);
			} else {
				UiUtils.clearImage(imageView);
			}
			synchronized (urlToView) {
				// A pending URL just gets this view as its new target, so one task serves it.
				// Otherwise the view is registered and a new task is submitted.
				if (urlToView.containsKey(url)) {
					urlToView.put(url, imageView);
				} else {
					urlToView.put(url, imageView);
					executor.submit(new DownloadTask(url));
				}
			}
		}
	}
	
	/**
	 * Tries the disk file first. On a miss it streams the HTTP body into that same file through
	 * saveStream, then decodes from disk, so the downloaded image is scaled like a cached one.
	 */
	private Bitmap downloadBitmap(String url) {
		Bitmap bitmap;
		File f = diskCache.getFile(url);
		bitmap = decodeFile(f, url);
		if (bitmap != null) {
			// Bitmap loaded successfully
			return bitmap;
		}
		
		// Else something gone wrong, lets try to download
		// image from internet
		InputStream is = null;
		Response response = null;
		try {
			OkHttpClient client = new OkHttpClient();
			Request request =
    				new Request.Builder().url(url).build();
			response = client.newCall(request).execute();
			is = response.body().byteStream();
			diskCache.saveStream(f, is);
			bitmap = decodeFile(f, url);
    	} catch (Throwable ex) {
    		ex.printStackTrace();
    		if (ex instanceof FileNotFoundException) {
    			failedUrls.add(url);
    		} else if (ex instanceof OutOfMemoryError) {
    			memoryCache.clear();
    		}
    		bitmap = null;
    	} finally {
    		// Closes the response body on every path, including failures.
    		if (response != null) {
    			response.body().close();
    		}
    	}
		return bitmap;
	}
    
    /**
     * Decodes in two passes. The first pass reads only the dimensions into options, and the second
     * decodes with an inSampleSize computed for the target size. The target is the waiting view's
     * size once it is laid out (non-zero), otherwise the screen size.
     */
    private Bitmap decodeFile(File f, String url) {
    	Bitmap boundsBitmap = null;
    	FileInputStream stream = null;

		try {
			//decode image size
			stream = new FileInputStream(f);
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        boundsBitmap = BitmapFactory.decodeStream(stream, null, options);
	        options.inJustDecodeBounds = false;
	        stream.close();
	        
	        // decode scaled
	    	stream = new FileInputStream(f);
	        ImageView imgToFill;
	        synchronized (urlToView) {
	        	imgToFill = urlToView.get(url);
	        }
	        if (imgToFill != null) {
	        	if (imgToFill.getWidth() == 0 || imgToFill.getHeight() == 0) {
			    	// Compute bitmap size based on width and height
			    	options.inSampleSize = UiUtils.calculateInSampleSize(
			    			options, screenSize.x, screenSize.y);
	        	} else {
		        	options.inSampleSize = UiUtils.calculateInSampleSize(
		        			options, imgToFill.getWidth(), imgToFill.getHeight());
		        }
	        } else {
	        	options.inSampleSize = UiUtils.calculateInSampleSize(
	        			options, screenSize.x, screenSize.y);
	        }
	    	Bitmap scaledBitmap = BitmapFactory.decodeStream(stream, null, options);
	        stream.close();
	        return scaledBitmap;
		} catch (FileNotFoundException e) {
			// Do nothing
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
			memoryCache.clear();
			try {
				if (stream != null) stream.close();
			} catch (IOException e) {
			}
		} finally {
			UiUtils.recycleBitmap(boundsBitmap);
		}
		return null;
    }
    
    /**
     * Looks only at the disk file, not the memory cache.
     */
    public boolean isCached(String url) {
    	File file = diskCache.getFile(url);
    	return file.exists();
    }
    
	// Task for the queue
	class DownloadTask implements Runnable {
		String url;
	    StartupListener listener;
	    boolean storeInCache;
	    DownloadTask(String url) {
	    	this(url, null, true);
	    }
	    DownloadTask(String url, StartupListener listener, boolean storeInCache) {
	    	this.url = url;
	    	this.listener = listener;
	    	this.storeInCache = storeInCache;
	    }
	    
	    /**
	     * Reports "DownloadAssetCompleted", "DownloadAssetFailed" or "DownloadAssetBrokenUrl" to
	     * the listener, if any.
	     */
	    public void run() {
	    	try {
	    		if(failedUrls.contains(url)) {
	    			// Url already failed do not try to download it again
					if (listener != null) {
						listener.onStartupEvent(
								"DownloadAssetBrokenUrl", url);
					}
	    		} else {
			    	Bitmap bitmap = downloadBitmap(url);
			    	if (storeInCache && bitmap != null) {
			    		memoryCache.put(url, bitmap);
			    	}
					if (listener != null) {
						if(bitmap != null) {
							listener.onStartupEvent(
									"DownloadAssetCompleted", url);
						} else {
							// failedUrls tells a file-not-found failure apart from other failures
							// such as network errors.
							if(failedUrls.contains(url)) {
								listener.onStartupEvent(
										"DownloadAssetBrokenUrl", url);
							} else {
								listener.onStartupEvent(
										"DownloadAssetFailed", url);
							}
						}
					}
			        // Reading the target and removing the key under one lock keeps display from
			        // attaching a view after the result has been handed out. The next display for
			        // this URL then finds no pending key and starts a new task if memory has no
			        // copy.
			        synchronized (urlToView) {
			        	ImageView imgToFill = urlToView.get(url);
				        if(imgToFill != null){
				        	BitmapDisplayer displayer =
				        			new BitmapDisplayer(bitmap, imgToFill);
				            // A null bitmap is posted too; BitmapDisplayer then leaves the
				            // placeholder in place.
				            handler.post(displayer);
				        }
				        urlToView.remove(url);
					}
	    		}
	        } catch (Throwable th){
	            th.printStackTrace();
	        }
	    }
	}

	// Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {
	    Bitmap bitmap;
	    ImageView imageView;
	    public BitmapDisplayer(Bitmap bitmap, ImageView imageView){
	    	this.bitmap = bitmap;
	    	this.imageView = imageView;
	    }
	    public void run(){
	        if(bitmap != null){
	            imageView.setImageBitmap(bitmap);
	        }
	    }
	}

	/**
	 * Leaves the disk cache and failedUrls untouched. Tasks still running find no waiting view and
	 * only cache their bitmap.
	 */
	public void clearCache() {
		memoryCache.clear();
		urlToView.clear();
		viewToUrl.clear();
	}
	
	public MemoryCache getMemoryCache() {
		return memoryCache;
	}
}
