/*
 * Runs print jobs over a BjnpSocketClient by exchanging CLSS XML commands. Each printer job is
 * opened with StartJob, configured, fed raw page data and closed with EndJob, and every write is
 * followed by reads that wait for the matching reply. printPage(JobListener) claims the shared
 * started flag and launches a PrintingThread. printPages runs one printer job per page, or per
 * pair of pages when duplex. Status replies (operation 14) can arrive at any step and go through
 * handleResponse, which turns printer status into setStatusAndDetail calls and can cancel or fail
 * the job.
 */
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

public final class BjnpPrintJob extends PrintSession {

	/**
	 * Shared by every instance and claimed before the status check in printPage(JobListener).
	 * PrintingThread sets it back to false when it ends, and printPage when it starts no thread.
	 */
	public static final AtomicBoolean started = new AtomicBoolean();

	public final Context context;
	/**
	 * Polled by every send, read and wait loop here. It is set by cancel() and by the failure
	 * paths of printPages, printPage(BjnpSocketClient), sendPage and endJob, and nothing in this
	 * class clears it.
	 */
	public volatile boolean cancelled = false;
	/**
	 * Set only by cancel(). While it is true, setStatusAndDetail collapses every status to 4 or 5
	 * with detail 0.
	 */
	public boolean aborted = false;
	private JobListener listener;
	/**
	 * Counts finished printer jobs, not pages: a duplex job sends two pages but adds one.
	 */
	private int pagesPrinted = 0;
	/**
	 * Support code from the last parsed status reply; getJobName returns it, and it is null until
	 * such a reply arrives.
	 */
	private String supportCode = null;
	private CLSSMakeCommand commandMaker = new CLSSMakeCommand();

	/**
	 * Monitor that awaitPage waits on while the page list is shorter than the wanted index.
	 */
	private Object lock = new Object();
	public BjnpSocketClient connection = null;
	public final PrintRequest settings;
	/**
	 * Holds PageItem entries and is the same list object as settings.files, so entries appended
	 * there after the job starts are seen here.
	 */
	private List pages;
	/**
	 * statusDetail from the last status reply whose status was 3 or 4. sendCommand reads it after
	 * a SetConfiguration reply, so the value may come from an earlier reply.
	 */
	private int printerStatusDetail;

	public BjnpPrintJob(PrintRequest request) {
		super(request);
		this.settings = request;
		this.context = request.context;
	}

