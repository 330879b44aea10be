/*
 * Runs one power-off or reset command for a device on its own thread and reports Succeeded or
 * Failed to the optional callback. Power-off, and resets on a non-zero protocol, go through a
 * PrinterStatusClient built from the device's address and protocol. A protocol 0 reset instead
 * opens a BjnpSocketClient and sends a 16-byte UDP datagram. Any other command does nothing and
 * calls no callback.
 */
package jp.co.fenrovex.android.print.ij.sdk;

import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;

import sellania.printer.canon.capability.PrinterCapabilities;
import sellania.printer.canon.capability.PrinterStatusClient;
import sellania.printer.canon.support.Timeout;
import sellania.printer.canon.transport.BjnpSocketClient;
import sellania.printer.canon.transport.PrinterChannel;

class CanonPrintDevice$ControlCommandThread extends Thread {
	public final CanonPrintDevice device;
	public final CanonPrintDeviceBase$ControlCommand command;
	public final CanonControlCallback callback;

	public CanonPrintDevice$ControlCommandThread(CanonPrintDevice device, CanonPrintDeviceBase$ControlCommand command, CanonControlCallback callback) {
		this.device = device;
		this.command = command;
		this.callback = callback;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() {
		// Execute a control command.
		if (command == CanonPrintDeviceBase$ControlCommand.PowerOff) {
			// Power Off.
			PrinterCapabilities deviceInfo = device.deviceInfo;
			// Looper.myLooper() is null on a thread started through start(), so this check throws
			// only if run() is invoked directly on the main thread.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				throw new IllegalStateException("This method must not be called on the main thread");
			}
			// A return of 0 counts as Succeeded, and any other value as Failed.
			int res = new PrinterStatusClient(deviceInfo.ipAddress, deviceInfo.protocol).powerOff();
			if (callback != null) {
    			if (res == 0) {
    				callback.onProcessedControlCommand(command, CanonPrintDeviceBase$ControlResult.Succeeded);
    			} else {
    				callback.onProcessedControlCommand(command, CanonPrintDeviceBase$ControlResult.Failed);
    			}
			}
		} else if (command == CanonPrintDeviceBase$ControlCommand.Reset) {
			// Reset.
			int resume = -1;
			// resume starts at -1, so the reset reports Failed unless one of the paths below
			// stores 0 in it.
			if (device.deviceInfo.protocol == 0) {
				PrinterCapabilities deviceInfo = device.deviceInfo;
				// Protocol 0: the reset packet is sent over UDP.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					throw new IllegalStateException("This method must not be called on the main thread");
				}
				String ipAddress = deviceInfo.ipAddress;
				int protocol = deviceInfo.protocol;
				if (ipAddress == null) {
					throw new IllegalArgumentException("ipAddress cannot be null");
				} else if (protocol != 2
					&& protocol != 0) {
					throw new IllegalArgumentException("invalid protocol");
				}
				PrinterChannel socket;
				switch (protocol) {
				case 0: {
					socket = new BjnpSocketClient();
					break;
				}
				case 2: {
					socket = new ChmpSocket(0);
					break;
				}
				default:
					throw new IllegalStateException();
				}
				if (socket instanceof BjnpSocketClient) {
					Timeout timeout = new Timeout(2000);
					int ret;
					// Retries open while it returns -1, until the Timeout's start time plus
					// timeoutMillis has passed. The result of open does not decide success; only
					// the send below does.
					do {
						ret = socket.open(ipAddress);
					} while (ret == -1
						&& !(timeout.startTime + timeout.timeoutMillis < System.currentTimeMillis()));
					// Only the first 16 bytes of the 64-byte buffer are filled from the template
					// and sent.
					byte[] packet = new byte[64];
					System.arraycopy(BjnpSocketClient.pingPacketTemplate, 0,
							packet, 0, 16);
					DatagramSocket datagramSocket = null;
					boolean success;
					try {
						datagramSocket = new DatagramSocket();
						datagramSocket.setSoTimeout(500);
						int port = 8611;
						datagramSocket.send(
								new DatagramPacket(packet, 16,
										InetAddress.getByName(ipAddress), port));
						success = true;
					} catch(IOException e) {
						success = false;
					} finally {
						if (datagramSocket != null) {
							datagramSocket.close();
						}
						try {
							socket.close();
						} catch (Exception e) {
							// Ignore errors while closing the channel.
						}
					}
					// success is set as soon as send returns, without waiting for a reply. An
					// IOException, including a failed host lookup in getByName, leaves resume at
					// -1.
					if (success) {
						resume = 0;
					}
				}
			} else {
				// handler stays null until print() has run, and currentJob is null outside
				// MSG_PRINT..cleanUpPrint. When a job is running, it is cancelled before the
				// resume request.
				if (device.handler != null) {
					CanonPrintJob job = device.handler.currentJob;
					if (job != null) {
						job.cancel();
					}
				}
				PrinterCapabilities deviceInfo = device.deviceInfo;
				if (Looper.myLooper() == Looper.getMainLooper()) {
					throw new IllegalStateException("This method must not be called on the main thread");
				}
				resume = new PrinterStatusClient(deviceInfo.ipAddress, deviceInfo.protocol).resume();
			}

			if (callback != null) {
    			if (resume == 0) {
    				callback.onProcessedControlCommand(command, CanonPrintDeviceBase$ControlResult.Succeeded);
    			} else {
    				callback.onProcessedControlCommand(command, CanonPrintDeviceBase$ControlResult.Failed);
    			}
			}
		}
	}
}
