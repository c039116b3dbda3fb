package com.soldanor.ls_client;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Base class for HTTP connection handling.
 */
class HttpProvider {
	/*
	 * Local loggers.
	 */
	private static Logger streamLogger = Logger.getLogger("com.soldanor.ls_client.stream");
	private static Logger protLogger = Logger.getLogger("com.soldanor.ls_client.protocol");

	/**
	 * Server address.
	 */
	private String address;

	/**
	 * Current composed data for the (single/pending) request.
	 * For optimization reasons, data is provided in "URL encoded" format.
	 */
	private String request;

	/**
	 * Global flag to enable asynchronous IO.
	 */
	public static volatile boolean asyncEnablable = true;
	public static volatile boolean asyncEnabled = false;
	
	/**
	 * Method to implement the get of an attribute as a system property.
	 * If the property can't be read for lack of the necessary permissions,
	 * null is returned.
	 * @param propName attribute to read
	 * @return the property
	 */
	private static String getProp(String propName) {
		// Stays null when the property is missing or when a SecurityManager denies reading it, so
		// callers treat both cases the same way.
		String ret = null;
		try {
			ret = System.getProperty("soldanor.client." + propName);
		} catch (AccessControlException ace) {
			// the returned value is set to null
		}
		return ret;
	}

	/**
	 * Reads async property. Property soldanor.client.asyncIO is read. 
	 * True enables asynchronous socket/http handlers. A missing property disables them.
	 * In both cases the choice becomes definite; any different value disables them
	 * for now and keeps the choice open.
	 * Shared property for all created ServerManager instances.
	 * property should be updated before starting any session (new creation or connection)  
	 */
	public static synchronized void checkAsyncProp(){
		// Once asyncEnablable is false this block is skipped, so the first null or "true" reading
		// fixes asyncEnabled for the rest of the process.
		if (asyncEnablable) {
			String aIO = getProp("asyncIO");
			if (aIO == null) {
				asyncEnabled = false;
				asyncEnablable = false;
			} else if (aIO.equalsIgnoreCase("true")) {
				asyncEnabled = true;
				asyncEnablable = false;
			} else {
				asyncEnabled = false;
				// Any value other than "true" leaves the choice open, so a later call can still
				// read the property again and enable async IO.
				asyncEnablable = true; //choice is not definite
			}
		}
	}

	/**
	 * Creates a new HTTP provider.
	 */
	HttpProvider(String address) {
		this.address = address;
	}

	/**
	 * Add a line to a current post request.
	 *
	 * @param args the query line, in the form of a key/value table.
	 * @param maxPostLineLength the maximum number of characters written into the post.
	 *
	 * @return true if the line is accepted, false if max buffer size is reached.
	 */
	protected boolean addLine(HashMap<String,String> args, int maxPostLineLength) throws PushConnException {
		String line = hashToString(args);

		String newRequest;
		// The first line is stored as is. Each later line is joined to the previous ones with
		// CRLF.
		if (request == null) {
			newRequest = line;
		} else {
			newRequest = request + "\r\n" + line;
		}

		boolean accepted;
		// A limit of zero or less means no limit. A rejected line leaves request as it was, so the
		// caller can send what is queued and retry.
		if (maxPostLineLength <= 0 || newRequest.length() <= maxPostLineLength) {
			request= newRequest;
			accepted= true;
		} else {
			accepted= false;	
		}

		return accepted;
	}

