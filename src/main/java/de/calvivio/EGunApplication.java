/*
 * Keeps the running Application in a static field for getInstance and sets up the Universal Image
 * Loader singleton once at process start, with memory and disk caching as the default for every
 * image display.
 */
package de.calvivio;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class EGunApplication extends Application {
    private static EGunApplication instance;

    public static EGunApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run, so callers must not use it before
        // onCreate.
        instance = this;

        // Shown images are kept on disk too: SellFormFragment uploads them again from the disk
        // cache.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }
}
