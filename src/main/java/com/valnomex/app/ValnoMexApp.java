package com.valnomex.app;

import Q1.a_2;

import android.app.Application;
import android.util.Log;

import h2.v_2;

import i0.x_2;

import j1.f_2;
import j1.g_2;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import u2.y_2;

public final class ValnoMexApp extends Application implements g_2 {

    @Override
    public f_2 newImageLoader() {
        b0.e_2 builder = new b0.e_2(this);
        // Images are fetched through the same HTTP client as Api.
        v_2 http = Api.INSTANCE.getHttp();
        builder.f = new E1.b_2(http);
        builder.d = new E1.i_2(new a_2() { public r1.d_2 invoke() {
            r1.a_2 memoryBuilder = new r1.a_2(ValnoMexApp.this);
            memoryBuilder.b = 0.2;
            return memoryBuilder.a();
        } });
        builder.e = new E1.i_2(new a_2() { public l1.b_2 invoke() {
            l1.a_2 diskBuilder = new l1.a_2();
            File cacheDir = ValnoMexApp.this.getCacheDir();
            File file = O1.a_2.R(cacheDir, "img");
            String separator = y_2.g;
            diskBuilder.a = x_2.F(file);
            diskBuilder.c = 0.0;
            // Computed in long: 200 × 1024 × 1024 = 209,715,200.
            diskBuilder.f = 200L * 1024 * 1024;
            return diskBuilder.a();
        } });
        w1.a_2 transitionFactory = new w1.a_2();
        t1.c_2 defaults = (t1.c_2) builder.c;
        // Copies every default in constructor order and replaces only the fifth argument; the
        // argument order must match that constructor exactly.
        builder.c = new t1.c_2(defaults.a, defaults.b, defaults.c, defaults.d, transitionFactory, defaults.f,
                defaults.g, defaults.h_2, defaults.i, defaults.j, defaults.k, defaults.l, defaults.m, defaults.n,
                defaults.o);
        x1.l_2 options = (x1.l_2) builder.g;
        // Same copy, with only the third argument set to false.
        builder.g = new x1.l_2(options.a, options.b, false, options.d, options.e);
        return builder.c();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must precede anything that reads Prefs.
        Prefs.INSTANCE.init(this);
        installCrashLogger();
    }

    /** Registra y guarda el último cierre inesperado con su stacktrace. */
    private void installCrashLogger() {
        // The previous handler is kept and called last, so the usual crash handling still runs
        // after the trace is saved.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String trace = sw.toString();
                Log.e("ValnoMexCrash", "Cierre inesperado en " + t.getName(), e);
                // The first line holds Date.toString() of the crash time; the stack trace follows.
                O1.a_2.S(O1.a_2.R(getFilesDir(), "last_crash.txt"), new Date() + "\n" + trace);
            } catch (Throwable ignore) {}
            if (prev != null) prev.uncaughtException(t, e);
        });
    }
}