	/**
	 * Performs the HTTP post of the queued data.
	 *
	 * @return the connection object.
	 */
	private HttpURLConnection sendPost() throws Throwable {
		// open the connection
		streamLogger.finer("Opening connection to " + address);
		URL url = new URL(address);
		HttpURLConnection http = (HttpURLConnection) url.openConnection();
		if (http == null) {
			streamLogger.finer("Failed connection to " + address);
			throw new IOException("Connection failed");
		}		
		// Hostname checks are turned off only when the isSSLTest property is exactly "true", and
		// only for HTTPS connections.
		if (http instanceof HttpsURLConnection) {
			// in https only
			// to be used only for test by appropriately configuring the "soldanor.client.isSSLTest" property
			// WARNING: hostname verification is disabled!
			String sslTest = getProp("isSSLTest");
			if (sslTest != null && sslTest.equals("true"))
				configureSSLTest((HttpsURLConnection) http);
		}

		// rest of the configuration
		http.setRequestMethod("POST");
		http.setUseCaches(false);
		http.setDoOutput(true);
		http.setDoInput(true);
		http.setAllowUserInteraction(false);
		// eventually config on connect and read timeout to be applied
		String defTimeout = getProp("defaultReadTimeout");
		if (defTimeout != null) {
			try {
				int millis = Integer.parseInt(defTimeout);
				http.setReadTimeout(millis);
			} catch (NumberFormatException nfe) {
				streamLogger.warning("Default read timeout property incorrect");
			}
		}
		String cTimeout = getProp("defaultConnectTimeout");
		if (cTimeout != null) {
			try {
				int millis = Integer.parseInt(cTimeout);
				http.setConnectTimeout(millis);
			} catch (NumberFormatException nfe) {
				streamLogger.warning("Default connect timeout property incorrect");
			}
		}

		// write data
		DataOutputStream out = new DataOutputStream(http.getOutputStream());
		// With no queued lines the POST is still sent, with an empty body.
		if (request != null) {
			if (streamLogger.isLoggable(Level.FINEST)) {
				streamLogger.finest("Posting data: " + request);
			}

			// write data
			out.writeBytes(request);
		}
		out.flush();
		out.close();

		return http;
	}

	private static volatile Method asyncConnfactoryMethod = null;	
	
	private AsyncConnection sendPostForAsync() throws Throwable {
		//Reflection to create the async connection. if class is not found we report the error. 	
		AsyncConnection newc;
		try {
			// The factory method is looked up once and cached. Concurrent first calls may each
			// look it up, which only repeats the same lookup.
			if (asyncConnfactoryMethod == null) {
				String className = this.getClass().getPackage().getName() + ".MyAsyncConnectionProxy";
				Class<?> asyncConnProxyClass = Class.forName(className);
				asyncConnfactoryMethod = asyncConnProxyClass.getDeclaredMethod("getInstance");
			}
			newc = (AsyncConnection) asyncConnfactoryMethod.invoke(null);
		} catch (Throwable e){
			throw new IOException("Asynchronous sockets handlers not included");
		}
		
		String sslTest = getProp("isSSLTest");
		// In SSL test mode a normal HttpURLConnection POST is made first and then wrapped, so TLS
		// is handled by the HTTP stack.
		if (sslTest != null && sslTest.equals("true")) {
			// The case is not supported, unless by wrapping an HTTP connection
			// to the HTTP server in the desired SSL connection.
			HttpURLConnection http = sendPost();
			newc.wrap(http);
		} else {
			// open the connection
			streamLogger.finer("Opening connection to " + address);
			URL url = new URL(address);
			// getPort returns -1 when the URL has no explicit port: the protocol's default port is
			// used then.
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			String host = url.getHost();
			InetSocketAddress saddr = new InetSocketAddress(host, port);
			newc.connect(saddr);
			try {
				// write data
				DataOutputStream out = new DataOutputStream(newc.getOutputStream());
				out.writeBytes("POST " + url.getPath() + " HTTP/1.0\r\n");
				// The length counts chars, and writeBytes writes one byte per char. This matches
				// because the body was URL-encoded and is ASCII.
				out.writeBytes("content-length: " + request.length() + "\r\n");
				out.writeBytes("\r\n");
				if (streamLogger.isLoggable(Level.FINEST)) {
					streamLogger.finest("Posting data: " + request);
				}

				// write data
				out.writeBytes(request);
				out.flush();
			} catch (IOException ioe) {
				try {
					newc.disconnect();
				} catch (IOException ioeo) {
					protLogger.log(Level.FINE, "Error while disconnecting upon connection issues", ioeo);
				}
				throw ioe;
			}
		}
		return newc;
	}

	/**
	 * Performs the HTTP post of a request.
	 *
	 * @return the stream of the answer.
	 */
	InputStream doPost(HashMap<String,String> args, boolean maxPerformancesRequired) throws PushConnException {		
		// A limit of 0 makes addLine accept the line whatever its size.
		addLine(args, 0);

		return connectAndGetAnswer(maxPerformancesRequired);

	}

