/*
 * Stand-in for the push SDK's real-IP task (com.xiaomi.metoknlp.devicediscover.k): GETs the URL
 * with OkHttp and hands the address the service saw (JSON field "ip", null on failure) to n's
 * handler as message 3.
 */
package com.xiaomi.metoknlp.devicediscover;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class k extends AsyncTask<String, Void, String> {

	private final n controller;

	k(n controller) {
		this.controller = controller;
	}

	@Override
	protected String doInBackground(String... urls) {
		Request request = new Request.Builder().url(urls[0]).build();
		try (Response response = new OkHttpClient().newCall(request).execute()) {
			return response.isSuccessful() ? new JSONObject(response.body().string()).optString("ip", null) : null;
		} catch (IOException | JSONException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String ip) {
		controller.j_2.obtainMessage(3, ip).sendToTarget();
	}
}
