package com.cyvotor.igo.javaclient.utils;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.functors.IFunctorCollection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The "android.http.get" functor: fetches a URL off the calling thread and sends the body to the
 * engine.
 */
public class AntHttpUtility implements IFunctorCollection {

	private static final String logname = "AntHttpUtility";

	private static final int TIMEOUT_MS = 10000;
	private static final String ERROR = "ERROR";
	/**
	 * A string argument travels to the engine as writeUTF, which takes at most this many bytes.
	 */
	private static final int MAX_UTF_LENGTH = 65535;

	public AntHttpUtility() {
	}

	public void registerFunctors() {
		AndroidGo.getInstance().registerFunctor("android.http.get", this, "get");
	}

	/**
	 * Java part of the "android.http.get" functor. Returns at once; the body (or "ERROR") is sent
	 * later to the engine function named by callback.
	 */
	public void get(final String url, final String callback) {
		Application.D3(logname, "get: " + url + ", callback: " + callback);
		if (callback == null || callback.length() == 0) {
			Application.D2(logname, "get: no callback given, nothing fetched");
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				String result = fetch(url);
				Application.D4(logname, "get: " + url + " -> " + result.length() + " chars");
				AndroidGo.getInstance().callIgo(callback, null, new CString(result));
			}
		}, "android.http.get").start();
	}

	/**
	 * @return the body of a 2xx answer, or ERROR.
	 */
	private static String fetch(String url) {
		if (url == null || url.length() == 0) {
			Application.D2(logname, "fetch: empty url");
			return ERROR;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setUseCaches(false);
			int status = connection.getResponseCode();
			Application.D5(logname, "fetch: " + url + " status " + status);
			if (status < 200 || status > 299) {
				Application.D2(logname, "fetch: " + url + " answered " + status);
				return ERROR;
			}
			String body;
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, n);
				}
				body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
			}
			finally {
				in.close();
			}
			if (utfLength(body) > MAX_UTF_LENGTH) {
				Application.D2(logname, "fetch: " + url + " body too long to send (" + body.length() + " chars)");
				return ERROR;
			}
			return body;
		} catch (IOException e) {
			Application.D1(logname, "fetch: " + url + " failed", e);
			return ERROR;
		} catch (RuntimeException e) {
			// e.g. a URL that is not http(s), or a malformed one the connection rejects
			Application.D1(logname, "fetch: " + url + " failed", e);
			return ERROR;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The number of bytes DataOutputStream.writeUTF would write for s (without the length).
	 */
	private static int utfLength(String s) {
		int length = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 0x0001 && c <= 0x007F) {
				length += 1;
			} else if (c <= 0x07FF) {
				length += 2;
			} else {
				length += 3;
			}
		}
		return length;
	}
}
