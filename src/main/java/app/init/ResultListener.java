/*
 * Callback contract for reporting an integer result code with serializable data, plus a completion
 * signal.
 */
package app.init;

import java.io.Serializable;

public interface ResultListener {
    void onResult(int resultCode, Serializable data);
    void onFinished();
}
