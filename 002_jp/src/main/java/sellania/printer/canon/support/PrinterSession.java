/*
 * Connects to a printer over one of two transports and fetches its capability or configuration
 * text through CLSS request commands. A caller constructs the session with a mode, calls open with
 * the printer's address, then calls requestCapability once for each request type it wants. Each
 * successful call stores the printer's reply in the matching public string field. Replies are read
 * until one whose operation and service match the request arrives or three seconds pass. Static
 * helpers parse the semicolon-separated "name:value" reply text, search byte buffers, format hex,
 * work out a broadcast address and copy annotated fields between objects by reflection.
 */
package sellania.printer.canon.support;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSMakeCommand;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSSResponseCommon;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.CLSS_Exception;
import jp.co.fenrovex.bsd.ad.sdk.core.clss.struct.CLSSResponseInfo;
import jp.co.fenrovex.bsd.ad.sdk.core.network.ChmpSocket;

import sellania.printer.canon.annotation.RuntimeFieldFlag;
import sellania.printer.canon.annotation.RuntimeFieldMarker;
import sellania.printer.canon.encoding.Charsets;
import sellania.printer.canon.transport.BjnpSocketClient;
import sellania.printer.canon.transport.PrinterChannel;

public class PrinterSession {
	/**
	 * Retry windows: six seconds to open the socket, three seconds to wait for a matching reply.
	 */
	private static final int TIMEOUT_6SEC = 6 * 1000;
	private static final int TIMEOUT_3SEC = 3 * 1000;

	// connection modes
	private static final int BJNP = 0;
	/**
	 * The constructor accepts only these two mode values; open creates a BJNP socket for any mode
	 * other than CHMP.
	 */
	private static final int CHMP = 2;

	// request types
	private static final int CAPABILITY = 1;
	/**
	 * Request types are single bits, but requestCapability takes exactly one per call, and
	 * checkResponse maps each reply back to one of these codes.
	 */
	private static final int EXTENDED_CAPABILITY = 2;
	private static final int EISCAP_CAPABILITY = 4;
	private static final int CONFIGURATION = 8;
	private static final int DEVICE_CONFIGURATION = 16;

	// result codes
	private static final int SUCCESS = 0;
	private static final int ERR_OPEN_SOCKET = -1;
	private static final int ERR_UNKNOWN = -2;
	private static final int ERR_COMMAND_WRITE = -2;
	private static final int ERR_TIMEOUT = -3;
	private static final int ERR_CAPABILITY_MISMATCH = -4;

	/**
	 * Fixed at construction; decides which socket class open creates.
	 */
	private int mode;
	/**
	 * requestCapability fills this and the next three fields with the raw reply text for the
	 * matching request type; each stays null until such a request succeeds.
	 */
	public String configuration;
	public String capability;
	public String extendedCapability;
	public String deviceConfiguration;
        /**
         * Set once a socket opens; later open calls return SUCCESS at once, and requestCapability
         * refuses to run while this is false.
         */
        public boolean opened;
        /**
         * Created by open for the chosen mode and used for every later write and read.
         */
        public PrinterChannel socket; 

