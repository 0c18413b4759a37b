/*
 * Adapts a Runnable to Choreographer's frame callback; the task runs whenever the callback fires,
 * ignoring the frame timestamp.
 */
package app.init;

import android.view.Choreographer;

public final class RunnableFrameCallback implements Choreographer.FrameCallback {
    public final Runnable task;

    public RunnableFrameCallback(Runnable runnable) {
        this.task = runnable;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        this.task.run();
    }
}
