package app.init;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import g.A_2;
import g.m_2;
import g.n_2;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocaleSyncTask implements Runnable {
    public final Context appContext;
    public final int mode;

    public LocaleSyncTask(Context context, int mode) {
        this.mode = mode;
        appContext = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Runs mode 1 on a single background thread.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())
                        .execute(new LocaleSyncTask(this.appContext, 1));
                break;
            case 1:
                TaskCallback storageProviderCallback = new TaskCallback();
                TaskRunner.runTask(this.appContext, storageProviderCallback, TaskRunner.DEFAULT,
                        false);
                break;
            default:
                if (Build.VERSION.SDK_INT >= 33) {
                    Context context = this.appContext;
                    ComponentName componentNameAndroidXAppcompatAppAppLocalesMetadataHolderService =
                            new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    if (
                            context.getPackageManager().getComponentEnabledSetting(
                                    componentNameAndroidXAppcompatAppAppLocalesMetadataHolderService)
                                    != 1) {
                        // Current app locales: from the locale service of an active delegate, else the stored ones.
                        A.i_2 localeListCompat;
                        resolve:
                        {
                            if (A.b_2.a()) {
                                q.a_2 delegates = new q.a_2(n_2.l);
                                while (true) {
                                    Object localeManager;
                                    if (delegates.hasNext()) {
                                        n_2 delegate = (n_2) ((WeakReference) delegates.next()).get();
                                        if (delegate == null) {
                                            continue;
                                        }
                                        Context delegateContext = ((A_2) delegate).p;
                                        if (delegateContext == null) {
                                            continue;
                                        }
                                        localeManager = delegateContext.getSystemService("locale");
                                    } else {
                                        localeManager = null;
                                    }
                                    if (localeManager != null) {
                                        LocaleList list = m_2.a(localeManager);
                                        localeListCompat = new A.i_2(new A.n_2(list));
                                        break resolve;
                                    }
                                    break;
                                }
                                localeListCompat = A.i_2.b;
                            } else {
                                localeListCompat = n_2.h_2;
                                if (localeListCompat == null) {
                                    localeListCompat = A.i_2.b;
                                }
                            }
                        }
                        if (localeListCompat.a.isEmpty()) {
                            String str = p2.d_2.F(context);
                            Object localeManager = context.getSystemService("locale");
                            if (localeManager != null) {
                                m_2.b(localeManager,
                                        g.l_2.a(str));
                            }
                        }
                        context.getPackageManager().setComponentEnabledSetting(
                                componentNameAndroidXAppcompatAppAppLocalesMetadataHolderService,
                                1,
                                1);
                    }
                }
                n_2.k = true;
                break;
        }
    }
}
