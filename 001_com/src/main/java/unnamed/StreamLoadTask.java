/*
 * Opens an input stream from the first Context on a background thread and returns it as the task
 * result.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;

public final class StreamLoadTask extends AsyncTask {
    @Override
    protected final Object doInBackground(Object[] objArr) {
        Context[] contextArr = (Context[]) objArr;
        System.currentTimeMillis();
        InputStream inputStream = null;
        try {
            // If opening fails, the error message is logged and null is returned. The caller owns
            // closing a returned stream.
            inputStream = StreamProvider.openStream(contextArr[0]);
        } catch (Exception e) {
            CloudHelper.logError("Rc", "doInBackground: exception : " + e.getMessage());
        }
        System.currentTimeMillis();
        return inputStream;
    }

    @Override
    protected final void onPreExecute() {
        Thread.currentThread().getName();
    }
}