	protected InputStream connectAndGetAnswer(boolean maxPerformancesRequired) throws PushConnException{
		InputStream result;
		// The property is read only when async mode is wanted and the choice is still open.
		if (maxPerformancesRequired && asyncEnablable) {
			checkAsyncProp();
		}
		if (!maxPerformancesRequired || !asyncEnabled) {		
			HttpURLConnection http;
			try {
				http = sendPost();
			} catch (IOException ioe) {
				throw new PushConnException(ioe);
			} catch (Throwable thr) {
				// for example a NoClassDefFoundError
				throw new PushConnException("Unexpected error while connecting", thr);
			}
			try {
				result = http.getInputStream();
			} catch (IOException ioe) {
				// The connection is released when the response stream can't be opened.
				http.disconnect();
				throw new PushConnException(ioe);
			} catch (Throwable thr) {
				throw new PushConnException("Unexpected error while connecting", thr);
			}
		} else {
			AsyncConnection http;
			try {
				http = sendPostForAsync();
			} catch (IOException ioe) {
				throw new PushConnException(ioe);
			} catch (Throwable thr) {
				// for example a NoClassDefFoundError
				throw new PushConnException("Unexpected error while connecting", thr);
			}
			try {
				result = http.getInputStream();
			} catch (IOException ioe) {
				try {
					http.disconnect();
				} catch (IOException ioeo) {
					protLogger.log(Level.FINE, "Error while disconnecting upon connection issues", ioeo);
				}
				throw new PushConnException(ioe);
			} catch (Throwable thr) {
				throw new PushConnException("Unexpected error while connecting", thr);
			}
		}
		return result;
	}

	private String hashToString(HashMap<String,String> args) throws PushConnException {
		StringBuffer line = new StringBuffer();
		Iterator<String> itr = args.keySet().iterator();
		while (itr.hasNext()) {
			String name = itr.next();
			String value = args.get(name);
			// A null value is sent as an empty value, so the key still appears as "key=".
			if (value == null) {
				value= "";
			}
			// URL encode part
			try {
				// Only values are encoded. Keys are appended as they are.
				value= URLEncoder.encode(value, "UTF-8");
			} catch (Throwable tx) { // for example IllegalArgumentException or UnsupportedEncodingException
				protLogger.log(Level.FINER, "Error sending command", tx);
				throw new PushConnException("Encoding error");
			}

			// Line composition
			if (line.length() != 0) {
				line.append("&");
			}
			line.append(name);
			line.append("=");
			line.append(value);
		}

		return line.toString();
	}

	/**
	 * Generic interface for asynchronous processing of lines from 
	 * a connection.
	 */
	static interface LineConsumer {

		/**
		 * Method to deliver a complete data phase.
		 */
		boolean consume();
	}

	/**
	 * Class to perform asynchronous line reading from a stream.
	 */
	static interface AsyncStream {

		/**
		 * Returns the line reader for the producer side.
		 */
		MyLineReader getLineReader();

		/**
		 * starts async I/O.
		 * @param consumer Listener for line events
		 */
		void startAsync(LineConsumer consumer);
	}
	
	interface AsyncConnection {
		/**
		 * asynchronous connection.
		 * @param saddr socket address
		 */
		void connect(InetSocketAddress saddr) throws IOException;

		/**
		 * closes.
		 */
		void disconnect() throws IOException;

		/**
		 * returns ouputstream.
		 * @return ouputstream
		 */
		OutputStream getOutputStream() throws IOException;

		/**
		 * returns inputstream.
		 * @return input stream
		 */
		InputStream getInputStream() throws IOException;
		
		/**
		 * wraps an http connection into an async connection
		 */
		void wrap(HttpURLConnection http);
	}

	/**
	 * Configure an HTTPS connection for ignoring hostname verification errors.
	 */
	private static void configureSSLTest(HttpsURLConnection sslConn) {
		HostnameVerifier hnv = new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return true;
			}
		};
		sslConn.setHostnameVerifier(hnv);
	}
}
