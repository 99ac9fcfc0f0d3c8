/*
 * Plain-HTTP GET helpers plus a connectivity check. executeGetContent sends the request through
 * executeGetResponse and accepts the reply only when checkIllegal sees status 200. It then reads
 * the body as UTF-8 text, while getInputstream hands the body over as a stream for callers that
 * read it themselves.
 */
package com.draritix.dmmapreaderforandroid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;

public class HttpUtils {
	private static MyLogger logger = MyLogger.getLogger("HttpUtils");

	/**
	 * True only when an active network exists and reports itself connected; with no active network
	 * at all the result is false.
	 */
	public static boolean isNetAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return 响应内容, 请求失败时返回 ""
	 */
	public static String executeGetContent(String url) {
		try {
			HttpResponse response = executeGetResponse(url);
			if (checkIllegal(response)) {
				return EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (IOException e) {
			logger.e(e);
		}
		return "";
	}

	/**
	 * Each call builds a new client whose BasicHttpClientConnectionManager holds a single
	 * connection and has only the http scheme registered.
	 */
	public static HttpResponse executeGetResponse(String url) throws IOException {
		// 只用 http: 框架自带的旧 org.apache.http.conn.ssl 类与 httpclient 的 SSL 部分不兼容
		return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build().execute(new HttpGet(url));
	}

	/**
	 * The status must be exactly 200, so other success codes such as 204 or 206 count as failures
	 * here.
	 */
	public static boolean checkIllegal(HttpResponse response) {
		return response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
	}

	public static InputStream getInputstream(HttpResponse response) throws IOException {
		return response.getEntity().getContent();
	}
}
