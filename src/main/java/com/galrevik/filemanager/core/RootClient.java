/*
 * Sends requests to the root server over a local Unix domain socket, using one connection per
 * request. request finds the socket path from the serial given at construction, then tries a
 * java.nio SocketChannel; where the runtime lacks Unix domain channels, it uses an
 * android.net.LocalSocket instead. Both paths meet in exchange, which writes one JSON line and
 * reads one answer line. Callers build the line with genRequestJson and the codes declared here,
 * and parse the answer themselves.
 */
package com.galrevik.filemanager.core;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.galrevik.filemanager.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Talks to the root server that TRootServerStartup starts through su.
 *
 * The server listens on a local (Unix domain) socket, the file that
 * TRootServerStartup.getRootServerDomainPath names for the serial the server was started with.
 * Each request takes one connection: the client writes one line of JSON made by genRequestJson,
 * {"code": request code, "content": text}, and the server answers with one line of JSON,
 * {"result": 0 or an errno value, "message": text on failure, "content": the answer}.
 *
 * Request codes and their content (a path, or a JSON object as text):
 * 1 list a folder (path; answer: an array of {name, mode, uid, gid, size, mtime}),
 * 2 stat (path; answer: {mode, uid, gid, size, mtime}),
 * 3 copy a file out into a file the app made ({src, dst}),
 * 4 copy a file the app wrote over a file ({src, dst}),
 * 5 delete a file or an empty folder (path),
 * 6 change owner, group and mode ({path, uid, gid, mode}; -1 keeps a part),
 * 7 create a folder and its parents (path),
 * 8 stop the server (empty),
 * 9 rename ({src, dst}).
 */
public class RootClient {
	private static final String TAG = "RootClient";

	public static final long REQUEST_LIST = 1L;
	public static final long REQUEST_STAT = 2L;
	public static final long REQUEST_COPY_OUT = 3L;
	public static final long REQUEST_COPY_IN = 4L;
	public static final long REQUEST_DELETE = 5L;
	public static final long REQUEST_CHANGE_MODE = 6L;
	public static final long REQUEST_MKDIRS = 7L;
	public static final long REQUEST_RENAME = 9L;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * The longest path used as a Unix domain socket address as it is: sun_path holds 108 bytes
	 * with the final zero, and some runtimes refuse paths near that.
	 */
	private static final int MAX_ADDRESS_LENGTH = 100;

	private final Context mContext;
	/**
	 * Passed with the context to TRootServerStartup on every request, so the socket path is looked
	 * up again each time.
	 */
	private final int mPort;

	/**
	 * @param port the serial the server was started with (SpConfig.getRootPort)
	 */
	public RootClient(Context context, int port) {
		mContext = context;
		mPort = port;
	}

	/**
	 * The request line for code with content, which is a path or a JSON object as text.
	 */
	public static String genRequestJson(long code, String content) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("code", code);
		// A null content is sent as an empty string. JSONObject.toString escapes line breaks
		// inside the content, so the request always stays on one line, which exchange relies on.
		json.put("content", content == null ? "" : content);
		return json.toString();
	}

	/**
	 * Sends one request and waits for the answer. Blocks, so call it off the main thread.
	 *
	 * @return the server's answer line, or null when the server cannot be reached or the
	 *         connection breaks
	 */
	public String request(String strRequest) {
		String path = TRootServerStartup.getRootServerDomainPath(mContext, mPort);
		try {
			return requestOverChannel(path, strRequest);
		} catch (LinkageError e) {
			// This runtime's java.nio has no Unix domain channels (Android's has none), so the
			// socket is reached through android.net.LocalSocket.
			return requestOverLocalSocket(path, strRequest);
		} catch (IOException e) {
			// Only failures of the channel path land here; the LocalSocket path logs its own
			// failures and returns null itself.
			Log.w(TAG, "root server at " + path + " not reached: " + e);
			return null;
		}
	}

	private static String requestOverChannel(String path, String strRequest) throws IOException {
		SocketChannel channel = connect(path);
		try {
			return exchange(Channels.newInputStream(channel), Channels.newOutputStream(channel),
					strRequest);
		} finally {
			// The channel is closed after the answer or on failure, so no connection outlives its
			// one request.
			FileUtils.closeQuietly(channel);
		}
	}

	/**
	 * A socket address holds about 100 bytes. A longer path is reached through a short symbolic
	 * link to it in the temporary folder, made for this connection only: connecting follows links.
	 */
	private static SocketChannel connect(String path) throws IOException {
		// The length is counted in UTF-8 bytes, not characters, because a path with non-ASCII
		// names takes more bytes than it has characters.
		if (path.getBytes(UTF8).length <= MAX_ADDRESS_LENGTH) {
			return SocketChannel.open(UnixDomainSocketAddress.of(path));
		}
		// The name combines the current nanoTime with the thread id, so two threads connecting at
		// the same moment do not reuse one link name.
		Path link = Paths.get(System.getProperty("java.io.tmpdir"), "root_server_"
				+ Long.toHexString(System.nanoTime()) + "_" + Thread.currentThread().getId());
		Files.createSymbolicLink(link, Paths.get(path));
		try {
			return SocketChannel.open(UnixDomainSocketAddress.of(link));
		} finally {
			// The link is removed whether or not the connect succeeded; an open connection no
			// longer needs the path it was made through.
			Files.deleteIfExists(link);
		}
	}

	private static String requestOverLocalSocket(String path, String strRequest) {
		LocalSocket socket = new LocalSocket();
		try {
			// The FILESYSTEM namespace makes the address a file path rather than an abstract
			// socket name.
			socket.connect(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
			return exchange(socket.getInputStream(), socket.getOutputStream(), strRequest);
		} catch (IOException e) {
			Log.w(TAG, "root server at " + path + " not reached: " + e);
			return null;
		} finally {
			FileUtils.closeQuietly(socket);
		}
	}

	private static String exchange(InputStream in, OutputStream out, String strRequest)
			throws IOException {
		// The newline ends the request line, and flush makes sure the bytes leave before this
		// thread blocks waiting to read.
		out.write((strRequest + "\n").getBytes(UTF8));
		out.flush();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF8));
		// Only the first answer line is read; the caller then closes the connection, so every
		// request uses a fresh one.
		String line = reader.readLine();
		if (line == null) {
			throw new IOException("root server closed the connection without an answer");
		}
		return line;
	}
}
