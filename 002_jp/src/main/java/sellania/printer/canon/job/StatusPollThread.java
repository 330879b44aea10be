/*
 * Polls the printer for job status while a NetworkPrintJob is sending and writes what it learns
 * back into the shared controller. Each cycle sleeps in 100 ms ticks, opens a new ChmpSocket,
 * writes a GetStatus command and parses the reply against controller.jobUuid. Until a job id for
 * that uuid is known, replies only supply that id, which is stored in responseCode and signalled
 * through controller.lock. After that, handleStatus maps the printer's state onto controller
 * status, copy progress and the poll interval. When the controller is cancelled, a single
 * CancelJob is sent, coordinated with PrintJobThread through cancelSent. The only return is when a
 * tick sees stopRequested.
 */
package sellania.printer.canon.job;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSCancelJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;
import sellania.printer.canon.encoding.Charsets;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;

/**
 * Dedicated thread for the get status command
 */

public final class StatusPollThread extends Thread {
    /**
     * PrintJobThread sets this, and it is checked on every 100 ms tick.
     */
    public boolean stopRequested = false;
    /**
     * Delay between polls, spent as pollIntervalMs / 100 ticks: 100 gives one tick, 1000 gives 10
     * and 4000 gives 40.
     */
    private int pollIntervalMs = 100;

    private NetworkPrintJob controller;
    /**
     * The string passed to ChmpSocket.open; PrintJobThread supplies the printer address here.
     */
    private String jobToken;

    public StatusPollThread(NetworkPrintJob controller, String jobToken) {
        this.controller = controller;
        this.jobToken = jobToken;
    }

