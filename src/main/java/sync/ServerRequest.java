/*
 * Performs HTTP GET requests and returns the body as text or as bytes. open connects, asks for
 * gzip and turns any status other than 200 into an HttpError. getText and getBytes then read the
 * stream and disconnect in a finally block, so the connection is released even when reading fails.
 */
package sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.calendar.MatchUtils;

/** Requests to the club's data server; call off the main thread. */
public class ServerRequest {
	/** An answer other than 200, with its HTTP code. */
	public static class HttpError extends IOException {
		public final int code;

		public HttpError(int code) {
			super("HTTP " + code);
			this.code = code;
		}
	}

	private static HttpURLConnection open(String address) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		// Five seconds to connect and ten to wait for data; either timeout reaches the caller as
		// an IOException.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		connection.setRequestProperty("Accept-Encoding", "gzip");
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new HttpError(connection.getResponseCode());
		}
		return connection;
	}

	public static String getText(String address) throws IOException {
		HttpURLConnection connection = open(address);
		try {
			// The server may ignore the gzip request, so the body is unzipped only when the
			// response says it is gzip; otherwise it is decoded as UTF-8.
			if ("gzip".equals(connection.getContentEncoding()))
				return MatchUtils.readGzipString(connection.getInputStream());
			return new String(readAll(connection.getInputStream()), "UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	public static byte[] getBytes(String address) throws IOException {
		HttpURLConnection connection = open(address);
		try {
			return readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int length; (length = in.read(buffer)) > 0; )
			out.write(buffer, 0, length);
		in.close();
		return out.toByteArray();
	}
}