	/**
	 * Walks the whole class chain of fromObj, so inherited annotated fields are copied too. Only
	 * fields carrying RuntimeFieldMarker or RuntimeFieldFlag are touched; every other field of
	 * toObj keeps its value.
	 */
	public static void copyFields(Object fromObj, Object toObj) {
		// Reflectively copy @RuntimeFieldMarker/@RuntimeFieldFlag annotated fields
		Class<?> fromClass = fromObj.getClass();
		java.util.ArrayList<Field> allFields = new java.util.ArrayList<Field>();
		while (fromClass != null) {
			Field[] declared = fromClass.getDeclaredFields();
			allFields.addAll(Arrays.asList(declared));
			fromClass = fromClass.getSuperclass();
		}
		for (Field f : allFields) {
			if (f.getAnnotation(RuntimeFieldMarker.class) != null || f.getAnnotation(RuntimeFieldFlag.class) != null) {
				try {
					f.setAccessible(true);
					// find corresponding field in toObj, searching superclasses as needed
					Field tf = null;
					Class<?> cur = toObj.getClass();
					while (cur != null) {
						try {
							// The first same-named field found, starting at toObj's own class,
							// becomes the target. If no class declares that name, tf stays null
							// and the source field is skipped.
							tf = cur.getDeclaredField(f.getName());
							if (tf != null) break;
						} catch (NoSuchFieldException ign) {
						}
						cur = cur.getSuperclass();
					}
					if (tf != null) {
						tf.setAccessible(true);
						// read the value, retrying while it is null or not accessible
						Object value = null;
						Class<?> valueHolderClass = fromObj.getClass();
						while (valueHolderClass != null) {
							try {
								value = f.get(fromObj);
								if (value != null) break;
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							}
							valueHolderClass = valueHolderClass.getSuperclass();
						}
						Class<?> fieldType = f.getType();
						if (value != null) {
							// Strings, primitives and their wrappers are assigned directly.
							if (fieldType.equals(boolean.class) || fieldType.equals(Boolean.class)
									|| fieldType.equals(float.class) || fieldType.equals(Float.class)
									|| fieldType.equals(int.class) || fieldType.equals(Integer.class)
									|| fieldType.equals(long.class) || fieldType.equals(Long.class)
									|| fieldType.equals(double.class) || fieldType.equals(Double.class)
									|| fieldType.equals(short.class) || fieldType.equals(Short.class)
									|| fieldType.equals(byte.class) || fieldType.equals(Byte.class)
									|| fieldType.equals(char.class) || fieldType.equals(Character.class)
									|| fieldType.equals(String.class)) {
								// Strings and boxed or primitive values are assigned as they are
								// rather than rebuilt.
								tf.set(toObj, value);
							} else {
								// handle arrays and nested complex objects
								if (fieldType.isArray()) {
									// Every array branch below builds a fresh array of the same
									// length, so the target never holds the source's array object.
									int len = java.lang.reflect.Array.getLength(value);
									if (len != -1) {
										Class<?> componentType = fieldType.getComponentType();
										// known component types are copied element by element
										if (componentType.equals(boolean.class)) {
											boolean[] typedArray = new boolean[len];
											for (int i = 0; i < len; i++) {
												typedArray[i] = (boolean)java.lang.reflect.Array.get(value, i);
											}
											tf.set(toObj, typedArray);
										} else if (componentType.equals(Boolean.class)) {
											Boolean[] typedArray = new Boolean[len];
											for (int i = 0; i < len; i++) {
												typedArray[i] = (Boolean)java.lang.reflect.Array.get(value, i);
											}
											tf.set(toObj, typedArray);
										} else if (componentType.equals(float.class)) {
											float[] typedArray = new float[len];
											for (int i = 0; i < len; i++) {
												typedArray[i] = (float)java.lang.reflect.Array.get(value, i);
											}
											tf.set(toObj, typedArray);
										} else if (componentType.equals(Float.class)) {
											Float[] typedArray = new Float[len];
											for (int i = 0; i < len; i++) {
												typedArray[i] = (Float)java.lang.reflect.Array.get(value, i);
											}
											tf.set(toObj, typedArray);
										} else if (componentType.equals(int.class)) {
											int[] typedArray = new int[len];
											for (int i = 0; i < len; i++) {
												typedArray[i] = (int)java.lang.reflect.Array.get(value, i);
											}
											tf.set(toObj, typedArray);
										} else if (componentType.equals(Integer.class)) {
											Integer[] typedArray = new Integer[len];
											for (int i = 0; i < len; i++) {
												typedArray[i] = (Integer)java.lang.reflect.Array.get(value, i);
											}
											tf.set(toObj, typedArray);
										} else if (componentType.equals(long.class)) {
											long[] typedArray = new long[len];
											for (int i = 0; i < len; i++) {
												typedArray[i] = (long)java.lang.reflect.Array.get(value, i);
											}
											tf.set(toObj, typedArray);
										} else if (componentType.equals(Long.class)) {
											Long[] typedArray = new Long[len];
											for (int i = 0; i < len; i++) {
												typedArray[i] = (Long)java.lang.reflect.Array.get(value, i);
											}
											tf.set(toObj, typedArray);
										} else if (componentType.equals(String.class)) {
											String[] typedArray = new String[len];
											for (int i = 0; i < len; i++) {
												typedArray[i] = (String)java.lang.reflect.Array.get(value, i);
											}
											tf.set(toObj, typedArray);
										} else if (componentType.isPrimitive()) {
											Object typedArray = java.lang.reflect.Array.newInstance(componentType, len);
											System.arraycopy(value, 0, typedArray, 0, len);
											tf.set(toObj, typedArray);
										} else {
											// Create a new array for the complex componentType
											// and copy each element recursively
											Object[] newArray = (Object[]) java.lang.reflect.Array.newInstance(componentType, len);
											for (int i = 0; i < java.lang.reflect.Array.getLength(newArray); i++) {
												// Each element becomes a new instance built through
												// its no-argument constructor and filled by a
												// recursive copy of its own annotated fields; null
												// source elements stay null in the new array.
												Object newElem = createInstance(componentType);
												Object oldElem = java.lang.reflect.Array.get(value, i);
												if (oldElem == null) {
													continue;
												}
												copyFields(oldElem, newElem);
												java.lang.reflect.Array.set(newArray, i, newElem);
											}
											tf.set(toObj, newArray);
										}
									}
								} else {
									// A non-array complex value is deep-copied the same way, so
									// the target gets its own instance rather than the source's
									// reference.
									Object newVal = createInstance(fieldType);
									copyFields(value, newVal);
									tf.set(toObj, newVal);
								}
							}
						} else {
							// A null source value is written as null to the target.
							tf.set(toObj, value);
						}
					}
				} catch (IllegalAccessException | IllegalArgumentException e) {
					// Access and type errors are logged for each field and the loop moves on, so
					// one bad field does not stop the rest; an IllegalStateException from
					// createInstance is not caught and ends the whole copy.
					Logger.error(e.toString());
				}
			}
		}
	}

