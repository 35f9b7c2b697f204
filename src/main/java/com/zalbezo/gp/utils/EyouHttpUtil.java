/*
 * All requests share one OkHttpClient. The response body is read on OkHttp's thread and the result
 * is reposted to the main looper. The id passed to the callback is always 0.
 */
package com.zalbezo.gp.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asynchronous form POSTs; the callback runs on the main thread. A failed call or a non-2xx answer
 * is onError.
 */
public class EyouHttpUtil {
	private static final OkHttpClient client = new OkHttpClient();

	public static void post(String url, Map<String, String> params, final EyouCallBack callBack) {
		FormBody.Builder form = new FormBody.Builder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// A null value is sent as an empty string instead of being passed to FormBody.
			form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
		}
		final Handler main = new Handler(Looper.getMainLooper());
		final Call call = client.newCall(new Request.Builder().url(url).post(form.build()).build());
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call c, final IOException e) {
				main.post(new Runnable() {
					public void run() {
						callBack.onError(call, e, 0);
					}
				});
			}

			@Override
			public void onResponse(Call c, Response response) {
				String body;
				final int code = response.code();
				try {
					// The response is closed before the repost in every case. A failure while
					// reading the body is routed through onFailure, so it becomes onError.
					body = response.body().string();
				} catch (IOException e) {
					onFailure(c, e);
					return;
				} finally {
					response.close();
				}
				final String text = body;
				main.post(new Runnable() {
					public void run() {
						if (code >= 200 && code < 300) {
							callBack.onResponse(text, 0);
						} else {
							// A non-2xx answer discards its body and reports only the status, for
							// example "HTTP 500".
							callBack.onError(call, new IOException("HTTP " + code), 0);
						}
					}
				});
			}
		});
	}
}
