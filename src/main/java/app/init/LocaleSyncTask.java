package app.init;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.profileinstaller.ProfileInstaller;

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
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>())
                        .execute(new LocaleSyncTask(this.appContext, 1));
                break;
            case 1:
                ProfileInstaller.DiagnosticsCallback diagnostics = new ProfileInstaller.DiagnosticsCallback() {
                    @Override public void onDiagnosticReceived(int code, Object data) {}
                    @Override public void onResultReceived(int code, Object data) {}
                };
                // Already on the background thread, so the write runs inline.
                ProfileInstaller.writeProfile(this.appContext, Runnable::run, diagnostics);
                break;
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Context context = this.appContext;
                    ComponentName metadataService =
                            new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    if (
                            context.getPackageManager().getComponentEnabledSetting(metadataService)
                                    != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        // AppCompat keeps the app locales it stored in private state that no public
                        // API reads, so there is nothing to copy to the framework here; only the
                        // metadata service is enabled, once.
                        context.getPackageManager().setComponentEnabledSetting(
                                metadataService,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                }
                break;
        }
    }
}
