package com.beltetix.app.exercise.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two-level cache: a byte-bounded LRU of hard references, backed by a small access-ordered map of
 * soft references that receives whatever the LRU drops.
 */
public class BitmapCache {
	
	/**
	 * Both caches are static, so each new BitmapCache replaces them for every instance.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;
	private static LinkedHashMap<String, SoftReference<Bitmap>> softCache;
	
	public BitmapCache(Context context){
		// Use 1/4th of the available memory for this memory cache.
	    final int memClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	    // getMemoryClass() is in megabytes; a memory class of 64 gives 64*1024*1024/4 = 16777216
	    // bytes.
	    final int cacheSize = 1024 * 1024 * memClass / 4;

	    mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
	        @Override
	        protected int sizeOf(String key, Bitmap bitmap) {
	            // The cache size will be measured in bytes rather than number of items.
	            return bitmapSize(key, bitmap);
	        }
	        @SuppressWarnings("deprecation")
			protected int bitmapSize(String key, Bitmap bitmap) {
	        		if (bitmap!=null){
	        			// Row bytes times height is the pixel buffer size, e.g. 400 bytes per row
	        			// * 300 rows = 120000 bytes.
	        			return bitmap.getRowBytes() * bitmap.getHeight();
	        		} else{
	        			return 0;
	        		}
	        }
	        @Override
	        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue){ 
	        	// Called on eviction and also on remove() or replacing put(), so explicit removals
	        	// in get() also land in the soft cache.
	        	moveToSoftCache(evicted, key, oldValue, newValue);
	        }
	        // Runs inside the synchronized (mMemoryCache) blocks below, whose lock guards softCache.
	        protected void moveToSoftCache(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
	        	if (oldValue!=null){
		            SoftReference<Bitmap> softRef=new SoftReference<Bitmap>(oldValue);
		            softCache.put(key,softRef);
		        }
	        }
	    };
	    final int SOFT_CACHE_CAPACITY=15;
	    // The third argument true makes iteration order access order, so the eldest entry is the
	    // least recently read.
	    softCache = new LinkedHashMap<String, SoftReference<Bitmap>>(SOFT_CACHE_CAPACITY, 0.75f, true) {
			private static final long serialVersionUID = 6040103833179403725L;
	        @Override
	        protected boolean removeEldestEntry(Map.Entry<String, SoftReference<Bitmap>> eldest) {
	            // Keeps at most 15 soft references; the 16th insertion drops the least recently
	            // used one.
	            if (size() > SOFT_CACHE_CAPACITY){
	                return true;
	            }
	            return false;
	        }
	    };
	}
	public Bitmap get(String key){
		// First try the hard reference cache
        synchronized (mMemoryCache) {
            final Bitmap bitmap = mMemoryCache.get(key);
            // remove() pushes the bitmap into the soft cache via entryRemoved before it is put
            // back.
            if (bitmap != null) {
                // Bitmap found in hard cache
                // Move element to first position, so that it is removed last
            	mMemoryCache.remove(key);
            	mMemoryCache.put(key, bitmap);
                return bitmap;
            }
        }

        // Then try the soft reference cache. It is guarded by the memory cache's lock, which
        // every memory cache change (and so every entryRemoved) holds.
        synchronized (mMemoryCache) {
            SoftReference<Bitmap> bitmapReference = softCache.get(key);
            if (bitmapReference != null) {
                final Bitmap bitmap = bitmapReference.get();
                if (bitmap != null) {
                    // Bitmap found in soft cache
                    mMemoryCache.put(key, bitmap);
                    softCache.remove(key);
                    return bitmap;
                } else {
                    // Soft reference has been Garbage Collected
                    softCache.remove(key);
                }
            }
        }

        // Null both on a miss and when the soft reference has already been cleared.
        return null;
	}
	public void put(String key, Bitmap bitmap){
		// Null bitmaps are ignored, so get() never returns a stored null.
		if (bitmap!=null){
			synchronized (mMemoryCache){
				mMemoryCache.put(key, bitmap);
			}
		}
		
	}
}
