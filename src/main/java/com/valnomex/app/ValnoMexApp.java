/*
 * At startup the app initialises Prefs, then installs a handler that saves the last uncaught
 * exception to a file before passing it on. It also supplies Coil's shared image loader, built on
 * the Api OkHttpClient with memory and disk caches.
 */
package com.valnomex.app;

import android.app.Application;
import android.util.Log;

import coil.ImageLoader;
import coil.ImageLoaderFactory;
import coil.disk.DiskCache;
import coil.memory.MemoryCache;
import coil.transition.CrossfadeTransition;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;

import okhttp3.OkHttpClient;

public final class ValnoMexApp extends Application implements ImageLoaderFactory {

    @Override
    public ImageLoader newImageLoader() {
        ImageLoader.Builder builder = new ImageLoader.Builder(this);
        OkHttpClient http = Api.INSTANCE.getHttp();
        builder.okHttpClient(http);
        // Coil builds this only when it needs it. The cache may use up to 20 percent of the memory
        // Coil treats as available to the app.
        builder.memoryCache(new Function0<MemoryCache>() { public MemoryCache invoke() {
            MemoryCache.Builder memoryBuilder = new MemoryCache.Builder(ValnoMexApp.this);
            memoryBuilder.maxSizePercent(0.2);
            return memoryBuilder.build();
        } });
        builder.diskCache(new Function0<DiskCache>() { public DiskCache invoke() {
            DiskCache.Builder diskBuilder = new DiskCache.Builder();
            File cacheDir = ValnoMexApp.this.getCacheDir();
            File file = FilesKt.resolve(cacheDir, "img");
            diskBuilder.directory(file);
            // The percentage is zeroed, so the fixed 200 MiB (209715200 bytes) in the cache dir's
            // img folder is the only limit.
            diskBuilder.maxSizePercent(0.0);
            diskBuilder.maxSizeBytes(200L * 1024 * 1024);
            return diskBuilder.build();
        } });
        builder.transitionFactory(new CrossfadeTransition.Factory());
        // Cached images are reused without regard to the server's HTTP cache headers.
        builder.respectCacheHeaders(false);
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before the crash handler is installed and before any activity starts, since
        // every Prefs accessor needs sp to be set.
        Prefs.INSTANCE.init(this);
        installCrashLogger();
    }

    /** Registra y guarda el último cierre inesperado con su stacktrace. */
    private void installCrashLogger() {
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String trace = sw.toString();
                Log.e("ValnoMexCrash", "Cierre inesperado en " + t.getName(), e);
                // Each write overwrites the file, so only the most recent crash is kept, as a date
                // line followed by the stack trace.
                FilesKt.writeText(FilesKt.resolve(getFilesDir(), "last_crash.txt"), new Date() + "\n" + trace, StandardCharsets.UTF_8);
            } catch (Throwable ignore) {}
            // Errors while saving are swallowed above, so the previous handler still receives the
            // exception.
            if (prev != null) prev.uncaughtException(t, e);
        });
    }
}