	/**
	 * Returns the job ID the printer assigns in its operation 8 reply. It returns 0 when the
	 * command can't be built, the ID doesn't parse, a status is rejected, the job is cancelled or
	 * anything throws. The request itself always carries job ID 2 ("00000002"). Status replies are
	 * checked against jobId 0, so handleResponse acts only on those tagged with job 0.
	 */
	private int startJob(BjnpSocketClient client, int binInfo, int hostEnv) {
		CLSSStartJobParam startJobParam = null;
		CLSSResponseCommon response = null;
		byte[] bytes = null;
		String responseXml = null;
		int offset = 0;
		int written = 0;
		int jobId = 0;
		try {
			startJobParam = new CLSSStartJobParam();
			startJobParam.setServiceType(0);
			startJobParam.setHostEnvID(hostEnv);
			startJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(2)}));
			startJobParam.setBidi("1");
			// Bit 0 of binInfo goes to key misdetection; bit 1 is masked but not shifted, so it is
			// passed as 0 or 2.
			startJobParam.setKeyMisdetection(binInfo & 0x1);
			startJobParam.setForcepmdetection(binInfo & 0x2);
			bytes = PrinterSession.toBytes(this.commandMaker.getStartJob(startJobParam));
			if (bytes == null) {
				Logger.error("");
				return 0;
			}
			while (!this.cancelled) {
				if (offset < bytes.length) {
					written = client.write(bytes, offset, bytes.length - offset);
					if (written >= 0)
						offset += written;
					else {
						Logger.error("Send Command Error");
						PrinterSession.sleep(500);
						continue;
					}
				}
				PrinterSession.sleep(500);
				byte[] responseBytes = client.read();
				if (responseBytes == null) {
					Logger.error("");
					PrinterSession.sleep(500);
				} else {
					responseXml = new String(responseBytes, 0, responseBytes.length, "UTF-8");
					response = new CLSSResponseCommon(responseXml);
					// awaitStatus waits for a status reply before returning. If it throws because
					// of a rejected status or a cancel, the catch turns that into 0.
					if (response.operationID == 8) {
						jobId = Integer.valueOf(response.jobID).intValue();
						Logger.info("ok, StartJob : jobid = " + jobId);
						awaitStatus(client, jobId);
						return jobId;
					}
					if (response.operationID == 14) {
						if (-1 == handleResponse(0, response, responseXml))
							throw new Exception();
					}
				}
			}
			// Reached only when a cancel ends the loop, so a cancel also yields 0.
			throw new Exception();
		} catch (Exception e) {
			Logger.error("");
		}
		return 0;
	}

	/**
	 * Prints each page or duplex pair as its own printer job, in this order: StartJob, optional
	 * SetJobConfiguration, SetConfiguration, page data and EndJob. The whole run repeats
	 * settings.copies times. A CLSS_Exception from StartJob or sendCommand marks the job failed
	 * and cancelled. A cancel seen at one of the checks between steps just returns.
	 */
	public static void printPages(BjnpPrintJob job, BjnpSocketClient client, int duplexPrint, boolean atStart, boolean reverseOrder, int pageCount, boolean cleanupPending) {
		// Duplex is on for every duplexPrint value except 1 and 65535.
		boolean duplex = (duplexPrint != 1) && (duplexPrint != 65535);
		// two-sided printing needs an even page count, so pad with a blank page
		if ((pageCount % 2 == 1) && (duplex)) {
			// The blank page goes first for the forward walk and last otherwise. For example, 3
			// pages with atStart become [blank, 0, 1, 2], printed as pairs (blank, 0) and (1, 2).
			if (atStart) {
				job.pages.add(0, new PageItem(null));
			} else {
				job.pages.add(new PageItem(null));
			}
			pageCount++;
		} else if (cleanupPending) {
			job.pages.add(new PageItem(null));
			pageCount++;
		}

		try {
			// Padding is done once, so every copy reuses the same padded list and pageCount. A
			// copies value of 0 or less prints nothing.
			int i = job.settings.settings.copies;
			while (i-- > 0)
				if (atStart) {
					for (int j = 0; j < pageCount; j++) {
						if (job.cancelled) {
							return;
						}
						// Only the forward branch waits for pages to be added. The reverse branch
						// indexes from the last page at once, so all pageCount entries must already
						// be in the list.
						if (!job.awaitPage(j)) {
							return;
						}
						// A result of 0 means StartJob failed or the job was cancelled; both throw
						// into the catch below.
						int jobId = job.startJob(client, job.settings.binInfo, job.settings.hostEnvironment);
						if (jobId <= 0) {
							throw new CLSS_Exception();
						}
						if (job.cancelled) {
							return;
						}
						// Kind 5 carries the current date and time and goes only to printers
						// marked dateSupported. Kind 4, with the print settings, is always sent.
						if (job.settings.dateSupported)
							job.sendCommand(client, 5, jobId);
						if (job.cancelled) {
							return;
						}
						job.sendCommand(client, 4, jobId);
						if (job.cancelled) {
							return;
						}
						Logger.info("printing page:" + j);
						job.sendPage(client, jobId, (PageItem) job.pages.get(j));
						if (job.cancelled) {
							return;
						}
						// The second page of a pair goes into the same job after about 1 s. j is
						// advanced here so the loop's own j++ moves to the next pair.
						if (duplex) {
							for (int tick = 0; (tick < 10) && (!job.cancelled); tick++) {
								PrinterSession.sleep(100);
							}
							j++;
							if (!job.awaitPage(j)) {
								return;
							}
							Logger.info("printing page:" + j);
							job.sendPage(client, jobId, (PageItem) job.pages.get(j));
						}
						if (job.cancelled) {
							return;
						}
						for (int tick = 0; (tick < 10) && (!job.cancelled); tick++) {
							PrinterSession.sleep(100);
						}
						// onProgress runs even if endJob failed. In that case endJob has set
						// cancelled, so the next pass returns.
						job.endJob(client, jobId);
						job.listener.onProgress(++job.pagesPrinted);
					}
				} else {
					int last = pageCount - 1;
					for (int k = last; k >= 0; k--) {
						if (job.cancelled) {
							return;
						}
						int realIndex = k;
						if (reverseOrder) {
							// With reverseOrder the pages still go out front to back. With 4
							// pages, k = 3 sends page 0 and k = 2 sends page 1.
							realIndex = last - k;
						}
						while (!((PageItem) job.pages.get(realIndex)).ready.get()) {
							Logger.debug("Waiting for a file to be ready");
							PrinterSession.sleep(200);
							if (job.cancelled) {
								return;
							}
						}
						int jobId = job.startJob(client, job.settings.binInfo, job.settings.hostEnvironment);
						if (jobId <= 0) {
							throw new CLSS_Exception();
						}
						if (job.cancelled) {
							return;
						}
						if (job.settings.dateSupported)
							job.sendCommand(client, 5, jobId);
						if (job.cancelled) {
							return;
						}
						job.sendCommand(client, 4, jobId);
						if (job.cancelled) {
							return;
						}
						Logger.info("printing page:" + k);
						job.sendPage(client, jobId, (PageItem) job.pages.get(realIndex));
						if (job.cancelled) {
							return;
						}
						if (duplex) {
							for (int tick = 0; (tick < 10) && (!job.cancelled); tick++) {
								PrinterSession.sleep(100);
							}
							// Duplex with 4 pages: without reverseOrder, k = 3 sends pages 3 and
							// 2, then k = 1 sends pages 1 and 0. With reverseOrder, the same k
							// values send pages 0, 1 and then 2, 3.
							k--;
							Logger.info("printing page:" + k);
							job.sendPage(client, jobId, (PageItem) job.pages.get(reverseOrder ? last - k : k));
						}
						if (job.cancelled) {
							return;
						}
						for (int tick = 0; (tick < 10) && (!job.cancelled); tick++) {
							PrinterSession.sleep(100);
						}
						job.endJob(client, jobId);
						job.listener.onProgress(++job.pagesPrinted);
					}
				}
		} catch (CLSS_Exception e) {
			Logger.error("");
			// Detail 5 is kept as sendCommand set it for a refused configuration. Any other
			// failure is reported as status 7, detail 6.
			if (job.getStatusDetail() != 5) {
				job.setStatusAndDetail(7, 6);
			}
			job.cancelled = true;
		}
	}

	/**
	 * Waits until page pageIndex is in the list and ready. The 10 s timeout lets a cancel be seen even
	 * without a notify. Returns false once the job is cancelled.
	 */
	private boolean awaitPage(int pageIndex) {
		synchronized (this.lock) {
			while ((this.pages.size() < pageIndex + 1) && (!this.cancelled))
				try {
					this.lock.wait(10000L);
				} catch (InterruptedException e) {
					Logger.error("");
				}
		}

		if (this.cancelled) {
			return false;
		}
		// The page exists by now, but its file may not be ready yet, so its ready flag is polled
		// every 200 ms.
		while (!((PageItem) this.pages.get(pageIndex)).ready.get()) {
			Logger.debug("Waiting for a file to be ready");
			PrinterSession.sleep(200);
			if (this.cancelled)
				return false;
		}
		return true;
	}

	/**
	 * Announces a page payload of dataSize bytes with SendData. It returns true as soon as the
	 * whole command is written, without waiting for a reply. Format 2 is used for printerType 2
	 * and format 3 for any other type. Between partial writes it reads one reply and lets
	 * handleResponse reject the job. A rejection, a null command or a cancel returns false.
	 */
	private boolean sendData(BjnpSocketClient client, int jobId, int dataSize) {
		CLSSSendDataParam sendDataParam = null;
		CLSSResponseCommon response = null;
		byte[] bytes = null;
		String responseXml = null;
		int offset = 0;
		int written = 0;
		try {
			sendDataParam = new CLSSSendDataParam();
			sendDataParam.setDataSize(dataSize);
			sendDataParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(jobId)}));

			if (this.settings.printerType == 2) {
				sendDataParam.setFormat(2);
			} else
				sendDataParam.setFormat(3);

			String command = this.commandMaker.getSendData(sendDataParam);
			bytes = PrinterSession.toBytes(command);

			if (bytes == null) {
				throw new Exception();
			}
			while (!this.cancelled) {
				written = client.write(bytes, offset, bytes.length - offset);
				// A failed write retries after 500 ms without reading.
				if (written < 0) {
					Logger.error("");
					PrinterSession.sleep(500);
					continue;
				}
				offset += written;

				if (offset >= bytes.length)
					return true;

				PrinterSession.sleep(500);
				byte[] responseBytes = client.read();
				if (responseBytes == null) {
					Logger.error("");
					PrinterSession.sleep(500);
				} else {
					responseXml = new String(responseBytes, 0, responseBytes.length, "UTF-8");
					response = new CLSSResponseCommon(responseXml);
					if (response.operationID == 14) {
						if (-1 == handleResponse(jobId, response, responseXml)) {
							Logger.error("Force Stoped");
							throw new Exception();
						}
					}
				}
			}
			throw new Exception();
		} catch (Exception e) {
			Logger.error(e.toString());
		}
		return false;
	}

	@Override
	public final void cancel() {
		this.cancelled = true;
		this.aborted = true;
		// Called from outside the job's own loops. It only sets flags, and it reads the connection
		// into a local once so the null check and the write see the same object.
		BjnpSocketClient localConnection = this.connection;
		if (localConnection != null) {
			localConnection.abort = true;
		}
	}

	/**
	 * Closes jobId with EndJob after a status wait. It returns normally only when an operation 10
	 * reply with response 1 for this job arrives and no status was rejected before it. If a status
	 * was rejected, that EndJob reply instead calls cancel(). Every other exit sets cancelled, and
	 * failures also report status 7, detail 6.
	 */
	private void endJob(BjnpSocketClient client, int jobId) {
		CLSSEndJobParam endJobParam = null;
		CLSSResponseCommon response = null;
		byte[] bytes = null;
		boolean noError = false;
		try {
			// awaitStatus throws on a cancel or a rejected status. That lands in the catch and is
			// reported as an error, unlike a cancel seen by the loops below.
			awaitStatus(client, jobId);
			if (!this.cancelled) {
				endJobParam = new CLSSEndJobParam();
				endJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(jobId)}));
				endJobParam.setServiceType(0);
				String command = this.commandMaker.getEndJob(endJobParam);
				bytes = PrinterSession.toBytes(command);

				if (bytes == null) {
					throw new Exception();
				}
				int offset = 0;
				while (!this.cancelled) {
					int written = client.write(bytes, offset, bytes.length - offset);
					if (written < 0) {
						PrinterSession.sleep(1000);
						continue;
					}
					offset += written;
					if (offset >= bytes.length) {
						boolean statusRejected = false;
						while (!this.cancelled) {
							byte[] responseBytes = client.read();
							if (responseBytes == null) {
								Logger.error("");
								PrinterSession.sleep(500);
								continue;
							}
							String responseXml = new String(responseBytes, 0, responseBytes.length, "UTF-8");
							response = new CLSSResponseCommon(responseXml);

							if (response.operationID == 10) {
								Logger.debug("Get End Job Response");
								try {
									// A reply for another job, or one whose ID doesn't parse, is
									// skipped and reading continues.
									if ((Integer.valueOf(response.jobID).intValue() == jobId)
											&& (response.response == 1)) {
										Logger.info("ok, EndJob : jobid = " + jobId);
										if (!statusRejected) {
											return;
										}
										cancel();
									}
								} catch (Exception ignored) {
								}
							} else if (response.operationID == 14) {
								Logger.debug("");
								if (-1 == handleResponse(jobId, response, responseXml)) {
									Logger.debug("GetStatus Response");
									statusRejected = true;
								}
							}
							PrinterSession.sleep(500);
						}
						// Reached only after a cancel ends the reply loop.
						break;
					}
					// After a partial write, one reply is read and discarded before the rest of
					// the command is written.
					PrinterSession.sleep(500);
					if (client.read() == null) {
						PrinterSession.sleep(500);
					}
				}
			}
			// stopping because the job was cancelled is not reported as an error
			noError = true;
		} catch (Exception ignored) {
		}

		if (!noError) {
			Logger.error("error sendEndJob()");
			setStatusAndDetail(7, 6);
		}
		this.cancelled = true;
	}

	@Override
	public final String getJobName() {
		// Returns the support code from the last status reply, or null if no reply has been parsed
		// yet.
		return this.supportCode;
	}

	/**
	 * Streams one page into the open job. It opens the page's URI, or builds a blank image when
	 * the page has none, announces the size with sendData, then writes the data in 4096-byte
	 * chunks. Reaching end of stream returns without touching cancelled, so only that path lets
	 * the job go on. Any other exit sets cancelled, and failures also report status 7, detail 6.
	 */
	private void sendPage(BjnpSocketClient client, int jobId, PageItem page) {
		InputStream is = null;
		int dataSize;
		try {
			if (page.uri != null) {
				is = this.context.getContentResolver().openInputStream(page.uri);
				if (is != null) {
					// The announced size is available() at open time; the loop below writes until
					// read reports end of stream, whatever that number was.
					dataSize = is.available();
				} else {
					Logger.error("");
					throw new Exception("");
				}
			} else {
				// a page without a file is printed as a blank white image
				Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(Color.argb(255, 255, 255, 255));
				// 100 × 100 pixels with rowBytes 400 (4 bytes per pixel) gives a 40000-byte buffer
				// of raw pixels, and that is also dataSize.
				ByteBuffer pixels = ByteBuffer.allocate(bitmap.getHeight() * bitmap.getRowBytes());
				bitmap.copyPixelsToBuffer(pixels);
				is = new ByteArrayInputStream(pixels.array());
				dataSize = is.available();
			}
		} catch (Exception e) {
			Logger.error(e.toString());
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
			// An open failure ends the job with status 7, detail 6, as a failed send does.
			setStatusAndDetail(7, 6);
			this.cancelled = true;
			return;
		}

		try {
			int noError = 0;
			try {
				if (!sendData(client, jobId, dataSize)) {
					Logger.error("");
					throw new Exception();
				}
				byte[] data = new byte[4096];
				// Once responseTimeout reports expired, writing stops to read status. Once timeout
				// reports expired, a 200 ms pause is added before each chunk.
				Timeout responseTimeout = new Timeout(4000);
				Timeout timeout = new Timeout(1000);
				sendLoop:
				while (!this.cancelled) {
					if (timeout.isExpired()) {
						Logger.info("Wait a bit!");
						PrinterSession.sleep(200);
					}
					int len = is.read(data);
					// End of stream, or a zero-length read, is the normal finish. Returning here
					// skips the code that sets cancelled.
					if (len <= 0)
						return;
					int offset = 0;
					writeLoop:
					do {
						int written = client.write(data, offset, len - offset);
						if (written < 0) {
							Logger.error("");
							throw new Exception();
						}
						offset += written;
						// Writing pauses here and replies are read until handleResponse returns 1;
						// then timeoutMillis is set to 4000 and the do-while condition resumes the
						// writes. A result of 0 reads again after 500 ms. After a -1, replies are
						// no longer handled, and sendLoop is left only once the job is cancelled.
						if (responseTimeout.isExpired()) {
							boolean failed = false;
							while (!this.cancelled) {
								byte[] responseBytes = client.read();
								if (responseBytes == null) {
									Logger.error("");
									PrinterSession.sleep(1000);
									continue;
								}
								if (!failed) {
									String responseXml = new String(responseBytes, 0, responseBytes.length, "UTF-8");
									int result = handleResponse(jobId, new CLSSResponseCommon(responseXml), responseXml);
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
					} while (offset < len);
				}
				// stopping because the job was cancelled is not reported as an error
				noError = 1;
			} catch (Exception ignored) {
			}

			// noError stays 0 only when an exception escaped; a cancelled exit keeps whatever
			// status was already set.
			if (noError == 0) {
				setStatusAndDetail(7, 6);
			}
			this.cancelled = true;
		} finally {
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Calls client.open on the same client until it returns 0, then returns that client. After
	 * each failure it sets status 6 (detail 1 for a result of -1, detail 6 for any other non-zero
	 * result) and waits 500 ms in 100 ms steps. A cancel before or between attempts throws a plain
	 * Exception, which is rethrown unchecked.
	 */
	public final BjnpSocketClient openConnection(String address) {
		try {
			int result = 0;
			BjnpSocketClient client = new BjnpSocketClient();
			if (this.cancelled)
				throw new Exception();
			while (true) {
				Logger.debug("");
				result = client.open(address);
				if (result == 0)
					return client;
				if (result == -1)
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
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Runs one short job that sends StartJob, then ModeShift (kind 1), the SetTime block (kind 3)
	 * and EndJob (kind 2). It returns true only if all four complete. On failure it reports status
	 * 7, detail 6 and sets cancelled. If the job was already cancelled on entry, it only keeps
	 * cancelled set.
	 */
	public final boolean printPage(BjnpSocketClient client) {
		boolean sent = false;
		boolean cancelledBeforeStart = false;
		try {
			Logger.info("Enter SendSetTime()");
			if (this.cancelled) {
				sent = false;
				cancelledBeforeStart = true;
				throw new CLSS_Exception();
			}
			int jobId = startJob(client, this.settings.binInfo, this.settings.hostEnvironment);
			if (jobId <= 0) {
				Logger.error("");
				throw new CLSS_Exception();
			}
			sendCommand(client, 1, jobId);
			sendCommand(client, 3, jobId);
			sendCommand(client, 2, jobId);
			sent = true;
			Logger.info("ok!, SendSetTime()");
		} catch (CLSS_Exception e) {
			if (!cancelledBeforeStart) {
				setStatusAndDetail(7, 6);
			}
			this.cancelled = true;
		}
		return sent;
	}

	/**
	 * Returns 0, 1 or -1. It returns 0 when the reply is skipped (no job ID, another job's ID,
	 * unparsable status, response 2) or when status 3 or 4 comes with any detail except 2. It
	 * returns 1 for status 6, which cancels the job, and for any status other than 3 or 4, which
	 * sets status 2. It returns -1 only for status 3 or 4 with detail 2, after setting status 7,
	 * detail 3.
	 */
	private int handleResponse(int jobId, CLSSResponseCommon response, String responseXml) {
		CLSSStatusResponsePrint statusResponse = null;
		if (response.jobID == null) {
			return 0;
		}

		try {
			int responseJobId = Integer.valueOf(response.jobID).intValue();
			// A negative jobId accepts a reply for any job. An unparsable ID is also accepted.
			if ((responseJobId != jobId) && (jobId >= 0)) {
				return 0;
			}
		} catch (Exception e) {
			Logger.debug("");
		}

		try {
			statusResponse = new CLSSStatusResponsePrint(responseXml, 1);
		} catch (CLSS_Exception e) {
			Logger.error("");
		}

		if (statusResponse == null) {
			return 0;
		}

		// Stored before the response 2 check, so a reply that is otherwise skipped still updates
		// this value.
		this.supportCode = statusResponse.support_codeID;
		int printerStatus = statusResponse.status;
		if (response.response == 2) {
			return 0;
		}

		if (printerStatus == 6) {
			cancel();
			return 1;
		}

		if (printerStatus != 3 && printerStatus != 4) {
			setStatus(2);
			return 1;
		}

		this.printerStatusDetail = statusResponse.statusDetail;
		switch (this.printerStatusDetail) {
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
	 * Waits for one status reply until the 2000 ms Timeout reports expired, dropping any other
	 * replies read meanwhile. It returns normally on expiry or when the status is accepted. It
	 * throws a plain Exception, rethrown unchecked, when the status is rejected or the job is
	 * cancelled first.
	 */
	private void awaitStatus(BjnpSocketClient client, int jobId) {
		try {
			Timeout timeout = new Timeout(2000);
			while (!this.cancelled) {
				if (timeout.isExpired()) {
					return;
				}

				byte[] responseBytes = client.read();
				if (responseBytes == null) {
					PrinterSession.sleep(200);
				} else {
					String responseXml = new String(responseBytes, 0, responseBytes.length, "UTF-8");
					CLSSResponseCommon response = new CLSSResponseCommon(responseXml);
					if (response.operationID == 14) {
						if (-1 == handleResponse(jobId, response, responseXml)) {
							throw new Exception();
						}
						return;
					}
				}
			}
			throw new Exception();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Builds a command by kind and writes it, then reads replies until the one that answers it
	 * arrives. Kind 1 (ModeShift) waits for operation 22. Kind 2 (EndJob) waits for operation 10
	 * with response 1 and this job ID. Kind 3 (SetTime) waits for any reply after the last byte is
	 * written. Kind 4 (SetConfiguration) waits for operation 6. Kind 5 (SetJobConfiguration) waits
	 * for operation 24 with response 1. It throws CLSS_Exception, unchecked, for an unknown kind,
	 * nothing built, a refused reply or status, or a cancel.
	 */
	private void sendCommand(BjnpSocketClient client, int kind, int jobId) {
		try {
			byte[] bytes = null;
			String command = null;
			CLSSResponseCommon response = null;
			int offset = 0;
			boolean accepted = false;
			if (kind == 1) {
				CLSSModeShiftParam modeShiftParam = new CLSSModeShiftParam();
				modeShiftParam.setServiceType(0);
				modeShiftParam.setIjMode("1");
				modeShiftParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(jobId)}));
				command = this.commandMaker.getModeShift(modeShiftParam);
			} else if (kind == 2) {
				CLSSEndJobParam endJobParam = new CLSSEndJobParam();
				endJobParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(jobId)}));
				endJobParam.setServiceType(0);
				command = this.commandMaker.getEndJob(endJobParam);
			} else if (kind == 3) {
				Logger.debug("SetTime");
				Date now = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
				String controlText = "ControlMode=Common\nSetTime=" + dateFormat.format(now) + "\n";

				// BJL start and end markers around the control text
				byte[] startMarker = {27, 91, 75, 2, 0, 0, 31, 66, 74, 76, 83, 84, 65, 82, 84, 10};
				byte[] endMarker = {66, 74, 76, 69, 78, 68, 10};
				byte[] controlBytes = null;
				try {
					controlBytes = PrinterSession.toBytes(controlText);
				} catch (Exception ignored) {
				}

				// If encoding fails, bytes stays null and the check below throws.
				if (controlBytes != null) {
					// The array is the 16-byte start marker, then the text, then the 7-byte end
					// marker. For example, 42 text bytes give 65 bytes, with the end marker at
					// offset 58.
					bytes = new byte[controlBytes.length + 23];
					System.arraycopy(startMarker, 0, bytes, 0, 16);
					System.arraycopy(controlBytes, 0, bytes, 16, controlBytes.length);
					System.arraycopy(endMarker, 0, bytes, controlBytes.length + 16, 7);
				}
			} else if (kind == 4) {
				CLSSSetConfigurationParam configurationParam = new CLSSSetConfigurationParam();
				configurationParam.setJobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(jobId)}));
				configurationParam.setPrintSettings(this.settings.toSettingsInfo());
				configurationParam.setServiceType(0);
				command = this.commandMaker.getSetConfiguration(configurationParam, 1, this.settings.jobToken);
			} else if (kind == 5) {
				CLSSSetJobConfigurationParam jobConfigurationParam = new CLSSSetJobConfigurationParam();
				jobConfigurationParam.setjobID(String.format(Locale.ENGLISH, "%1$08d", new Object[]{Integer.valueOf(jobId)}));
				Date now = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
				jobConfigurationParam.setDateTime(dateFormat.format(now));
				jobConfigurationParam.setDeviceSideGuide(0);
				jobConfigurationParam.setMediaDetec(0);
				command = this.commandMaker.getSetJobConfiguration(jobConfigurationParam, this.settings.jobToken);
			} else {
				throw new CLSS_Exception();
			}
			// Kind 3 leaves command null, so its prebuilt bytes are kept.
			if (command != null) {
				Logger.debug(command);
				bytes = PrinterSession.toBytes(command);
			}
			if (bytes == null) {
				Logger.error("");
				throw new CLSS_Exception();
			}
			while (!this.cancelled) {
				// Once the command is fully written, each pass only waits 500 ms and reads.
				if (offset < bytes.length) {
					int written = client.write(bytes, offset, bytes.length - offset);
					if (written < 0) {
						PrinterSession.sleep(500);
						continue;
					}
					offset += written;
				}
				PrinterSession.sleep(500);
				byte[] responseBytes = client.read();
				if (responseBytes == null) {
					PrinterSession.sleep(500);
					continue;
				}
				String responseXml = null;
				try {
					responseXml = new String(responseBytes, 0, responseBytes.length, Charsets.UTF8);
				} catch (Exception ignored) {
				}
				response = new CLSSResponseCommon(responseXml);

				if (kind == 1) {
					if (response.operationID != 22)
						continue;
					accepted = true;
				} else if (kind == 2) {
					if (response.operationID != 10)
						continue;
					if (response.response == 1) {
						try {
							if (Integer.valueOf(response.jobID).intValue() == jobId)
								accepted = true;
						} catch (Exception ignored) {
						}
					}
				} else if (kind == 3) {
					if (offset < bytes.length)
						continue;
					accepted = true;
				} else if (kind == 4) {
					if (response.operationID != 6)
						continue;

					// A refused configuration leaves accepted false, so the call fails after the
					// status wait.
					if (response.response != 1) {
						if (response.responseDetail != 2) {
							Logger.error("");
						}
					} else {
						try {
							if (Integer.valueOf(response.jobID).intValue() == jobId)
								accepted = true;
						} catch (Exception ignored) {
						}
					}
				} else {
					if ((response.operationID != 24) || (response.response != 1))
						continue;
					accepted = true;
				}

				// Every kind, accepted or not, waits for status before the verdict. A rejected
				// status or a cancel there becomes CLSS_Exception.
				try {
					awaitStatus(client, jobId);
				} catch (Exception e) {
					throw new CLSS_Exception();
				}
				// responseDetail 2 together with a last status detail of 1 or 7 is reported as
				// 7/5, which printPages keeps instead of 7/6.
				if ((kind == 4) && (response.responseDetail == 2)) {
					if ((this.printerStatusDetail == 1) || (this.printerStatusDetail == 7)) {
						setStatusAndDetail(7, 5);
						throw new CLSS_Exception();
					}
				}
				if (!accepted) {
					throw new CLSS_Exception();
				}
				return;
			}
			// Reached only on cancel.
			throw new CLSS_Exception();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * After cancel() the detail becomes 0. Status 1, 3 and 5–8 become 5, and anything else becomes
	 * 4; for example, (6, 4) is stored as (5, 0). The listener is called only when status or
	 * detail changes, and the call runs while this object's monitor is held.
	 */
	@Override
	public final synchronized void setStatusAndDetail(int newStatus, int newDetail) {
		int oldStatus = getStatus();
		int oldDetail = getStatusDetail();
		int detail = 0;
		if (this.aborted) {
			if (newStatus != 1 && newStatus != 3) {
				switch (newStatus) {
					case 5:
					case 6:
					case 7:
					case 8:
						newStatus = 5;
						break;
					default:
						newStatus = 4;
						break;
				}
			} else {
				newStatus = 5;
			}
		} else {
			detail = newDetail;
		}

		super.setStatusAndDetail(newStatus, detail);

		JobListener localListener = this.listener;
		if ((localListener != null) && ((newStatus != oldStatus) || (detail != oldDetail)))
			localListener.onStatusChanged(newStatus);
	}

	@Override
	public final int printPage(JobListener jobListener) {
		// Returns -1 when another instance holds started or this job's status is not 1; otherwise
		// it starts a PrintingThread and returns 0.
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
			this.listener = jobListener;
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
