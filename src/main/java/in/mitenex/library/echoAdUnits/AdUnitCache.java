/*
 * Keeps a process-wide, size-limited file cache of images and JSON strings in two subdirectories
 * of the app's cache directory, each indexed by an in-memory map from file name to File.
 * Construction, done once through getInstance, creates the directories and restores each map from
 * disk, deleting files beyond the count limit and files older than the expiry duration. Reads
 * refresh a file's modification time, and each add trims the map back to its limit by deleting the
 * least recently modified files. Modification time is thus the recency order for both restore and
 * eviction.
 */
package in.mitenex.library.echoAdUnits;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class AdUnitCache {

    private static final String TAG = "AdUnitCache";

    /**
     * One day in milliseconds, 86,400,000; the int product fits before it widens to long.
     */
    private static final long DAY = 1 * 24 * 60 * 60 * 1000;

    private static final String DEF_IMAGE_CACHE_DIR_NAME = "image";
    private static final String DEF_JSON_CACHE_DIR_NAME = "json";

    /**
     * Two days, 172,800,000 ms; files older than this at startup are deleted by restoreCache.
     */
    private static final long DEF_CACHE_EXPIRY_DURATION = DAY * 2;
    private static final int DEF_IMAGE_CACHING_LIMIT = 20;
    private static final int DEF_JSON_CACHING_LIMIT = 10;

    private int imageCachingLimit;
    private int jsonCachingLimit;
    private long cacheExpiryDuration;

    private String imageDirName;
    private File imageDir;

    private String jsonDirName;
    private File jsonDir;

    /**
     * Both maps are keyed by File.getName(), so the key given to addJson or addImage is the lookup
     * key for getJson, getImage and removeAdUnit.
     */
    private HashMap<String, File> cachedJson;
    private HashMap<String, File> cachedImages;

    private Context mContext;

    private static AdUnitCache mAdUnitCache = null;

    private static final Object lock = new Object();

    /**
     * Double-checked creation under lock: only the first caller constructs the instance, and its
     * context is the one kept; later calls return the same object whatever context they pass.
     */
    public static AdUnitCache getInstance(Context context) {

        if (AdUnitCache.mAdUnitCache == null) {

            Logger.Log("d", TAG, "getInstance");

            synchronized ( AdUnitCache.lock) {

                if (AdUnitCache.mAdUnitCache == null) {
                    AdUnitCache.mAdUnitCache = new AdUnitCache( context );
                }

            }

        }

        return mAdUnitCache;
    }

    private AdUnitCache(Context context) {

        this.mContext = context;

        this.imageCachingLimit = DEF_IMAGE_CACHING_LIMIT;
        this.jsonCachingLimit = DEF_JSON_CACHING_LIMIT;

        this.imageDirName = DEF_IMAGE_CACHE_DIR_NAME;
        this.jsonDirName = DEF_JSON_CACHE_DIR_NAME;

        this.cacheExpiryDuration = DEF_CACHE_EXPIRY_DURATION;

        this.cachedImages = new HashMap<>();
        this.cachedJson = new HashMap<>();

        // The directories must exist before restoreCaches lists them.
        initCacheDirs();

        restoreCaches();

    }

    /**
     * Uses the application context's cache directory; the null checks let a repeat call reuse the
     * existing File objects and only recreate missing directories.
     */
    private void initCacheDirs() {

        synchronized ( lock ) {

            if (imageDir == null) {
                imageDir = new File(mContext.getApplicationContext().getCacheDir(), imageDirName);
            }

            if (!imageDir.exists()) {
                boolean created = imageDir.mkdir();
                Logger.Log("d", TAG, "initCacheDirs: imageDir:" + imageDir.getName() + " created:" + created );
            } else {
                Logger.Log("d", TAG, "initCacheDirs: " + imageDir.getName() + " exists." );
            }

            if (jsonDir == null) {
                jsonDir = new File(mContext.getApplicationContext().getCacheDir(), jsonDirName);
            }

            if ( !jsonDir.exists() ) {
                boolean created = jsonDir.mkdir();
                Logger.Log("d", TAG, "initCacheDirs: Dir:" + jsonDir.getName() + " created:" + created );
            } else {
                Logger.Log("d", TAG, "initCacheDirs: " + jsonDir.getName() + " exists." );
            }

        }

    }

    /**
     * Failures are logged and swallowed, so construction still completes with whatever entries
     * were restored before the exception.
     */
    private void restoreCaches() {

        Logger.Log("d", TAG, "restoreCaches" );

        try {

            // Restore Images
            if ( imageDir != null && cachedImages != null ) {
                restoreCache(imageDir, imageCachingLimit, cachedImages);
            }

            // Restore JSONs
            if (jsonDir != null && cachedJson != null) {
                restoreCache(jsonDir, jsonCachingLimit, cachedJson);
            }

        } catch (Exception ex) {
            Logger.LogException( TAG, ex );
            Logger.Log("e", TAG, "Error Restoring the cache directory or not found.");
        }

    }

    /**
     * Limits are read by refreshCache on each add; the startup trim in restoreCache has already
     * run with the default, because it runs inside the constructor, before any setter can be
     * called.
     */
    public void setImageCachingLimit( int limit ) {
        this.imageCachingLimit = limit;
    }

    public void setJsonCachingLimit( int limit ) {
        this.jsonCachingLimit = limit;
    }

    /**
     * cacheExpiryDuration is read only in restoreCache, which runs during construction, before
     * this setter can be called on the instance.
     */
    public void setCacheExpiryDuration( long duration ) {
        this.cacheExpiryDuration = duration;
    }

    /**
     * Directory names are used only by initCacheDirs, which runs during construction. Changing
     * them afterwards does not move the dirs.
     */
    public void setImageDirName( String dirName ) {
        this.imageDirName = dirName;
    }

    public void setJsonDirName( String dirName ) {
        this.jsonDirName = dirName;
    }

    /**
     * Trims one directory in two passes: first by count, keeping the newest limit files by
     * modification time, then by age among those kept. With limit 20 and 25 files, the 5 oldest
     * are deleted; of the remaining 20, any modified more than cacheExpiryDuration ago is deleted
     * and the rest go into the map.
     */
    private void restoreCache( File dir, int limit, HashMap<String, File> cache ) {

        if ( dir.exists() ) {

            long currentTimeMills = System.currentTimeMillis();
            File[] imageFiles = dir.listFiles();

            if ( imageFiles != null && imageFiles.length > 0 ) {

                ArrayList<File> images = new ArrayList<>(Arrays.asList(imageFiles));

                if (imageFiles.length > limit) {

                    // Newest first: a larger lastModified sorts earlier, so the indices from limit
                    // onward are the oldest files.
                    Collections.sort( images, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            if (f1.lastModified() > f2.lastModified()) {
                                return -1;
                            } else if (f1.lastModified() < f2.lastModified()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    } );

                    for ( int i = limit; i < images.size(); i++ ) {
                        images.get(i).delete();
                    }

                    // Drops the deleted files from the list so the expiry pass below sees only the
                    // files that were kept.
                    images.subList( limit, images.size() ).clear();

                }

                for ( File f: images ) {

                    // Both timestamps are epoch milliseconds, so the difference is the file's age.
                    if ( (currentTimeMills - f.lastModified()) > cacheExpiryDuration ) {
                        Logger.Log("d", TAG, "file is older than a day, deleting from " + dir.getName() );
                        f.delete();
                    } else {
                        cache.put(f.getName(), f);
                    }

                }

                Logger.Log("d", TAG, "dir:" + dir.getName() + " cache restore size:" + cache.size() );

            }

        } else {
            // Nothing is restored in this case; the directory is only created for later writes.
            Logger.Log("e", TAG, "restoreCaches: Strange dir doesn't exist, creating dir:" + dir.getName() );
            dir.mkdir();
        }

    }

    /**
     * Returns the absolute path, not the bitmap. A hit updates the file's modification time, which
     * moves it to the newest end for eviction; a map entry whose file has gone returns null but
     * stays in the map.
     */
    public String getImage(String fileName) {

        if ( cachedImages != null && cachedImages.containsKey( fileName ) ) {

            File imageFile = cachedImages.get( fileName );

            if ( imageFile != null && imageFile.exists() ) {
                imageFile.setLastModified( System.currentTimeMillis() );
                return imageFile.getAbsolutePath();
            }

        }

        return null;

    }

    /**
     * Writes the bitmap as PNG first; when that fails, saveImageToCache returns null and the map
     * is left unchanged. After a put, refreshCache deletes the oldest files beyond
     * imageCachingLimit.
     */
    public File addImage(Bitmap bitmap, String fileName) {

        File imageFile = saveImageToCache( bitmap, fileName );

        if (imageFile != null) {

            if ( cachedImages != null ) {
                cachedImages.put( imageFile.getName(), imageFile );
                refreshCache( cachedImages, imageCachingLimit );
            }

            return imageFile;

        }

        return null;

    }

    /**
     * Like getImage, a hit touches the file's modification time so it counts as recently used.
     */
    public String getJson(String fileName) {

        if ( cachedJson != null && cachedJson.containsKey( fileName ) ) {

            File jsonFile = cachedJson.get( fileName );

            if ( jsonFile != null && jsonFile.exists() ) {
                jsonFile.setLastModified( System.currentTimeMillis() );
                return jsonFromCache( jsonFile );
            }

        }

        return null;
    }

    private void addJson( File json ) {

        if ( cachedJson != null && json != null ) {
            cachedJson.put( json.getName(), json );
            refreshCache( cachedJson, jsonCachingLimit );
        }

    }

    /**
     * Sorts the map's files newest first, then removes from the map and deletes from disk
     * everything from index limit on; with limit 10 and 11 entries, the single oldest file goes.
     * Nothing happens while the size is at or under the limit.
     */
    private void refreshCache(HashMap<String, File> map, int limit) {

        if (map.size() > limit) {

            ArrayList<File> mapValues = new ArrayList<>(map.values());

            Collections.sort(mapValues, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    if (f1.lastModified() > f2.lastModified()) {
                        return -1;
                    } else if (f1.lastModified() < f2.lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            for (int i = limit; i < mapValues.size(); i++) {
                map.remove(mapValues.get(i).getName());
                mapValues.get(i).delete();
            }

        }

    }

    /**
     * The key becomes the file name inside jsonDir, so writing the same key again overwrites the
     * file and replaces the map entry. String.getBytes() uses the platform default charset; any
     * failure is logged and the entry is not added to the map.
     */
    public void addJson( String json, String key ) {

        try {

            File file = new File(jsonDir, key);

            FileOutputStream fos = new FileOutputStream(file);
            fos.write(json.getBytes());
            fos.flush();
            fos.close();

            addJson( file );

        } catch (Exception e) {
            Logger.LogException( TAG, e );
        }

    }

    /**
     * Reads line by line and appends without separators, so line breaks in the stored JSON are
     * dropped; returns null on any read error.
     */
    private String jsonFromCache( File jsonFile ) {

        try {
            FileInputStream fis = new FileInputStream(jsonFile);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            bufferedReader.close();
            return sb.toString();

        } catch (Exception e) {
            Logger.LogException( TAG, e );
        }

        return null;
    }

    /**
     * The ad unit id is the JSON key given to addJson(String, String); an unknown id does nothing.
     */
    public void removeAdUnit( String adUnitId ) {
        if ( cachedJson != null && cachedJson.containsKey( adUnitId ) ) {
            cachedJson.get( adUnitId ).delete();
            cachedJson.remove( adUnitId );
        }
    }

    /**
     * Compresses the bitmap to PNG straight into the file named by key in imageDir; any exception
     * returns null.
     */
    private File saveImageToCache( Bitmap bm, String key ) {

        try {
            File bitmapFile = new File(imageDir, key);
            FileOutputStream bitmapOs = new FileOutputStream(bitmapFile);
            bm.compress(Bitmap.CompressFormat.PNG, 100, bitmapOs);
            bitmapOs.close();
            return bitmapFile;
        } catch ( Exception ex ) {
            return null;
        }

    }

}