	// Helper to create instance of a class with a no-argument constructor
	private static Object createInstance(Class<?> c) {
		Object newElem = null;
		Constructor<?> cons = null;
		// Picks the first declared constructor with no parameters, private ones included because
		// setAccessible is called. A class without one gets an IllegalStateException, and a
		// constructor that throws leaves the result null after logging.
		for (Constructor<?> ctor : c.getDeclaredConstructors()) {
			if (ctor.getParameterTypes().length == 0) {
				cons = ctor;
				break;
			}
		}
		if (cons == null) {
			throw new IllegalStateException("no argument constructor is required " + c.toString());
		}
		cons.setAccessible(true);
		try {
			newElem = cons.newInstance();
		} catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			Logger.error(e.toString());
		}
		return newElem;
	}

	/**
	 * Any mode other than BJNP (0) or CHMP (2) is rejected with IllegalArgumentException.
	 */
	public PrinterSession(int mode) {
		if (mode != CHMP && mode != BJNP) {
			throw new IllegalArgumentException();
		}
		this.mode = mode;
	}

	/**
	 * Once a call has succeeded, later calls do nothing and return SUCCESS, even when given a
	 * different address.
	 */
	public int open(String ip) {
		if (opened) {
			return SUCCESS;
		}

		if (mode == CHMP) {
			socket = new ChmpSocket(0);
		} else {
			socket = new BjnpSocketClient();
		}

		// Retries every 200 ms for up to six seconds; if each attempt fails at once that is about
		// 30 tries. Returns SUCCESS or ERR_OPEN_SOCKET, and the socket field keeps the created
		// object either way.
		Timeout timeout = new Timeout(TIMEOUT_6SEC);
		while (!timeout.isExpired()) {
			if (socket.open(ip) == SUCCESS) {
				opened = true;
				return SUCCESS;
			}
			Logger.verbose("opening socket......");
			sleep(200);
		}
		Logger.error("time is over...... could not open socket.");
		return ERR_OPEN_SOCKET;
	}

	/**
	 * Sends one request and waits for its reply. open must have succeeded first, or this throws
	 * IllegalStateException; type must be exactly one of the request constants, or it throws
	 * IllegalArgumentException before anything is written.
	 */
	public int requestCapability(int type) {
		if (opened == false || socket == null) {
			throw new IllegalStateException("should open socket!");
		}

		StringBuffer cmd = new StringBuffer();
		int result = SUCCESS;
		// The do-while(false) is a breakable block: a CLSS_Exception while building the command
		// breaks out with ERR_UNKNOWN before anything is written.
		do {
			StringBuffer buffer = cmd;
			String capabilityCommand = null;
			try {
				CLSSMakeCommand command = new CLSSMakeCommand();
				String commandText = null;
				// The argument to getGetCapability is 0, 1 or 10 for CAPABILITY,
				// EXTENDED_CAPABILITY or EISCAP_CAPABILITY, and getGetConfigration takes 0 or 1
				// the same way; these match the service types checkResponse maps back.
				if (type == CAPABILITY) {
					commandText = command.getGetCapability(0);
				} else if (type == EXTENDED_CAPABILITY) {
					commandText = command.getGetCapability(1);
				} else if (type == EISCAP_CAPABILITY) {
					commandText = command.getGetCapability(10);
					Logger.debug("eis getCommand : " + String.valueOf(commandText));
				} else if (type == CONFIGURATION) {
					commandText = command.getGetConfigration(0);
				} else if (type == DEVICE_CONFIGURATION) {
					commandText = command.getGetConfigration(1);
				} else {
					throw new IllegalArgumentException("invalid target bit was specified.");
				}
				// A null command becomes empty, which writeCommandEx treats as nothing to send;
				// the read loop still runs and waits for a reply.
				if (commandText == null) {
					commandText = "";
				}
				capabilityCommand = commandText;
			} catch (CLSS_Exception e) {
				Logger.error("failed to create command: " + e.toString());
				result = ERR_UNKNOWN;
				break;
			}
			buffer.append(capabilityCommand);
		} while (false);

		if (result != SUCCESS) {
			return result;
		}

		result = writeCommandEx(cmd.toString());
		if (result != SUCCESS) {
			return result;
		}

		// read capability
		result = ERR_TIMEOUT;
		StringBuffer responses = new StringBuffer();
		Timeout timeout = new Timeout(TIMEOUT_3SEC);

		while (true) {
			if (timeout.isExpired()) {
				Logger.error("time is over...");
				break;
			}
			// A null read is logged and retried at once, with no pause, until the three-second
			// window ends.
			byte[] buffer = socket.read();

			if (buffer != null) {
				try {
					String tempResponse = new String(buffer, 0, buffer.length, "UTF-8");
					result = checkResponse(tempResponse, type);
					// Replies that do not match the request are discarded and reading goes on, so
					// other traffic on the socket does not end the wait.
					if (result != SUCCESS) {
						continue;
					}
					// Only the first matching reply is kept.
					responses.append(tempResponse);
					result = SUCCESS;
					break;
				} catch (UnsupportedEncodingException e) {
					Logger.error("failed to parse..." + e.toString());
					continue;
				}
			} else {
				Logger.warn("read response was null......");
			}
		}

		if (result != SUCCESS) {
			return result;
		}

		// Each success overwrites the field for its type, replacing any earlier reply.
		switch (type) {
			case PrinterSession.CAPABILITY :
				capability = responses.toString();
				break;
			case PrinterSession.EXTENDED_CAPABILITY :
				extendedCapability = responses.toString();
				break;
			case PrinterSession.DEVICE_CONFIGURATION :
				deviceConfiguration = responses.toString();
				break;
			case PrinterSession.CONFIGURATION :
				configuration = responses.toString();
				break;
			case PrinterSession.EISCAP_CAPABILITY :
				// the EIS capability response is not stored
				break;
			default :
				throw new IllegalArgumentException("unsupported type of capability!");
		}
		return result;
	}

	/**
	 * Returns SUCCESS for an empty command without writing anything. For any other command it
	 * returns SUCCESS when the socket reports the whole UTF-8 byte count written, and
	 * ERR_COMMAND_WRITE when it reports fewer.
	 */
	private int writeCommandEx(final String command) {
		int result = ERR_COMMAND_WRITE;
		do {
			if ("".equals(command)) {
				Logger.verbose("no need to send command");
				result = SUCCESS;
				break;
			}
			byte[] buff = toBytes(command);
			if (socket.write(buff, 0, buff.length) < buff.length) {
				Logger.error("failed to write the entire command......");
				break;
			}
			result = SUCCESS;
		} while (false);
		return result;
	}


	/**
	 * Searches buff for the first tagLen bytes of pattern and returns buff from where the match
	 * starts. Example: pattern {1,2}, buff {0,1,2,3}, tagLen 2 gives offset 1 and returns the copy
	 * {1,2,3}, while a match at offset 0 returns buff itself rather than a copy. A null buff, or a
	 * pattern or buff shorter than tagLen, gives null.
	 */
	public static byte[] findPattern(byte[] pattern, byte[] buff, int tagLen) {
		do {
			if (buff == null) {
				break;
			}
			if (pattern.length < tagLen || buff.length < tagLen) {
				break;
			}
			int matching = 0;
			int offset = 0;
			for (int i = 0; i < buff.length; i++) {
				if (buff[i] - pattern[matching] == 0) {
					if (matching == 0) {
						offset = i;
					}
					if (++matching == tagLen) {
						break;
					}
				} else if (matching != 0) {
					matching = 0;
					// i goes back to the start of the failed partial match, so the loop's
					// increment resumes one byte later and overlapping starts are not missed.
					// Example: pattern {1,1,2}, buff {1,1,1,2}, tagLen 3 fails at index 2,
					// restarts at index 1 and returns {1,1,2}.
					i = offset;
				}
			}
			// With no byte matched, the result is null.
			if (matching == 0) {
				break;
			}
			return (offset != 0) ? Arrays.copyOfRange(buff, offset, buff.length) : buff;
		} while (false);

		return null;
	}


	public static String toHexByte(byte target) {
		// Masking with 0xff turns a negative byte into its unsigned value, and a single digit is
		// zero-padded: -1 gives "FF" and 10 gives "0A".
		String hex = Integer.toHexString(target & 0xff);
		int digit = 2;
		hex = hex.toUpperCase(Locale.getDefault());
		if (hex.length() < digit) {
			hex = "0" + hex;
		}
		return hex;
	}

	public static void sleep(int cnt) {
		try {
			// Restores the interrupt flag instead of throwing, so the caller returns early from
			// the sleep and can still see the interrupt.
			Thread.sleep(cnt);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Reads a value from text shaped like "a:1;b:2,3": name "b" returns "2,3". The colon is
	 * appended before matching, so name "b" does not match an entry "bb:5". The first matching
	 * entry wins, and a null capability or an absent name gives null.
	 */
	public static String findParameterValue(String capability, String name) {
		if (capability == null) {
			return null;
		}
		String[] splittedCapability = capability.split(";");
		name = name.concat(":");

		for (int i = 0; i < splittedCapability.length; i++) {
			if (splittedCapability[i].startsWith(name)) {
				return splittedCapability[i].substring(name.length());
			}
		}
		return null;
	}


	/**
	 * Treats the found value as a comma list and checks for an exact element: with the text above,
	 * value "3" is contained and "2,3" is not. An absent name gives false.
	 */
	public static boolean containsValue(String capability, String name, String value) {
		String foundValue = findParameterValue(capability, name);
		if (foundValue == null) {
			return false;
		}
		String[] items = foundValue.split(",");
		boolean contained = false;
		for (int i = 0; i < items.length; i++) {
			if ((contained = items[i].equals(value))) {
				break;
			}
		}
		return contained;
	}

	/**
	 * Encodes as UTF-8; null gives null.
	 */
	public static byte[] toBytes(String s) {
		if (s != null) {
			return s.getBytes(Charsets.UTF8);
		}
		return null;
	}

	public static String getBroadcastAddress(Context context) {
		// a setting points the search at a printer of this machine
		String searchAddress = System.getProperty("printer.search.address");
		if (searchAddress != null) {
			return searchAddress;
		}
		Context cont = context.getApplicationContext();
		if (cont == null) {
			throw new IllegalArgumentException();
		}
		WifiManager mgr = (WifiManager) cont.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = mgr.getConnectionInfo();

		String ipStr = null;
		if (wifiInfo != null) {
			int ip = wifiInfo.getIpAddress();
			if (ip != 0) {
				ipStr = String.format(
				    Locale.ENGLISH,
				    "%d.%d.%d.%d",
				    (ip & 0xff),
				    (ip >> 8 & 0xff),
				    (ip >> 16 & 0xff),
				    (ip >>> 24)
				);
			}
		}

		if (ipStr == null) {
			return "255.255.255.255";
		}

		// Socket and lookup errors are swallowed so the wider interface scan below still runs.
		try {
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(
				InetAddress.getByName(ipStr)
			);
			if (networkInterface != null) {
				List<InterfaceAddress> address = networkInterface.getInterfaceAddresses();
				for (InterfaceAddress item : address) {
					if (item.getAddress().getHostAddress().equals(ipStr)) {
						InetAddress broadcast = item.getBroadcast();
						String broadcastAddress = (broadcast != null) ? broadcast.getHostAddress() : null;
						return (broadcastAddress == null) ? "255.255.255.255" : broadcastAddress;
					}
				}
			}
		} catch (SocketException e) {
		} catch (UnknownHostException e) {
		}

		try {
			Enumeration<NetworkInterface> networkInterfaceList = NetworkInterface.getNetworkInterfaces();
			if (networkInterfaceList != null) {
				// Null interfaces, entries and addresses are skipped one by one; the first address
				// equal to the Wi-Fi IP decides the result.
				for (; networkInterfaceList.hasMoreElements(); ) {
					NetworkInterface networkInterface = networkInterfaceList.nextElement();
					if (networkInterface == null) {
						continue;
					}
					for (InterfaceAddress item : networkInterface.getInterfaceAddresses()) {
						if (item == null) {
							continue;
						}
						InetAddress inetAddress = item.getAddress();
						String compareAddress = (inetAddress != null) ? inetAddress.getHostAddress() : null;
						if (compareAddress != null && compareAddress.equals(ipStr)) {
							InetAddress broadcast = item.getBroadcast();
							return (broadcast != null) ? broadcast.getHostAddress() : "255.255.255.255";
						}
					}
				}
			}
		} catch (SocketException e) {
		}

		return "255.255.255.255";
	}


        /**
         * Parses the reply's operation and service fields and maps them to a request type.
         * Operation 1 or 2 with service 0, 1 or 10 gives CAPABILITY, EXTENDED_CAPABILITY or
         * EISCAP_CAPABILITY; operation 3 or 4 with service 0 or 1 gives CONFIGURATION or
         * DEVICE_CONFIGURATION. Returns SUCCESS when that type equals requestType,
         * ERR_CAPABILITY_MISMATCH when it differs, and ERR_UNKNOWN for an unmapped pair or a parse
         * error.
         */
        private static int checkResponse(String response, int requestType) {
            try {
                CLSSResponseInfo common = new CLSSResponseCommon(response);
                final int processingOperation = common.operationID;
                final int processingServiceType = common.serviceType;
                int code = 0;

                // operations 1/2 answer capability requests, 3/4 configuration requests
                if (processingOperation == 1 ||
                    processingOperation == 2) {
                    if (processingServiceType == 0) {
                        code = PrinterSession.CAPABILITY;
                    } else if (processingServiceType == 1) {
                        code = PrinterSession.EXTENDED_CAPABILITY;
                    } else if (processingServiceType == 10) {
                        code = PrinterSession.EISCAP_CAPABILITY;
                    }
                } else if (processingOperation == 3 ||
                           processingOperation == 4) {
                    if (processingServiceType == 0) {
                        code = PrinterSession.CONFIGURATION;
                    } else if (processingServiceType == 1) {
                        code = PrinterSession.DEVICE_CONFIGURATION;
                    }
                }

                // No request constant is 0, so 0 marks a pair that mapped to nothing.
                if (code == 0) {
                    Logger.verbose("[other response] operation: " + processingOperation + ", service: " + processingServiceType);
                    return ERR_UNKNOWN;
                } else if (requestType == code) {
                    return SUCCESS;
                } else {
                    Logger.error("mismatch request and response...");
                    return ERR_CAPABILITY_MISMATCH;
                }
            } catch (CLSS_Exception innerErr) {
                Logger.error(innerErr.toString());
                return ERR_UNKNOWN;
            }
        }

}
