/*
 * Keeps bitmaps in an LRU cache keyed by K and recycles each bitmap as it leaves, whether by
 * eviction, replacement, removal or clear. A caller must stop using a bitmap once it may have left
 * the cache. Because sizeOf is not overridden, each entry counts as 1, so size is a maximum entry
 * count.
 */
package jp.co.telvezo.smartfield.pdf;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache<K> {
    private final LruCache<K, Bitmap> mCache;

    public BitmapCache(int size) {
        mCache = new LruCache<K, Bitmap>(size) {
            @Override
            protected void entryRemoved(boolean evicted, K key, Bitmap oldValue, Bitmap newValue) {
                // Putting the same Bitmap again under the same key gives oldValue == newValue.
                // Recycling it then would destroy the bitmap still stored, so that case is
                // skipped.
                if (oldValue != null && oldValue != newValue && !oldValue.isRecycled()) {
                    oldValue.recycle();
                }
            }
        };
    }

    public Bitmap getBitmap(K key) {
        return mCache.get(key);
    }

    public void putBitmap(K key, Bitmap bitmap) {
        // LruCache.put throws NullPointerException for a null key or bitmap.
        mCache.put(key, bitmap);
    }

    public void clear() {
        // evictAll calls entryRemoved for every entry, so every cached bitmap is recycled.
        mCache.evictAll();
    }
}
