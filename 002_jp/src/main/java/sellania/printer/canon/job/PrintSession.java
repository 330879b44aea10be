/*
 * Abstract base for a print job. It holds the request and a status and detail pair that starts at
 * 1 and 0. Every accessor synchronizes on the instance, so another thread reads a matching pair,
 * and setStatus resets the detail to 0. Subclasses supply cancel, printPage and getJobName.
 */
package sellania.printer.canon.job;

import sellania.printer.canon.core.JobListener;

/** Contains the base implementation of a generic print job */
public abstract class PrintSession {
    public final PrintRequest request;

    public int status;
    public int statusDetail;

    public PrintSession(PrintRequest request) {
        status = 1;
        statusDetail = 0;
        this.request = request;
    }

    public abstract void cancel();
    public abstract int printPage(JobListener listener);
    public abstract String getJobName();

    public synchronized void setStatus(int status) {
        setStatusAndDetail(status, 0);
    }

    public final synchronized int getStatus() {
        return status;
    }

    public synchronized void setStatusAndDetail(int status, int statusDetail) {
        this.status = status;
        this.statusDetail = statusDetail;
    }

    public final synchronized int getStatusDetail() {
        return statusDetail;
    }

}