    private void handleStatus(CLSSStatusResponsePrint response) {
        // A reply with no job id leaves the controller untouched.
        if (response.jobID == null) {
            return;
        }

        controller.jobId = response.support_codeID;
        // Status 6 sets cancelled and stopRequested, which makes PrintJobThread end with status 5.
        if (response.status == 6) {
            controller.cancelled = true;
            controller.stopRequested = true;
            controller.setStatus(4);
        } else {
            // Any status other than 3 or 4 sets status 2, a slower 4-second poll and a progress
            // update.
            if (response.status != 3 &&
                    response.status != 4) {
                controller.setStatus(2);
                pollIntervalMs = 4000;
                NetworkPrintJob controller = this.controller;
                int numberOfCopies = response.complete_impression;
                // complete_impression is halved unless duplexPrint is 1 or 65535; for example, 7
                // impressions become 3 copies.
                if (controller.request.settings.duplexPrint != 1 && controller.request.settings.duplexPrint != 65535) {
                    numberOfCopies = response.complete_impression / 2;
                }

                synchronized (controller.lock) {
                    // Reports each copy between the last reported count and the new total.
                    // copyCount never goes down here, so a lower total reports nothing.
                    for (; controller.copyCount < numberOfCopies; controller.listener.onProgress(++controller.copyCount)) {
                    }

                }
            } else {
                // Status 3 or 4 polls every second and maps statusDetail. Detail 2 also sets
                // cancelled, which leads run to send the cancel command.
                pollIntervalMs = 1000;
                switch (response.statusDetail) {
                    case 1:
                        controller.setStatusAndDetail(6, 7);
                        break;

                    case 2:
                        controller.setStatusAndDetail(7, 3);
                        controller.cancelled = true;
                        break;

                    case 3:
                        controller.setStatusAndDetail(6, 4);
                        break;

                    case 4:
                        controller.setStatusAndDetail(6, 2);
                        break;

                    case 6:
                        controller.setStatusAndDetail(6, 1);
                        break;

                    case 7:
                        controller.setStatusAndDetail(7, 5);
                        break;

                    case 65535:
                        controller.setStatus(2);
                        break;

                    default:
                        // Unlisted details, including 5, get the same status as detail 1.
                        controller.setStatusAndDetail(6, 7);
                        break;
                }
            }

        }
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(10);

        while (true) {
            // Each tick checks stopRequested first and then leaves early once the controller stops
            // sending.
            for (int ticks = pollIntervalMs / 100; ticks > 0; ticks--) {
                PrinterSession.sleep(100);
                if (stopRequested) {
                    Logger.debug("Status polling thread terminated");
                    return;
                }

                if (!controller.sending) {
                    break;
                }
            }

            if (controller.sending) {
                // A new socket is opened for every poll and closed in finally, whatever the
                // outcome.
                ChmpSocket socket = new ChmpSocket(0);
                if (socket.open(jobToken) != 0) {
                    Logger.error("");
                } else {

                    try {
                        // A negative responseCode means no job id is known yet, so the query
                        // carries none. Otherwise the id is zero-padded to eight digits, so 42
                        // becomes 00000042.
                        int jobId = controller.responseCode.get();
                        CLSSGetStatusParam param = new CLSSGetStatusParam();
                        param.setServiceType(0);
                        if (jobId < 0) {
                            param.setJobID((String) null);
                        } else {
                            param.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{jobId}));
                        }

                        String cmdGetStatus = controller.commandBuilder.getGetStatus(param);
                        if (cmdGetStatus != null) {
                            byte[] request = cmdGetStatus.getBytes(Charsets.UTF8);
                            int iret = socket.write(request, 0, request.length);
                            // A short but non-negative write is ignored until the next poll. Only
                            // a negative result sets jobEnded and wakes a thread waiting on
                            // controller.lock.
                            if (iret != request.length) {
                                if (iret < 0) {
                                    Logger.error("");
                                    controller.jobEnded = true;
                                    synchronized (controller.lock) {
                                        controller.lock.notify();
                                    }
                                }
                            } else {
                                byte[] response = socket.read();
                                if (response == null) {
                                    Logger.error("");
                            } else {

                                String cmdResponse = new String(response, 0, response.length, Charsets.UTF8);
                                String jobToken = controller.jobUuid;

                                CLSSStatusResponsePrint getStatusResponse = new CLSSStatusResponsePrint(cmdResponse, jobToken, 1);
                                if (getStatusResponse.result == 0) {

                                    // Until jobStates marks this uuid, the reply only supplies the
                                    // printer's job id.
                                    if (!controller.jobStates.get(jobToken)) {
                                        int code;
                                        try {
                                            // A non-numeric id becomes -1 and is ignored, so the
                                            // next poll tries again.
                                            code = Integer.valueOf(getStatusResponse.jobID);
                                        } catch (NumberFormatException ignore) {
                                            Logger.error("");
                                            code = -1;
                                        }

                                        // Only a positive id is recorded. Setting jobFlags and
                                        // jobStates together sends later polls to handleStatus and
                                        // lets PrintJobThread's EndJob loop treat the job as
                                        // known.
                                        if (code > 0) {
                                            Logger.debug("jobId = " + code + ", jobToken = " + jobToken);
                                            controller.responseCode.set(code);
                                            controller.jobFlags.put(jobToken, Boolean.TRUE);
                                            controller.jobStates.put(jobToken, Boolean.TRUE);
                                            synchronized (controller.lock) {
                                                controller.lock.notify();
                                            }
                                        }
                                    } else {
                                        handleStatus(getStatusResponse);

                                        if (controller.cancelled) {
                                            // cancelSent is shared with PrintJobThread, so the cancel
                                            // command is sent at most once.
                                            if (!controller.cancelSent) {
                                                String cancelCmd = null;

                                                try {
                                                    CLSSCancelJobParam cancelParam = new CLSSCancelJobParam();
                                                    cancelParam.setServiceType(0);
                                                    Object[] formatArgs = new Object[1];
                                                    // Uses the id read from responseCode at the start of
                                                    // this poll, formatted the same way as the GetStatus
                                                    // id.
                                                    formatArgs[0] = jobId;
                                                    cancelParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", formatArgs));
                                                    cancelCmd = controller.commandBuilder.getCancelJob(cancelParam);
                                                } catch (CLSS_Exception ex) {
                                                    Logger.error("");
                                                    // The finally block still closes the socket.
                                                    // cancelSent stays false, so the next poll tries the
                                                    // cancel again.
                                                    continue;
                                                }

                                                Logger.debug("Cancel printing [jobId = " + jobId + ", jobToken = " + jobToken + "]");
                                                socket.write(cancelCmd.getBytes(Charsets.UTF8), 0, cancelCmd.length());
                                                controller.cancelSent = true;
                                            }
                                        }
                                    }
                                } else {
                                    // With jobStates already set, a false jobFlags ends
                                    // PrintJobThread's EndJob wait.
                                    controller.jobFlags.put(jobToken, Boolean.FALSE);
                                    // Only result 1 for a job not yet recorded goes on to a
                                    // general status parse; other failures log and wait for the
                                    // next poll.
                                    if (getStatusResponse.result != 1 || controller.jobStates.get(jobToken)) {
                                        Logger.error("");
                                        continue;
                                    }

                                    Logger.debug("No job Id matching " + jobToken);

                                    // Parsed again without the uuid to read the printer's overall
                                    // status detail.
                                    CLSSStatusResponsePrint statusResponse = new CLSSStatusResponsePrint(cmdResponse, 1);
                                    if (statusResponse.result != 0) {
                                        Logger.error("");
                                        continue;
                                    }

                                    // Unlike handleStatus, detail 5 is listed here, and 65535 or
                                    // unknown details map to status 6, detail 1.
                                    switch (statusResponse.statusDetail) {
                                        case 1:
                                            controller.setStatusAndDetail(6, 7);
                                            break;

                                        case 2:
                                            controller.setStatusAndDetail(7, 3);
                                            controller.cancelled = true;
                                            break;

                                        case 3:
                                            controller.setStatusAndDetail(6, 4);
                                            break;

                                        case 4:
                                            controller.setStatusAndDetail(6, 2);
                                            break;

                                        case 5:
                                            controller.setStatusAndDetail(6, 7);
                                            break;

                                        case 6:
                                            controller.setStatusAndDetail(6, 1);
                                            break;

                                        case 7:
                                            controller.setStatusAndDetail(7, 5);
                                            break;

                                        case 65535:
                                        default:
                                            controller.setStatusAndDetail(6, 1);
                                            break;
                                    }
                                }
                            }
                            }
                        }
                    } catch (CLSS_Exception ex) {
                        Logger.error("");
                    } finally {
                        socket.close();
                    }
                }
            } else {
                // Resetting to 100 ms makes the next cycle a single tick, so polling starts
                // quickly once sending begins.
                pollIntervalMs = 100;
            }
        }
    }
}
