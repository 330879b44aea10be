package sellania.printer.canon.job;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSStatusResponsePrint;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSEndJobParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSModeShiftParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSendDataParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSSetJobConfigurationParam;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSStartJobParam;

import sellania.printer.canon.encoding.Charsets;
import sellania.printer.canon.core.JobListener;
import sellania.printer.canon.core.PageItem;
import sellania.printer.canon.support.Logger;
import sellania.printer.canon.support.PrinterSession;
import sellania.printer.canon.support.Timeout;
import sellania.printer.canon.transport.BjnpSocketClient;

/**
 * A print job sent over a BjnpSocketClient as CLSS commands. Each page, or each pair of pages when
 * printing two-sided, goes out as its own job: start, optional job configuration, configuration,
 * data, end. Every loop checks cancelled between steps, so setting it stops printing at the next
 * check.
 */
public final class PrintJob2 extends PrintSession {

	/**
	 * Shared by every instance and claimed before the status check in printPage(JobListener).
	 * PrintingThread sets it back to false when it ends, and printPage when it starts no thread.
	 */
	public static final AtomicBoolean started = new AtomicBoolean();

	public final Context context;
	public volatile boolean cancelled = false;
	/**
	 * Once set, setStatusAndDetail remaps every status and drops the detail.
	 */
	public boolean aborted = false;
	private JobListener listener;
	private int pagesPrinted = 0;
	private String supportCode = null;
	private CLSSMakeCommand commandMaker = new CLSSMakeCommand();

	/**
	 * Guards waiting in printPages until the page list has grown long enough.
	 */
	private Object lock = new Object();
	public BjnpSocketClient connection = null;
	public final PrintRequest settings;
	/**
	 * The same list object as settings.files, so padding pages added in printPages also change the
	 * caller's list.
	 */
	private List pages;
	/**
	 * The last detail seen with status 3 or 4. sendCommand reads it after a configuration reply
	 * with detail 2.
	 */
	private int statusDetail2;

	public PrintJob2(PrintRequest paramJobConfig) {
		super(paramJobConfig);
		this.settings = paramJobConfig;
		this.context = paramJobConfig.context;
	}

