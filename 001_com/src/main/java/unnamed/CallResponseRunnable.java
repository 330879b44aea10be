/*
 * Delivers a Retrofit response to a Callback on whichever executor runs it, and reports the owning
 * ExecutorCall as the call rather than the inner one.
 */
package unnamed;

import java.io.IOException;

import retrofit2.Callback;
import retrofit2.Response;

public final class CallResponseRunnable implements Runnable {
    public final ExecutorCallFactory.ExecutorCall.ResponseCallback call;
    public final Callback callback;
    public final Response response;

    public CallResponseRunnable(ExecutorCallFactory.ExecutorCall.ResponseCallback call, Callback callback, Response response) {
        this.call = call;
        this.callback = callback;
        this.response = response;
    }

    @Override
    public final void run() {
        ExecutorCallFactory.ExecutorCall executorCall = this.call.owner;
        // Cancellation is checked when this runs, so a call canceled after its response arrived
        // gets onFailure with an IOException instead of the response.
        if (executorCall.call.isCanceled()) {
            this.callback.onFailure(executorCall, new IOException("Canceled"));
        } else {
            this.callback.onResponse(executorCall, this.response);
        }
    }
}
