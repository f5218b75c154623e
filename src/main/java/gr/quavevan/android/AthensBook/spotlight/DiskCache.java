/*
 * Keeps downloaded files in one folder and deletes the oldest once their total size passes a
 * limit. The folder sits in the app's external files dir when storage is mounted and the API level
 * is 19 or higher, otherwise in the app cache dir. currentSize is the shared running byte count.
 * The constructor seeds it from the folder, saveStream adjusts it around each write, and trim
 * lowers it as it deletes.
 */
package gr.quavevan.android.AthensBook.spotlight;

import android.content.Context;

import gr.quavevan.android.AthensBook.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class DiskCache {
	private File directory;
	private long maxSize;
	@SuppressWarnings("unused")
	private long maxAge;
	/**
	 * Running total in bytes of the files in the folder, kept by hand rather than re-measured.
	 */
	private long currentSize = 0;

	public DiskCache(Context context, String cacheFolder,
			long maxSize, long maxAge) {
		// Find the dir to save cached images
		String sdState = android.os.Environment.getExternalStorageState();
		if ( sdState.equals(android.os.Environment.MEDIA_MOUNTED) 
				&& android.os.Build.VERSION.SDK_INT >= 19) {
			// We can use SD card
			File sdCard = context.getExternalFilesDir(null);
			directory = new File(sdCard, cacheFolder);
		} else {
			// Use internal storage
			File cacheDirectory = context.getCacheDir();
			directory = new File(cacheDirectory, cacheFolder);
		}
		if (!directory.exists()) {
			directory.mkdirs();
		}
        
        setLimits(maxSize, maxAge);
        
        // Counts files already left on disk by earlier runs, so the limit covers them too.
        currentSize = sizeOf(directory);
	}
	
	public File getFile(String url) {
		// The file name is the URL's hashCode in hex, so a given URL always maps to the same path.
		String fileName = Integer.toHexString(url.hashCode());
		// Recreates the folder if it was removed after construction.
		if (!directory.exists()) {
			directory.mkdirs();
		}
		File f = new File(directory, fileName);
		return f;
	}
	
    public synchronized void saveStream(File file, InputStream is)
    		throws IOException {
    	// An overwritten file's old length no longer counts.
    	currentSize -= file.length();
    	OutputStream os = new FileOutputStream(file);
    	UiUtils.copyStream(is, os);
    	os.close();
    	is.close();
    	// Counts the new length, then trims, so a single write can push out older files.
    	currentSize += file.length(); 
    	trim();
    }
 
    /**
     * Deletes files oldest-modified first until currentSize is within maxSize or every file is
     * gone. Example: maxSize 100, currentSize 130, files from oldest 20, 15 and 40 bytes: it
     * deletes 20 (110), then 15 (95), then stops.
     */
    public void trim() {
        File[] files = directory.listFiles();
        // listFiles returns null when the folder is missing or is not a directory.
        if (files == null) {
        	return;
        }
        // Sort by lastModifiedDate
        Comparator comparator = new Comparator() {
    		@Override
    		public int compare(Object arg0, Object arg1) {
    			return compareByLastModified((File)arg0, (File)arg1);
    		}
    		
    		public int compareByLastModified(File first, File second) {
    			Long firstModified = first.lastModified();
    			Long secondModified = second.lastModified();
    			return firstModified.compareTo(secondModified);
    		}
    	};
    	Arrays.sort(files, comparator);

        int count = 0;
        while (currentSize > maxSize && count < files.length) {
            currentSize -= files[count].length();
            files[count].delete();
            count++;
        }
    }
    
    /**
     * Recursively sums the lengths of all files below dir. A missing dir gives 0.
     */
    public static long sizeOf(File dir) {
    	long size = 0;
		if (dir.exists()) {
    	    File[] files = dir.listFiles();
    	    for (int i = 0; i < files.length; i++) {
    	        if(files[i].isDirectory()) {
    	            size += sizeOf(files[i]);
    	        } else {
    	            size += files[i].length();
    	        }
    	    }
		}
	    return size;
    }
    
    public void setLimits(long maxSize, long maxAge) {
        this.maxSize = maxSize;
        this.maxAge = maxAge;
    }
}
