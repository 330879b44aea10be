/*
 * Sends one CLSS command per call to a single printer over a fresh channel: a status query,
 * power-off or error resume. Each public method builds a BjnpSocketClient or ChmpSocket for the
 * protocol fixed at construction, retries open while it returns -1 for about two seconds, writes
 * one UTF-8 request from CLSSMakeCommand, reads one reply and closes the channel. fetchStatus maps
 * the reply's status codes into a PrinterStatus, while powerOff and resume return 0 only when the
 * reply's response field is 1, otherwise -1.
 */
package sellania.printer.canon.capability;

import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSBatteryInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSGetStatusParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSInkInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSResponseInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;

import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.Timeout;
import sellania.printer.canon.transport.BjnpSocketClient;
import sellania.printer.canon.transport.PrinterChannel;
import sellania.printer.canon.encoding.Charsets;

public final class PrinterStatusClient {

    private String ipAddress;
    private int protocol;

    /**
     * Only protocols 0 and 2 are accepted, the two that createSocket handles; a null address is
     * rejected here because each call opens the channel with it.
     */
    public PrinterStatusClient(final String ipAddress, final int protocol) {
        if (ipAddress == null) {
            throw new IllegalArgumentException("ipAddress cannot be null");
        }

        if (protocol != 0  && protocol != 2) {
            throw new IllegalArgumentException("invalid protocol");
        }

        this.ipAddress = ipAddress;
        this.protocol = protocol;
    }