	/**
	 * Returns the job ID the printer assigns, or 0 on cancel, a failed status or any parse error.
	 * The ID written into the request is always "00000002".
	 */
	private int startJob(BjnpSocketClient paramBjnpSocketClient, int paramInt1, int paramInt2) {
		CLSSStartJobParam localCLSSStartJobParam = null;
		CLSSResponseCommon localCLSSResponseCommon = null;
		byte[] arrayOfByte = null;
		String str1 = null;
		int j = 0;
		int k = 0;
		int jobId = 0;
		try {
			localCLSSStartJobParam = new CLSSStartJobParam();
			localCLSSStartJobParam.setServiceType(0);
			localCLSSStartJobParam.setHostEnvID(paramInt2);
			localCLSSStartJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(2)}));
			localCLSSStartJobParam.setBidi("1");
			// Only bits 0 and 1 of the flags are used, one per detection setting.
			localCLSSStartJobParam.setKeyMisdetection(paramInt1 & 0x1);
			localCLSSStartJobParam.setForcepmdetection(paramInt1 & 0x2);
			arrayOfByte = PrinterSession.toBytes(this.commandMaker.getStartJob(localCLSSStartJobParam));
			if (arrayOfByte == null) {
				Logger.error("");
				return 0;
			}
			// The first iterations write the rest of the command. After it is fully written, each
			// pass only polls for a reply about every half second.
			while (!this.cancelled) {
				if (j < arrayOfByte.length) {
					k = paramBjnpSocketClient.write(arrayOfByte, j, arrayOfByte.length - j);
					if (k >= 0)
						j += k;
					else {
						Logger.error("Send Command Error");
						PrinterSession.sleep(500);
						continue;
					}
				}
				PrinterSession.sleep(500);
				byte[] arrayOfByte1 = paramBjnpSocketClient.read();
				if (arrayOfByte1 == null) {
					Logger.error("");
					PrinterSession.sleep(500);
				} else {
					str1 = new String(arrayOfByte1, 0, arrayOfByte1.length, "UTF-8");
					localCLSSResponseCommon = new CLSSResponseCommon(str1);
					if (localCLSSResponseCommon.operationID == 8) {
						jobId = Integer.valueOf(localCLSSResponseCommon.jobID).intValue();
						Logger.info("ok, StartJob : jobid = " + jobId);
						awaitStatus(paramBjnpSocketClient, jobId);
						return jobId;
					}
					if (localCLSSResponseCommon.operationID == 14) {
						// A status reply that handleResponse rejects ends the wait. Other status
						// replies keep it polling.
						if (-1 == handleResponse(0, localCLSSResponseCommon, str1))
							throw new Exception();
					}
				}
			}
			throw new Exception();
		} catch (Exception localException) {
			Logger.error("");
		}
		return 0;
	}

	public static void printPages(PrintJob2 paramPrintJob, BjnpSocketClient paramBjnpSocketClient, int paramInt1, boolean paramBoolean1, boolean paramBoolean2, int paramInt2, boolean paramBoolean3) {
		// Any mode other than 1 and 65535 makes each job carry two consecutive pages.
		boolean bool = (paramInt1 != 1) && (paramInt1 != 65535);
		// two-sided printing needs an even page count, so pad with a blank page
		if ((paramInt2 % 2 == 1) && (bool)) {
			// The blank padding page goes first in forward order and last in reverse order.
			if (paramBoolean1) {
				paramPrintJob.pages.add(0, new PageItem(null));
			} else {
				paramPrintJob.pages.add(new PageItem(null));
			}
			paramInt2++;
		} else if (paramBoolean3) {
			paramPrintJob.pages.add(new PageItem(null));
			paramInt2++;
		}

		try {
			// The whole page sequence is repeated count times. A count of zero or less prints
			// nothing.
			int i = paramPrintJob.settings.settings.copies;
			while (i-- > 0)
				if (paramBoolean1) {
					for (int j = 0; j < paramInt2; j++) {
						if (paramPrintJob.cancelled) {
							return;
						}
						// Only the forward branch waits for pages to be added. The reverse branch
						// indexes from the last page at once, so all paramInt2 entries must already
						// be in the list.
						if (!paramPrintJob.awaitPage(j)) {
							return;
						}
						int m = paramPrintJob.startJob(paramBjnpSocketClient, paramPrintJob.settings.binInfo, paramPrintJob.settings.hostEnvironment);
						// startJob reports every failure as 0, which ends the whole print through
						// the catch below.
						if (m <= 0) {
							throw new CLSS_Exception();
						}
						if (paramPrintJob.cancelled) {
							return;
						}
						if (paramPrintJob.settings.dateSupported)
							paramPrintJob.sendCommand(paramBjnpSocketClient, 5, m);
						if (paramPrintJob.cancelled) {
							return;
						}
						paramPrintJob.sendCommand(paramBjnpSocketClient, 4, m);
						if (paramPrintJob.cancelled) {
							return;
						}
						Logger.info("printing page:" + j);
						paramPrintJob.sendPage(paramBjnpSocketClient, m, (PageItem) paramPrintJob.pages.get(j));
						if (paramPrintJob.cancelled) {
							return;
						}
						if (bool) {
							// About one second (10 × 100 ms) between the two sides, cut short by a
							// cancel.
							for (int i1 = 0; (i1 < 10) && (!paramPrintJob.cancelled); i1++) {
								PrinterSession.sleep(100);
							}
							j++;
							if (!paramPrintJob.awaitPage(j)) {
								return;
							}
							Logger.info("printing page:" + j);
							paramPrintJob.sendPage(paramBjnpSocketClient, m, (PageItem) paramPrintJob.pages.get(j));
						}
						if (paramPrintJob.cancelled) {
							return;
						}
						for (int n = 0; (n < 10) && (!paramPrintJob.cancelled); n++) {
							PrinterSession.sleep(100);
						}
						paramPrintJob.endJob(paramBjnpSocketClient, m);
						// Counts jobs, not pages. In two-sided mode 4 pages report 1 and then 2.
						paramPrintJob.listener.onProgress(++paramPrintJob.pagesPrinted);
					}
				} else {
					int last = paramInt2 - 1;
					for (int k = last; k >= 0; k--) {
						if (paramPrintJob.cancelled) {
							return;
						}
						int i2 = k;
						if (paramBoolean2) {
							// With paramBoolean2 the pages still go out front to back. With 4
							// pages, k = 3 sends page 0 and k = 2 sends page 1.
							i2 = last - k;
						}
						while (!((PageItem) paramPrintJob.pages.get(i2)).ready.get()) {
							Logger.debug("Waiting for a file to be ready");
							PrinterSession.sleep(200);
							if (paramPrintJob.cancelled) {
								return;
							}
						}
						int i3 = paramPrintJob.startJob(paramBjnpSocketClient, paramPrintJob.settings.binInfo, paramPrintJob.settings.hostEnvironment);
						if (i3 <= 0) {
							throw new CLSS_Exception();
						}
						if (paramPrintJob.cancelled) {
							return;
						}
						if (paramPrintJob.settings.dateSupported)
							paramPrintJob.sendCommand(paramBjnpSocketClient, 5, i3);
						if (paramPrintJob.cancelled) {
							return;
						}
						paramPrintJob.sendCommand(paramBjnpSocketClient, 4, i3);
						if (paramPrintJob.cancelled) {
							return;
						}
						Logger.info("printing page:" + k);
						paramPrintJob.sendPage(paramBjnpSocketClient, i3, (PageItem) paramPrintJob.pages.get(i2));
						if (paramPrintJob.cancelled) {
							return;
						}
						if (bool) {
							for (int i4 = 0; (i4 < 10) && (!paramPrintJob.cancelled); i4++) {
								PrinterSession.sleep(100);
							}
							k--;
							Logger.info("printing page:" + k);
							paramPrintJob.sendPage(paramBjnpSocketClient, i3, (PageItem) paramPrintJob.pages.get(paramBoolean2 ? last - k : k));
						}
						if (paramPrintJob.cancelled) {
							return;
						}
						for (int i5 = 0; (i5 < 10) && (!paramPrintJob.cancelled); i5++) {
							PrinterSession.sleep(100);
						}
						paramPrintJob.endJob(paramBjnpSocketClient, i3);
						paramPrintJob.listener.onProgress(++paramPrintJob.pagesPrinted);
					}
				}
		} catch (CLSS_Exception localException1) {
			Logger.error("");
			// An existing detail of 5 is kept instead of being overwritten.
			if (paramPrintJob.getStatusDetail() != 5) {
				paramPrintJob.setStatusAndDetail(7, 6);
			}
			paramPrintJob.cancelled = true;
		}
	}

	/**
	 * Waits until page j is in the list and ready. The 10 s timeout lets a cancel be seen even
	 * without a notify. Returns false once the job is cancelled.
	 */
	private boolean awaitPage(int j) {
		synchronized (this.lock) {
			while ((this.pages.size() < j + 1) && (!this.cancelled))
				try {
					this.lock.wait(10000L);
				} catch (InterruptedException localException2) {
					Logger.error("");
				}
		}

		if (this.cancelled) {
			return false;
		}
		while (!((PageItem) this.pages.get(j)).ready.get()) {
			Logger.debug("Waiting for a file to be ready");
			PrinterSession.sleep(200);
			if (this.cancelled)
				return false;
		}
		return true;
	}

	private boolean sendData(BjnpSocketClient paramBjnpSocketClient, int paramInt1, int paramInt2) {
		CLSSSendDataParam localCLSSSendDataParam = null;
		CLSSResponseCommon localCLSSResponseCommon = null;
		byte[] arrayOfByte = null;
		String str = null;
		int i = 0;
		int j = 0;
		try {
			localCLSSSendDataParam = new CLSSSendDataParam();
			localCLSSSendDataParam.setDataSize(paramInt2);
			localCLSSSendDataParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(paramInt1)}));

			// Printer type 2 announces data format 2. Every other type announces format 3.
			if (this.settings.printerType == 2) {
				localCLSSSendDataParam.setFormat(2);
			} else
				localCLSSSendDataParam.setFormat(3);

			String localObject = this.commandMaker.getSendData(localCLSSSendDataParam);
			arrayOfByte = PrinterSession.toBytes(localObject);

			if (arrayOfByte == null) {
				throw new Exception();
			}
			while (!this.cancelled) {
				j = paramBjnpSocketClient.write(arrayOfByte, i, arrayOfByte.length - i);
				if (j < 0) {
					Logger.error("");
					PrinterSession.sleep(500);
					continue;
				}
				i += j;

				// Returns as soon as the header is fully written, without waiting for a reply.
				// Replies are read only between partial writes.
				if (i >= arrayOfByte.length)
					return true;

				PrinterSession.sleep(500);
				byte[] arrayOfByte1 = paramBjnpSocketClient.read();
				if (arrayOfByte1 == null) {
					Logger.error("");
					PrinterSession.sleep(500);
				} else {
					str = new String(arrayOfByte1, 0, arrayOfByte1.length, "UTF-8");
					localCLSSResponseCommon = new CLSSResponseCommon(str);
					if (localCLSSResponseCommon.operationID == 14) {
						if (-1 == handleResponse(paramInt1, localCLSSResponseCommon, str)) {
							Logger.error("Force Stoped");
							throw new Exception();
						}
					}
				}
			}
			throw new Exception();
		} catch (Exception localException) {
			Logger.error(localException.toString());
		}
		return false;
	}

	@Override
	public final void cancel() {
		this.cancelled = true;
		this.aborted = true;
		BjnpSocketClient localConnection = this.connection;
		if (localConnection != null) {
			localConnection.abort = true;
		}
	}

	private void endJob(BjnpSocketClient paramBjnpSocketClient, int paramInt) {
		CLSSEndJobParam localCLSSEndJobParam = null;
		CLSSResponseCommon localCLSSResponseCommon = null;
		byte[] arrayOfByte = null;
		boolean bool1 = false;
		try {
			// Lets one pending status reply be handled before the end command is sent.
			awaitStatus(paramBjnpSocketClient, paramInt);
			if (!this.cancelled) {
				localCLSSEndJobParam = new CLSSEndJobParam();
				localCLSSEndJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(paramInt)}));
				localCLSSEndJobParam.setServiceType(0);
				String str = this.commandMaker.getEndJob(localCLSSEndJobParam);
				arrayOfByte = PrinterSession.toBytes(str);

				if (arrayOfByte == null) {
					throw new Exception();
				}
				int k = 0;
				while (!this.cancelled) {
					int j = paramBjnpSocketClient.write(arrayOfByte, k, arrayOfByte.length - k);
					if (j < 0) {
						PrinterSession.sleep(1000);
						continue;
					}
					k += j;
					if (k >= arrayOfByte.length) {
						boolean bool2 = false;
						while (!this.cancelled) {
							byte[] arrayOfByte1 = paramBjnpSocketClient.read();
							if (arrayOfByte1 == null) {
								Logger.error("");
								PrinterSession.sleep(500);
								continue;
							}
							String localObject1 = new String(arrayOfByte1, 0, arrayOfByte1.length, "UTF-8");
							localCLSSResponseCommon = new CLSSResponseCommon(localObject1);

							if (localCLSSResponseCommon.operationID == 10) {
								Logger.debug("Get End Job Response");
								try {
									if ((Integer.valueOf(localCLSSResponseCommon.jobID).intValue() == paramInt)
											&& (localCLSSResponseCommon.response == 1)) {
										Logger.info("ok, EndJob : jobid = " + paramInt);
										// If a rejected status reply arrived earlier, a matching
										// end reply stops the job instead of returning. The loop
										// then ends on the cancel flag.
										if (!bool2) {
											return;
										}
										cancel();
									}
								} catch (Exception localException2) {
								}
							} else if (localCLSSResponseCommon.operationID == 14) {
								Logger.debug("");
								if (-1 == handleResponse(paramInt, localCLSSResponseCommon, localObject1)) {
									Logger.debug("GetStatus Response");
									bool2 = true;
								}
							}
							PrinterSession.sleep(500);
						}
						break;
					}
					PrinterSession.sleep(500);
					// Between partial writes, one read takes any pending reply off the connection.
					if (paramBjnpSocketClient.read() == null) {
						PrinterSession.sleep(500);
					}
				}
			}
			// stopping because the job was cancelled is not reported as an error
			bool1 = true;
		} catch (Exception localException1) {
		}

		if (!bool1) {
			Logger.error("error sendEndJob()");
			setStatusAndDetail(7, 6);
		}
		// Only the early return above avoids this. Any other exit leaves the job cancelled, which
		// stops printPages.
		this.cancelled = true;
	}

	@Override
	public final String getJobName() {
		// The support code from the most recent status reply. It is null until one arrives.
		return this.supportCode;
	}

	private void sendPage(BjnpSocketClient paramBjnpSocketClient, int paramInt, PageItem paramPageItem) {
		InputStream localInputStream = null;
		int k;
		try {
			if (paramPageItem.uri != null) {
				localInputStream = this.context.getContentResolver().openInputStream(paramPageItem.uri);
				if (localInputStream != null) {
					// The size given to the printer is whatever available() reports when the
					// stream is opened.
					k = localInputStream.available();
				} else {
					Logger.error("");
					throw new Exception("");
				}
			} else {
				// a page without a file is printed as a blank white image
				Bitmap localBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
				localBitmap.eraseColor(Color.argb(255, 255, 255, 255));
				// 100 × 100 pixels at 4 bytes each gives 40,000 bytes of raw pixels as the page
				// data.
				ByteBuffer localObject1 = ByteBuffer.allocate(localBitmap.getHeight() * localBitmap.getRowBytes());
				localBitmap.copyPixelsToBuffer(localObject1);
				localInputStream = new ByteArrayInputStream(localObject1.array());
				k = localInputStream.available();
			}
		} catch (Exception localException) {
			Logger.error(localException.toString());
			if (localInputStream != null) {
				try {
					localInputStream.close();
				} catch (Exception localException1) {
				}
			}
			// An open failure ends the job with status 7, detail 6, as a failed send does.
			setStatusAndDetail(7, 6);
			this.cancelled = true;
			return;
		}

		try {
			int i = 0;
			try {
				if (!sendData(paramBjnpSocketClient, paramInt, k)) {
					Logger.error("");
					throw new Exception();
				}
				byte[] arrayOfByte = new byte[4096];
				Timeout responseTimeout = new Timeout(4000);
				Timeout localTimeout = new Timeout(1000);
				sendLoop:
				while (!this.cancelled) {
					if (localTimeout.isExpired()) {
						Logger.info("Wait a bit!");
						PrinterSession.sleep(200);
					}
					// Data goes out in chunks of up to 4096 bytes.
					int len = localInputStream.read(arrayOfByte);
					if (len <= 0)
						return;
					int m = 0;
					writeLoop:
					do {
						int n = paramBjnpSocketClient.write(arrayOfByte, m, len - m);
						if (n < 0) {
							Logger.error("");
							throw new Exception();
						}
						m += n;
						// Once the response timer reports expiry, replies are read before more
						// data goes out. A result of 1 sets the timeout back to 4000 ms and
						// resumes writing. A result of -1 stops parsing, and the loop then only
						// drains replies until cancelled.
						if (responseTimeout.isExpired()) {
							boolean failed = false;
							while (!this.cancelled) {
								byte[] arrayOfByte1 = paramBjnpSocketClient.read();
								if (arrayOfByte1 == null) {
									Logger.error("");
									PrinterSession.sleep(1000);
									continue;
								}
								if (!failed) {
									String str = new String(arrayOfByte1, 0, arrayOfByte1.length, "UTF-8");
									int result = handleResponse(paramInt, new CLSSResponseCommon(str), str);
									if (result == -1) {
										failed = true;
									}
									if (result == 1) {
										responseTimeout.timeoutMillis = 4000L;
										continue writeLoop;
									}
								}
								PrinterSession.sleep(500);
							}
							break sendLoop;
						}
					} while (m < len);
				}
				// stopping because the job was cancelled is not reported as an error
				i = 1;
			} catch (Exception localException) {
			}

			if (i == 0) {
				setStatusAndDetail(7, 6);
			}
			// Any exit except the end-of-data return leaves the job cancelled.
			this.cancelled = true;
		} finally {
			try {
				localInputStream.close();
			} catch (IOException localIOException) {
			}
		}
	}

	public final BjnpSocketClient openConnection(String paramString) {
		try {
			int i = 0;
			BjnpSocketClient localBjnpSocketClient = new BjnpSocketClient();
			if (this.cancelled)
				throw new Exception();
			// Retries the open about every 500 ms until it succeeds or the job is cancelled. A
			// result of -1 and other failures set different details.
			while (true) {
				Logger.debug("");
				i = localBjnpSocketClient.open(paramString);
				if (i == 0)
					return localBjnpSocketClient;
				if (i == -1)
					setStatusAndDetail(6, 1);
				else {
					setStatusAndDetail(6, 6);
				}

				for (int j = 0; j < 5; j++) {
					if (this.cancelled)
						throw new Exception();
					PrinterSession.sleep(100);
				}
			}
		} catch (Throwable localThrowable) {
			// The original throwable propagates unwrapped, even when it is checked. Writing it as
			// a throw tells the compiler the method ends here.
			throw sneakyThrow(localThrowable);
		}
	}

	public final boolean printPage(BjnpSocketClient paramBjnpSocketClient) {
		boolean bool1 = false;
		boolean bool2 = false;
		try {
			Logger.info("Enter SendSetTime()");
			if (this.cancelled) {
				bool1 = false;
				bool2 = true;
				throw new CLSS_Exception();
			}
			// The time is set inside its own job: start, mode shift, set time, end.
			int i = startJob(paramBjnpSocketClient, this.settings.binInfo, this.settings.hostEnvironment);
			if (i <= 0) {
				Logger.error("");
				throw new CLSS_Exception();
			}
			sendCommand(paramBjnpSocketClient, 1, i);
			sendCommand(paramBjnpSocketClient, 3, i);
			sendCommand(paramBjnpSocketClient, 2, i);
			bool1 = true;
			Logger.info("ok!, SendSetTime()");
		} catch (CLSS_Exception localCLSS_Exception) {
			// Cancelling before the start sets no error status.
			if (!bool2) {
				setStatusAndDetail(7, 6);
			}
			this.cancelled = true;
		}
		return bool1;
	}

	/**
	 * Returns 0 when the reply is ignored or only noted, 1 when the printer status was handled,
	 * and -1 only for status 3 or 4 with detail 2.
	 */
	private int handleResponse(int paramInt, CLSSResponseCommon paramCLSSResponseCommon, String paramString) {
		CLSSStatusResponsePrint localCLSSStatusResponsePrint = null;
		if (paramCLSSResponseCommon.jobID == null) {
			return 0;
		}

		try {
			int i = Integer.valueOf(paramCLSSResponseCommon.jobID).intValue();
			// A negative paramInt accepts a reply for any job. An unparsable ID is also accepted.
			if ((i != paramInt) && (paramInt >= 0)) {
				return 0;
			}
		} catch (Exception localException1) {
			Logger.debug("");
		}

		try {
			localCLSSStatusResponsePrint = new CLSSStatusResponsePrint(paramString, 1);
		} catch (CLSS_Exception localCLSS_Exception) {
			Logger.error("");
		}

		if (localCLSSStatusResponsePrint == null) {
			return 0;
		}

		// Stored before the response check, so even ignored replies update the job name.
		this.supportCode = localCLSSStatusResponsePrint.support_codeID;
		int i = localCLSSStatusResponsePrint.status;
		if (paramCLSSResponseCommon.response == 2) {
			return 0;
		}

		if (i == 6) {
			cancel();
			return 1;
		}

		if (i != 3 && i != 4) {
			setStatus(2);
			return 1;
		}

		this.statusDetail2 = localCLSSStatusResponsePrint.statusDetail;
		switch (this.statusDetail2) {
			case 3:
				setStatusAndDetail(6, 4);
				break;

			case 4:
				setStatusAndDetail(6, 2);
				break;

			case 2:
				setStatusAndDetail(7, 3);
				return -1;

			case 1:
				setStatusAndDetail(6, 7);
				break;

			case 6:
				setStatusAndDetail(6, 1);
				break;

			case 65535:
				synchronized (this) {
					setStatusAndDetail(2, 0);
				}
				break;

			default:
				setStatusAndDetail(6, 7);
				break;
		}
		return 0;
	}

	/**
	 * Waits up to 2 s for one status reply and returns quietly on timeout. Other replies are
	 * dropped. A rejected status or a cancel throws.
	 */
	private void awaitStatus(BjnpSocketClient paramBjnpSocketClient, int paramInt) {
		try {
			Timeout localTimeout = new Timeout(2000);
			while (!this.cancelled) {
				if (localTimeout.isExpired()) {
					return;
				}

				byte[] arrayOfByte = paramBjnpSocketClient.read();
				if (arrayOfByte == null) {
					PrinterSession.sleep(200);
				} else {
					String localObject1 = new String(arrayOfByte, 0, arrayOfByte.length, "UTF-8");
					CLSSResponseCommon localCLSSResponseCommon = new CLSSResponseCommon(localObject1);
					if (localCLSSResponseCommon.operationID == 14) {
						if (-1 == handleResponse(paramInt, localCLSSResponseCommon, localObject1)) {
							throw new Exception();
						}
						return;
					}
				}
			}
			throw new Exception();
		} catch (Throwable localThrowable) {
			throw sneakyThrow(localThrowable);
		}
	}

	/**
	 * Kinds: 1 mode shift, 2 end job, 3 set time, 4 configuration, 5 job configuration. Any other
	 * kind fails at once. Each waits for its own reply and then one status reply.
	 */
	private void sendCommand(BjnpSocketClient paramBjnpSocketClient, int paramInt1, int paramInt2) {
		try {
			byte[] arrayOfByte1 = null;
			String str1 = null;
			CLSSResponseCommon localCLSSResponseCommon = null;
			int i = 0;
			boolean bool = false;
			if (paramInt1 == 1) {
				CLSSModeShiftParam localCLSSModeShiftParam = new CLSSModeShiftParam();
				localCLSSModeShiftParam.setServiceType(0);
				localCLSSModeShiftParam.setIjMode("1");
				localCLSSModeShiftParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(paramInt2)}));
				str1 = this.commandMaker.getModeShift(localCLSSModeShiftParam);
			} else if (paramInt1 == 2) {
				CLSSEndJobParam localCLSSEndJobParam = new CLSSEndJobParam();
				localCLSSEndJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(paramInt2)}));
				localCLSSEndJobParam.setServiceType(0);
				str1 = this.commandMaker.getEndJob(localCLSSEndJobParam);
			} else if (paramInt1 == 3) {
				Logger.debug("SetTime");
				Date localDate = new Date();
				SimpleDateFormat localSimpleDateFormat1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
				String str2 = "ControlMode=Common\nSetTime=" + localSimpleDateFormat1.format(localDate) + "\n";

				// BJL start and end markers around the control text
				byte[] arrayOfByte3 = {27, 91, 75, 2, 0, 0, 31, 66, 74, 76, 83, 84, 65, 82, 84, 10};
				byte[] arrayOfByte4 = {66, 74, 76, 69, 78, 68, 10};
				byte[] arrayOfByte5 = null;
				try {
					arrayOfByte5 = PrinterSession.toBytes(str2);
				} catch (Exception localException) {
				}

				if (arrayOfByte5 != null) {
					// The 16-byte start marker plus the 7-byte end marker add 23. A 42-byte text
					// gives 65 bytes, with the end marker at offset 58.
					arrayOfByte1 = new byte[arrayOfByte5.length + 23];
					System.arraycopy(arrayOfByte3, 0, arrayOfByte1, 0, 16);
					System.arraycopy(arrayOfByte5, 0, arrayOfByte1, 16, arrayOfByte5.length);
					System.arraycopy(arrayOfByte4, 0, arrayOfByte1, arrayOfByte5.length + 16, 7);
				}
			} else if (paramInt1 == 4) {
				CLSSSetConfigurationParam localCLSSSetConfigurationParam = new CLSSSetConfigurationParam();
				localCLSSSetConfigurationParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(paramInt2)}));
				localCLSSSetConfigurationParam.setPrintSettings(this.settings.toSettingsInfo());
				localCLSSSetConfigurationParam.setServiceType(0);
				str1 = this.commandMaker.getSetConfiguration(localCLSSSetConfigurationParam, 1, this.settings.jobToken);
			} else if (paramInt1 == 5) {
				CLSSSetJobConfigurationParam localCLSSSetJobConfigurationParam = new CLSSSetJobConfigurationParam();
				localCLSSSetJobConfigurationParam.setjobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(paramInt2)}));
				Date localObject2Date = new Date();
				SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
				localCLSSSetJobConfigurationParam.setDateTime(localSimpleDateFormat.format(localObject2Date));
				localCLSSSetJobConfigurationParam.setDeviceSideGuide(0);
				localCLSSSetJobConfigurationParam.setMediaDetec(0);
				str1 = this.commandMaker.getSetJobConfiguration(localCLSSSetJobConfigurationParam, this.settings.jobToken);
			} else {
				throw new CLSS_Exception();
			}
			if (str1 != null) {
				Logger.debug(str1);
				arrayOfByte1 = PrinterSession.toBytes(str1);
			}
			if (arrayOfByte1 == null) {
				Logger.error("");
				throw new CLSS_Exception();
			}
			while (!this.cancelled) {
				if (i < arrayOfByte1.length) {
					int k = paramBjnpSocketClient.write(arrayOfByte1, i, arrayOfByte1.length - i);
					if (k < 0) {
						PrinterSession.sleep(500);
						continue;
					}
					i += k;
				}
				PrinterSession.sleep(500);
				byte[] arrayOfByte6 = paramBjnpSocketClient.read();
				if (arrayOfByte6 == null) {
					PrinterSession.sleep(500);
					continue;
				}
				String str3 = null;
				try {
					str3 = new String(arrayOfByte6, 0, arrayOfByte6.length, Charsets.UTF8);
				} catch (Exception localException) {
				}
				localCLSSResponseCommon = new CLSSResponseCommon(str3);

				// A reply of the wrong operation is skipped and the loop reads again.
				if (paramInt1 == 1) {
					if (localCLSSResponseCommon.operationID != 22)
						continue;
					bool = true;
				} else if (paramInt1 == 2) {
					if (localCLSSResponseCommon.operationID != 10)
						continue;
					if (localCLSSResponseCommon.response == 1) {
						try {
							if (Integer.valueOf(localCLSSResponseCommon.jobID).intValue() == paramInt2)
								bool = true;
						} catch (Exception localException2) {
						}
					}
				} else if (paramInt1 == 3) {
					// Set time accepts any reply once the whole command is written.
					if (i < arrayOfByte1.length)
						continue;
					bool = true;
				} else if (paramInt1 == 4) {
					if (localCLSSResponseCommon.operationID != 6)
						continue;

					// A refused configuration leaves bool false, so the call fails after the
					// status wait.
					if (localCLSSResponseCommon.response != 1) {
						if (localCLSSResponseCommon.responseDetail != 2) {
							Logger.error("");
						}
					} else {
						try {
							if (Integer.valueOf(localCLSSResponseCommon.jobID).intValue() == paramInt2)
								bool = true;
						} catch (Exception localException3) {
						}
					}
				} else {
					if ((localCLSSResponseCommon.operationID != 24) || (localCLSSResponseCommon.response != 1))
						continue;
					bool = true;
				}

				try {
					awaitStatus(paramBjnpSocketClient, paramInt2);
				} catch (Exception localException1) {
					// A failed status wait is turned into CLSS_Exception so callers that catch
					// only that type also stop.
					throw new CLSS_Exception();
				}
				if ((paramInt1 == 4) && (localCLSSResponseCommon.responseDetail == 2)) {
					if ((this.statusDetail2 == 1) || (this.statusDetail2 == 7)) {
						setStatusAndDetail(7, 5);
						throw new CLSS_Exception();
					}
				}
				if (!bool) {
					throw new CLSS_Exception();
				}
				return;
			}
			throw new CLSS_Exception();
		} catch (Throwable localThrowable) {
			throw sneakyThrow(localThrowable);
		}
	}

	@Override
	public final synchronized void setStatusAndDetail(int paramInt1, int paramInt2) {
		int i = getStatus();
		int j = getStatusDetail();
		int k = 0;
		// Once aborted, statuses 1, 3 and 5 to 8 become 5, all others become 4, and the detail
		// becomes 0.
		if (this.aborted) {
			if (paramInt1 != 1 && paramInt1 != 3) {
				switch (paramInt1) {
					case 5:
					case 6:
					case 7:
					case 8:
						paramInt1 = 5;
						break;
					default:
						paramInt1 = 4;
						break;
				}
			} else {
				paramInt1 = 5;
			}
		} else {
			k = paramInt2;
		}

		super.setStatusAndDetail(paramInt1, k);

		JobListener localListener = this.listener;
		// The listener hears only about actual changes, and receives the status without the
		// detail.
		if ((localListener != null) && ((paramInt1 != i) || (k != j)))
			localListener.onStatusChanged(paramInt1);
	}

	@Override
	public final int printPage(JobListener paramJobListener) {
		if (!started.compareAndSet(false, true)) {
			return -1;
		}
		this.pages = this.settings.files;

		int currentStatus;
		synchronized (this) {
			// Read under the same monitor that setStatusAndDetail holds.
			currentStatus = this.status;
		}
		if (currentStatus == 1) {
			this.listener = paramJobListener;
			new PrintingThread(this).start();
			return 0;
		}
		started.set(false);
		return -1;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
