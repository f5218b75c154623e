/*
 * Holds decoded bitmaps keyed by URL in an LruCache whose capacity and entry weights are in
 * kilobytes. The capacity is a fifth of the VM's maximum heap. Each access locks on the cache, and
 * recycled bitmaps count as absent.
 */
package gr.quavevan.android.AthensBook.spotlight;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

public class MemoryCache {
	private LruCache<String, Bitmap> cache;
	private int maxSize;
	
    public MemoryCache() {
        // Use 1/5th of available heap size
        setMaxSize((int) (Runtime.getRuntime().maxMemory() / 1024) / 5);

        // The capacity is fixed when the LruCache is built, so setMaxSize has an effect only
        // through this constructor.
        cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmapSize(bitmap);
			}
        	
        };
    }

    public void setMaxSize(int size) {
        maxSize = size;
        // Converts KB to MB for the log, e.g. 52428 / 1024 logs 51MB.
        Log.i("AthensBook", "MemoryCache will use up to " + maxSize / 1024
                + "MB");
    }

    public Bitmap get(String url) {
        synchronized (cache) {
        	if (cache.get(url) != null &&
        			!cache.get(url).isRecycled()) {
        		return cache.get(url);
        	} else {
        		return null;
        	}
        }
    }

    /**
     * Keeps an existing live entry rather than replacing it, and ignores a null URL.
     */
    public void put(String url, Bitmap bitmap) {
        if (url != null) {
            synchronized (cache) {
            	if (cache.get(url) == null
            			|| cache.get(url).isRecycled()) {
            		cache.put(url, bitmap);
            	}
            }
        }
    }

    public void clear() {
        synchronized (cache) {
            cache.evictAll();
        }
    }

    private int bitmapSize(Bitmap bitmap) {
    	if (bitmap == null) {
    		return 0;
    	} else {
    		// Row bytes times height is the pixel buffer size, divided down to KB. Example: 4000
    		// row bytes × 3000 rows = 12000000 bytes, giving 11718 KB. Integer division makes a
    		// bitmap under 1 KB weigh 0.
    		return bitmap.getRowBytes()*bitmap.getHeight()/(1024);
    // returns sizeInByte/1024->sizeInKB
    	}
    }
}
