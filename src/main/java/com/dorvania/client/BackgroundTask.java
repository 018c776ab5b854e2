/*
 * Runs one of three background jobs chosen by kind, using six loosely typed fields whose meaning
 * depends on which constructor was used. Kinds 0 and 1 POST JSON over HttpURLConnection. They then
 * hand the outcome to the UI thread, through the LoginActivity's runOnUiThread or the RanBilling
 * ui handler. Other kinds render club mark pixels into two ImageViews.
 */
package com.dorvania.client;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;

import app.billing.DispatchTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// kind 0: delete the account, kind 1: ask the billing status, kind 2: refresh the club mark previews
public final class BackgroundTask implements Runnable {
	/**
	 * Any value other than 0 or 1 takes the default branch, not only 2.
	 */
	public final int kind;
	public final Object owner;
	/**
	 * Holds the username for kinds 0 and 1; for previews it holds a one-element boolean flag that
	 * run() clears.
	 */
	public final Serializable user;
	public final Object secret;
	public final Object url;
	public final Object label;

	public BackgroundTask(Object owner, String user, String secret, String url, Object label, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.user = user;
		this.secret = secret;
		this.url = url;
		this.label = label;
	}

	/**
	 * Fixes kind to 2, and each argument lands in the field of its own name, so the two ImageViews
	 * sit in url and owner.
	 */
	public BackgroundTask(boolean[] user, ClubMarkView secret, ImageView url, Activity label, ImageView owner) {
		this.kind = 2;
		this.user = user;
		this.secret = secret;
		this.url = url;
		this.label = label;
		this.owner = owner;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0 -> {
				String title = ClientUtils.translate("Delete Account");
				JSONObject buildRequest = null;
				String message;
				try {
					JSONObject request = new JSONObject();
					request.put("username", (String) user);
					request.put("password", (String) secret);
					request.put("pincode", (String) url);
					// The host is built from label; a thrown connection or I/O error lands in the
					// outer catch, which reports the server as unreachable.
					HttpURLConnection connection = (HttpURLConnection) new URL("https://" + (String) label + ".service-host.example/api/delete_account").openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(30000);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setRequestProperty("Accept", "application/json");
					connection.setDoOutput(true);
					OutputStream outputStream = connection.getOutputStream();
					outputStream.write(request.toString().getBytes(StandardCharsets.UTF_8));
					outputStream.close();
					int responseCode = connection.getResponseCode();
					InputStream responseStream;
					// Error codes expose the body only through getErrorStream, which may return
					// null; a null stream becomes an empty body.
					if (responseCode >= 400) {
						responseStream = connection.getErrorStream();
					} else {
						responseStream = connection.getInputStream();
					}
					String serverMessage = "";
					String body = responseStream != null ? new String(DownloadActivity.readBytes(responseStream), StandardCharsets.UTF_8) : "";
					connection.disconnect();
					// A body that is not JSON keeps buildRequest null, which is read as status 0
					// with no server message.
					try {
						buildRequest = new JSONObject(body);
					} catch (Throwable ignored) {
					}
					int status;
					if (buildRequest != null) {
						status = buildRequest.optInt("status", 0);
					} else {
						status = 0;
					}
					if (buildRequest != null) {
						serverMessage = buildRequest.optString("message", "");
					}
					// Only status 1 counts as success; otherwise the server message wins, else the
					// code is shown, e.g. a 500 with a non-JSON body gives the HTTP 500 text.
					if (status == 1) {
						title = ClientUtils.translate("Account Deleted");
						message = ClientUtils.translate("Your account and its data have been permanently deleted.");
					} else {
						message = serverMessage.isEmpty()
								? ClientUtils.format("The server could not delete the account (HTTP %d).", Integer.valueOf(responseCode))
								: serverMessage;
					}
				} catch (Throwable e) {
					message = ClientUtils.translate("Could not reach the server. Check your connection and try again.");
				}
				// The title and message go to the owner activity's UI thread instead of being
				// shown from this thread.
				com.android.billingclient.api.LoginTask dialogTask = new com.android.billingclient.api.LoginTask(this, title, message, 3);
				((LoginActivity) this.owner).runOnUiThread(dialogTask);
			}
			case 1 -> {
				JSONObject answer = null;
				try {
					JSONObject json = new JSONObject();
					json.put("username", (String) user);
					json.put("password", (String) secret);
					json.put("platform", "google");
					HttpURLConnection connection = (HttpURLConnection) new URL((String) url)
							.openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Content-Type", "application/json");
					connection.setRequestProperty("Accept", "application/json");
					connection.setDoOutput(true);
					OutputStream outputStream = connection.getOutputStream();
					outputStream.write(json.toString().getBytes(StandardCharsets.UTF_8));
					outputStream.close();
					int responseCode = connection.getResponseCode();
					InputStream responseStream;
					if (responseCode >= 400) {
						responseStream = connection.getErrorStream();
					} else {
						responseStream = connection.getInputStream();
					}
					String body = responseStream != null ? new String(RanBilling.readAll(responseStream), StandardCharsets.UTF_8) : "";
					connection.disconnect();
					// Only a 200 with a non-empty body yields an answer; the post below runs
					// either way, carrying null on any failure.
					if (responseCode == 200 && !body.isEmpty()) {
						answer = new JSONObject(body);
					}
				} catch (Throwable e) {
					Log.w("appclient", "[iap] status: no answer (treated as on): " + e);
				}
				((RanBilling) owner).ui.post(new DispatchTask(12, this, answer));
			}
			default -> {
				((boolean[]) this.user)[0] = false;
				// The flag is cleared first; a null pixel result leaves both ImageViews unchanged,
				// otherwise each view gets its own drawable built from the same pixels.
				int[] exportPixels = ((ClubMarkView) secret).exportPixels(160, 110);
				if (exportPixels != null) {
					((ImageView) this.url).setImageDrawable(RanClubMark.markDrawable((Activity) this.label, exportPixels));
					((ImageView) this.owner).setImageDrawable(RanClubMark.markDrawable((Activity) this.label, exportPixels));
				}
			}
		}
	}
}