    /**
     * A new channel is made on every call, so no connection is shared between calls; the default
     * branch cannot be reached because the constructor lets only 0 and 2 through.
     */
    private PrinterChannel createSocket() {
        switch(protocol) {
            case 0:
                return new BjnpSocketClient();

            case 2:
                return new ChmpSocket(0);

            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Returns a mapped PrinterStatus when a reply parses, the no-argument PrinterStatus (status 4,
     * detail 1) when open still returns -1 after the timeout, and null when open fails with
     * another code or the write, read or parse yields nothing.
     */
    public final PrinterStatus fetchStatus() {

        PrinterStatus data = null;

        PrinterChannel printerChannel = this.createSocket();
        String name = this.ipAddress;
        Timeout timeout = new Timeout(2000);
        int rc;

        // retry opening until the timeout has passed
        do {
            // Tries continue while open returns -1 and startTime + timeoutMillis is not yet past;
            // e.g. with startTime 10000 and timeoutMillis 2000, a try can still begin at 12000 and
            // run beyond it.
            rc = printerChannel.open(name);
        } while (rc == -1 && timeout.startTime + timeout.timeoutMillis >= System.currentTimeMillis());

        boolean succeeded = false;

        // Three outcomes: 0 goes on to the query, any other non-zero code returns null at once,
        // and -1 still failing at the deadline returns the no-argument PrinterStatus.
        if (rc != -1) {
            if (rc == 0) {
                succeeded = true;

            } else {
                return data;
            }

        } else {
            return new PrinterStatus();
        }

        if (succeeded) {
            CLSSStatusResponsePrint statusResponse = null;
            CLSSMakeCommand makeCommand = new CLSSMakeCommand();

            try {
                CLSSGetStatusParam param = new CLSSGetStatusParam();
                param.setServiceType(0);
                // The job id is the number 2 zero-padded to eight digits, "00000002"; the English
                // locale keeps the digits ASCII.
                param.setJobID(String.format(Locale.ENGLISH,"%1$08d", Integer.valueOf(2)));
                String getStatusRequest = makeCommand.getGetStatus(param);
                byte[] getStatusRequestBytes = getStatusRequest.getBytes(Charsets.UTF8);
                int desired = getStatusRequestBytes.length;
                int wrote = printerChannel.write(getStatusRequestBytes, 0, desired);
                // A short write skips the read, so statusResponse stays null and the method
                // returns null.
                if (wrote == desired) {
                    byte[] getStatusResponseBytes = printerChannel.read();
                    if (getStatusResponseBytes == null) {
                        Logger.error("");
                    } else {
                        String getStatusResponseXml = new String(getStatusResponseBytes, 0, getStatusResponseBytes.length, Charsets.UTF8);
                        Logger.verbose("getStatusResponseXml = " + getStatusResponseXml);
                        // A CLSS_Exception from building the request or from this parse is caught
                        // below and leaves statusResponse null, so the result is null after the
                        // channel closes.
                        statusResponse = new CLSSStatusResponsePrint(getStatusResponseXml, 1);
                    }
                }
            } catch (CLSS_Exception e) {
                // treated as no response
            }

            if (statusResponse != null) {
                int status = statusResponse.status;
                int statusDetail = statusResponse.statusDetail;
                String supportCode = statusResponse.support_codeID;
                Logger.debug("status = " + status + ", detail = " + statusDetail);
                CLSSInkInfo[] clssInkInfos = statusResponse.CLSSInkInfoFactry();
                if (clssInkInfos == null) {
                    Logger.debug("inkInfos = null");
                } else {
                    Logger.debug("size = " + clssInkInfos.length);
                    // Logging stops at the first entry whose model is empty; the full array is
                    // still passed into the PrinterStatus.
                    for (int index = 0; index < clssInkInfos.length && !"".equals(clssInkInfos[index].model); ++index) {
                        Logger.debug("model = " + clssInkInfos[index].model + ",color = " + clssInkInfos[index].color + "\ninkstatus = " + clssInkInfos[index].inkstatus + ",level = " + clssInkInfos[index].level + ",order = " + clssInkInfos[index].order);
                    }
                }

                CLSSBatteryInfo clssBatteryInfo = statusResponse.CLSSBatteryInfoFactory();
                if (clssBatteryInfo == null) {
                    Logger.debug("batteryInfo = null");
                } else {
                    Logger.debug("level = " + clssBatteryInfo.level);
                    if (clssBatteryInfo.status == null) {
                        Logger.debug("batteryInfo.status = null");
                    } else {
                        for (int i = 0; i < clssBatteryInfo.status.length; ++i) {
                            Logger.debug("status = " + clssBatteryInfo.status[i]);
                        }
                    }
                }

                // Device status becomes a PrinterStatus code: 1, 2 and 65535 pass through, 5
                // becomes 4 with detail 1, 6 becomes 3 and any other value becomes 6, while 3 and
                // 4 are resolved by statusDetail. E.g. status 4 with detail 2 gives status 5,
                // detail 3, with the support code kept.
                switch(status) {
                    case 1:
                        data = new PrinterStatus(1, clssInkInfos, clssBatteryInfo);
                        break;
                    case 2:
                        data = new PrinterStatus(2, clssInkInfos, clssBatteryInfo);
                        break;
                    case 3:
                    case 4:
                        // Detail 1 and unknown details give 4/7, 3 gives 4/4, 4 gives 4/2, 6 gives
                        // 4/1, 2 gives 5/3 and 7 gives 5/5; 65535 falls back to plain status 2
                        // with detail 0 and no support code.
                        switch(statusDetail) {
                            case 1:
                                data = new PrinterStatus(4, 7, supportCode, clssInkInfos, clssBatteryInfo);
                                break;
                            case 2:
                                data = new PrinterStatus(5, 3, supportCode, clssInkInfos, clssBatteryInfo);
                                break;
                            case 3:
                                data = new PrinterStatus(4, 4, supportCode, clssInkInfos, clssBatteryInfo);
                                break;
                            case 4:
                                data = new PrinterStatus(4, 2, supportCode, clssInkInfos, clssBatteryInfo);
                                break;
                            case 6:
                                data = new PrinterStatus(4, 1, supportCode, clssInkInfos, clssBatteryInfo);
                                break;
                            case 7:
                                data = new PrinterStatus(5, 5, supportCode, clssInkInfos, clssBatteryInfo);
                                break;
                            case 65535:
                                data = new PrinterStatus(2, clssInkInfos, clssBatteryInfo);
                                break;
                            default:
                                data = new PrinterStatus(4, 7, supportCode, clssInkInfos, clssBatteryInfo);
                                break;
                        }
                        break;
                    case 5:
                        data = new PrinterStatus(4, 1, supportCode, clssInkInfos, clssBatteryInfo);
                        break;
                    case 6:
                        data = new PrinterStatus(3, clssInkInfos, clssBatteryInfo);
                        break;
                    case 65535:
                        data = new PrinterStatus(65535, clssInkInfos, clssBatteryInfo);
                        break;
                    default:
                        data = new PrinterStatus(6, clssInkInfos, clssBatteryInfo);
                        break;
                }
            }

            // Runs whenever open succeeded, whether or not a status was parsed.
            printerChannel.close();
        }

        return data;
    }

    /**
     * Returns 0 only when the power-off reply parses and its response field is 1; an open failure,
     * short write, null read or CLSS_Exception leaves -1. Unlike fetchStatus, a -1 left after the
     * timeout has no separate result.
     */
    public final int powerOff() {
        int rtn = -1;

        PrinterChannel printerChannel = this.createSocket();
        String name = this.ipAddress;
        Timeout timeout = new Timeout(2000);
        int connectResult;

        do {
            connectResult = printerChannel.open(name);
        } while (connectResult == -1 && timeout.startTime + timeout.timeoutMillis >= System.currentTimeMillis());

        boolean succeeded = false;

        if (connectResult != -1) {
            if (connectResult == 0) {
                succeeded = true;
            }

            if (succeeded) {
                CLSSMakeCommand makeCommand = new CLSSMakeCommand();

                try {
                    String getStatusRequest = makeCommand.getPowerOff();
                    byte[] powerOffRequestBytes = getStatusRequest.getBytes(Charsets.UTF8);
                    int powerOffRequestLength = powerOffRequestBytes.length;

                    byte[] powerOffResponseBytes = null;
                    String powerOffResponseXml = null;
                    CLSSResponseInfo powerOffResponse = null;
                    int wrote = printerChannel.write(powerOffRequestBytes, 0, powerOffRequestLength);
                    if (wrote == powerOffRequestLength) {
                        powerOffResponseBytes = printerChannel.read();
                        if (powerOffResponseBytes == null) {
                            Logger.error("");
                        } else {
                            powerOffResponseXml = new String(powerOffResponseBytes, 0, powerOffResponseBytes.length, Charsets.UTF8);
                            Logger.verbose("powerOffResponseXml = " + powerOffResponseXml);
                            powerOffResponse = new CLSSResponseCommon(powerOffResponseXml);

                            if (powerOffResponse.response == 1) {
                                rtn = 0;
                            }
                        }
                    }

                } catch (CLSS_Exception e) {
                    // treated as failure
                }
                // Reached after every outcome of the exchange once open has returned 0.
                printerChannel.close();
            }
        }
        return rtn;
    }

    /**
     * Same exchange as powerOff but with CLSSMakeCommand's resume-error command: 0 when the
     * reply's response field is 1, otherwise -1.
     */
    public final int resume() {
        int result = -1;

        PrinterChannel printerChannel = this.createSocket();
        String name = this.ipAddress;
        Timeout timeout = new Timeout(2000);
        int rc;

        do {
            rc = printerChannel.open(name);
        } while (rc == -1 && timeout.startTime + timeout.timeoutMillis >= System.currentTimeMillis());

        boolean succeeded = false;

        if (rc != -1) {
            if (rc == 0) {
                succeeded = true;
            }

            if (succeeded) {
                CLSSResponseInfo resumeErrorResponse = null;
                byte[] resumeErrorResponseBytes = null;
                String resumeErrorResponseXml = null;
                CLSSMakeCommand makeCommand = new CLSSMakeCommand();

                try {
                    String getStatusRequest = makeCommand.getResumeError();
                    byte[] resumeErrorRequestBytes = getStatusRequest.getBytes(Charsets.UTF8);
                    int resumeErrorRequestLength = resumeErrorRequestBytes.length;

                    int wrote = printerChannel.write(resumeErrorRequestBytes, 0, resumeErrorRequestLength);
                    if (wrote == resumeErrorRequestLength) {
                        resumeErrorResponseBytes = printerChannel.read();
                        if (resumeErrorResponseBytes == null) {
                            Logger.error("");
                        } else {
                            resumeErrorResponseXml = new String(resumeErrorResponseBytes, 0, resumeErrorResponseBytes.length, Charsets.UTF8);
                            Logger.verbose("resumeErrorResponseXml = " + resumeErrorResponseXml);
                            resumeErrorResponse = new CLSSResponseCommon(resumeErrorResponseXml);

                            if (resumeErrorResponse.response == 1) {
                                result = 0;
                            }
                        }
                    }

                } catch (CLSS_Exception e) {
                    // treated as failure
                }

                printerChannel.close();
            }
        }
        return result;
    }
}
