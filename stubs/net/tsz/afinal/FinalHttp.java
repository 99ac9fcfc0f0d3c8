/* Stand-in for the afinal library (not served by any registry here): HTTP requests off the main thread. */
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.http.AjaxCallBack;

/** Runs each request on a thread of its own and reports to the callback on the main thread. */
public class FinalHttp {

	private final Handler main = new Handler(Looper.getMainLooper());

	public void get(final String url, final AjaxCallBack<String> callBack) {
		start(callBack, new Request<String>() {
			@Override
			public String run(HttpURLConnection conn, long count) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				copy(conn.getInputStream(), body, count, callBack);
				return body.toString("UTF-8");
			}
		}, url);
	}

	public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
		start(callBack, new Request<File>() {
			@Override
			public File run(HttpURLConnection conn, long count) throws IOException {
				File file = new File(target);
				copy(conn.getInputStream(), new FileOutputStream(file), count, callBack);
				return file;
			}
		}, url);
	}

	private interface Request<T> {
		T run(HttpURLConnection conn, long count) throws IOException;
	}

	/**
	 * Starts a new thread for every request, where afinal runs requests on a shared thread pool.
	 */
	private <T> void start(final AjaxCallBack<T> callBack, final Request<T> request, final String url) {
		callBack.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					try {
						if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
							throw new IOException("HTTP " + conn.getResponseCode());
						}
						final T result = request.run(conn, conn.getContentLengthLong());
						main.post(new Runnable() {
							@Override
							public void run() {
								callBack.onSuccess(result);
							}
						});
					} finally {
						conn.disconnect();
					}
				} catch (final IOException e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(e, e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Posts onLoading after every buffer read, whatever the callback asks; afinal reports progress
	 * only once the callback has turned it on with progress(true, rate).
	 */
	private void copy(InputStream in, OutputStream out, final long count, final AjaxCallBack<?> callBack)
			throws IOException {
		try {
			byte[] buffer = new byte[8192];
			long current = 0;
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				current += n;
				final long done = current;
				main.post(new Runnable() {
					@Override
					public void run() {
						callBack.onLoading(count, done);
					}
				});
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
