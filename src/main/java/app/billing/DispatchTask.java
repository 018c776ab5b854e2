/*
 * Gathers many unrelated callbacks into one Runnable so they can be posted to a handler or
 * executor. taskId selects the branch in run, and owner and payload are cast to whatever that
 * branch expects. Branches cover sign-in results, task listener callbacks, billing notifications
 * and timeouts, login-screen server status and login completion, billing status, toasts, and
 * picture decoding. Picture handling uses two instances: the default branch decodes, then posts
 * taskId 13 with itself as owner, so the main-thread branch can read the activity from the first
 * instance's payload.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.D_2;
import com.dorvania.client.BackgroundTask;
import com.dorvania.client.BillingListener;
import com.dorvania.client.ClientUtils;
import com.dorvania.client.GameActivity;
import com.dorvania.client.LoginActivity;
import com.dorvania.client.RanBilling;
import com.dorvania.client.RanClubMark;

import connection.ConnectionStatus;
import internal.AccountAccessor;
import internal.Checks;
import tasks.CompleteListener;
import tasks.FailureListener;
import tasks.ListenerEntry;
import tasks.SuccessListener;
import tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs one of several callbacks, chosen by taskId, with the given owner and payload. */
public final class DispatchTask implements Runnable {
  /**
   * Any value outside 0 to 13 falls to the default picture-decoding branch.
   */
  public final int taskId;
  /**
   * owner and payload mean different things per branch; a pairing that does not match the branch
   * throws ClassCastException when run casts it.
   */
  public final Object owner;
  public final Object payload;

  @Override
  public final void run() {
    switch (taskId) {
      case 0: {
        // Sign-in result, delivered on the manager's handler
        SignInHelper helper = (SignInHelper) this.owner;
        // The record is looked up by the helper's key; if it has already been removed, the result
        // is dropped without any callback.
        ClientRecord record = (ClientRecord) ((ApiManager) helper.client).clients.get((ApiKey) helper.key);
        if (record != null) {
          ConnectionStatus status = (ConnectionStatus) this.payload;
          // Zero is the only code treated as success; any other status goes straight to the
          // record's failure handling.
          if (status.errorCode == 0) {
            helper.signedIn = true;
            com.google.android.gms.common.api.a apiClient = (com.google.android.gms.common.api.a) helper.apiClient;
            // If m() returns true, g is called with the helper's callbacks and fallback set, and
            // skipped when callbacks is null; otherwise g gets null and the set returned by l().
            if (apiClient.m()) {
              if (helper.signedIn) {
                AccountAccessor accessor = (AccountAccessor) helper.callbacks;
                if (accessor != null) {
                  apiClient.g(accessor, (Set) helper.fallbackCallbacks);
                }
              }
            } else {
              try {
                apiClient.g(null, apiClient.l());
              } catch (SecurityException e) {
                Log.e("GoogleApiManager", "Failed to get service from broker. ", e);
                apiClient.j("Failed to get service from broker.");
                record.handleFailure(new ConnectionStatus(10, null, null), null);
              }
            }
          } else {
            record.handleFailure(status, null);
          }
        }
        break;
      }
      case 1: {
        ListenerEntry entry = (ListenerEntry) this.owner;
        // Each listener callback runs while holding its entry's lock, so it cannot overlap other
        // code synchronized on that lock.
        synchronized (entry.lock) {
          ((CompleteListener) entry.listener).onComplete((Task) this.payload);
        }
        break;
      }
      case 2: {
        ListenerEntry entry = (ListenerEntry) this.owner;
        synchronized (entry.lock) {
          FailureListener listener = (FailureListener) entry.listener;
          Exception exception = ((Task) this.payload).getException();
          // The failure branch requires the task to carry an exception; a task without one fails
          // this null check instead of reaching the listener.
          Checks.checkNotNull(exception);
          listener.onFailure(exception);
        }
        break;
      }
      case 3: {
        ListenerEntry entry = (ListenerEntry) this.owner;
        synchronized (entry.lock) {
          ((SuccessListener) entry.listener).onSuccess(((Task) this.payload).getResult());
        }
        break;
      }
      case 4: {
        com.android.billingclient.api.c_2 billingClient = (com.android.billingclient.api.c_2) this.payload;
        com.android.billingclient.api.h_2 result = (com.android.billingclient.api.h_2) this.owner;
        // The purchases listener is read from the billing client's nested field; when it is null
        // the update is only logged and dropped.
        RanBilling listener = (RanBilling) billingClient.f.c;
        if (listener != null) {
          listener.onPurchasesUpdated(result, null);
        } else {
          com.google.android.gms.internal.play_billing.v_2.h("BillingClient", "No valid listener is set in BroadcastManager");
        }
        break;
      }
      case 5: {
        Future future = (Future) this.payload;
        // Timeout guard: a future that already finished or was cancelled is left alone; otherwise
        // it is cancelled with interruption, a message is logged, and the optional owner Runnable
        // runs.
        if (!future.isDone() && !future.isCancelled()) {
          future.cancel(true);
          com.google.android.gms.internal.play_billing.v_2.h("BillingClient", "Async task is taking too long, cancel it!");
          Runnable onTimeout = (Runnable) this.owner;
          if (onTimeout != null) {
            onTimeout.run();
          }
        }
        break;
      }
      case 6: {
        // Passes result D_2.i to z with codes 24 and 7, then reports it to the product-query
        // listener with an empty result pair.
        com.android.billingclient.api.h_2 result = D_2.i;
        com.android.billingclient.api.c_2 billingClient = (com.android.billingclient.api.c_2) this.payload;
        billingClient.z(24, 7, result);
        com.google.android.gms.internal.play_billing.x_2 empty = com.google.android.gms.internal.play_billing.x_2.e;
        ProductQueryResult queryResult = new ProductQueryResult(empty, empty);
        ((BillingListener) this.owner).onProductsQueried(result, queryResult);
        break;
      }
      case 7: {
        // Same pattern as the branch above but with code 9, delivering the same result and the
        // empty list to onPurchasesUpdated.
        com.android.billingclient.api.h_2 result = D_2.i;
        com.android.billingclient.api.c_2 billingClient = (com.android.billingclient.api.c_2) this.payload;
        billingClient.z(24, 9, result);
        com.google.android.gms.internal.play_billing.x_2 empty = com.google.android.gms.internal.play_billing.x_2.e;
        ((BillingListener) this.owner).onPurchasesUpdated(result, empty);
        break;
      }
      case 8: {
        ProductQueryResult setup = (ProductQueryResult) this.payload;
        com.android.billingclient.api.h_2 result = (com.android.billingclient.api.h_2) this.owner;

        // Any Throwable from the setup listener is caught and logged, so it never propagates out
        // of run.
        try {
          ((com.android.billingclient.api.c_2) setup.target).A_3.onBillingSetupFinished(result);
        } catch (Throwable e) {
          com.google.android.gms.internal.play_billing.v_2.i("BillingClient", "Exception calling onBillingSetupFinished.", e);
        }
        break;
      }
      case 9: {
        // Server status from the gate, then run the tasks that waited for it
        androidx.activity.ResultTask request = (androidx.activity.ResultTask) this.owner;
        LoginActivity activity = (LoginActivity) request.target;
        // The loading flag is cleared first, so it resets even when the payload is null or has no
        // servers array; the pending tasks below also run in those cases.
        activity.statusLoading = false;
        JSONObject status = (JSONObject) this.payload;
        if (status != null) {
          JSONArray servers = status.optJSONArray("servers");
          if (servers != null) {
            String[] serverIds = LoginActivity.SERVER_IDS;
            int[] loads = activity.serverLoads;
            int[] states = activity.serverStates;
            // At most 32 entries are read; entries that are not objects, or whose id is not found
            // in SERVER_IDS, are skipped.
            for (int i = 0; i < servers.length() && i < 32; i++) {
              JSONObject server = servers.optJSONObject(i);
              if (server != null) {
                int index = LoginActivity.indexOf(serverIds, server.optString("id", ""));
                if (index >= 0) {
                  String state = server.optString("state", "");
                  int value;
                  // open maps to 0 and maintenance to 2; soon becomes 0 if isServerAvailable
                  // accepts the slot, else 1; any other string keeps the previous state.
                  if ("open".equals(state)) {
                    value = 0;
                  } else if ("maintenance".equals(state)) {
                    value = 2;
                  } else if ("soon".equals(state)) {
                    value = activity.isServerAvailable(index) ? 0 : 1;
                  } else {
                    value = states[index];
                  }
                  states[index] = value;

                  // Load stays -1 unless the state is 0, load is not null, and the server is not a
                  // soon server that isServerAvailable accepts. For example, a soon server that is
                  // available gets state 0 but load -1.
                  int load = -1;
                  if ((!"soon".equals(state) || !activity.isServerAvailable(index)) && states[index] == 0
                      && !server.isNull("load")) {
                    load = LoginActivity.indexOf(LoginActivity.loadLevels, server.optString("load", ""));
                  }
                  loads[index] = load;
                }
              }
            }

            int recommended;
            // isNull is also true for a missing key, so an absent or null recommended value gives
            // -1.
            if (status.isNull("recommended")) {
              recommended = -1;
            } else {
              recommended = LoginActivity.indexOf(serverIds, status.optString("recommended", ""));
            }
            int chosen = -1;
            // The recommendation is kept only when isServerAvailable accepts it, its state is 0
            // and its load is neither -1 nor 3; a state-0 server with load 3 leaves
            // recommendedServer at -1.
            if (activity.isServerAvailable(recommended) && states[recommended] == 0) {
              int load = loads[recommended];
              if (load != -1 && load != 3) {
                chosen = recommended;
              }
            }
            activity.recommendedServer = chosen;
            // Elapsed realtime keeps counting through sleep and ignores wall-clock changes, so the
            // status age stays correct if the user changes the clock.
            activity.statusTime = SystemClock.elapsedRealtime();
            activity.showServer(activity.selectedServer);
            if (activity.serverPicker[0] != null) {
              activity.refreshPicker();
            }

            int shown = activity.recommendedServer;
            Log.i("dorvania", "[gate] status ok, recommended=" + (shown < 0 ? "-" : serverIds[shown]));
          }
        }

        // The list is copied and cleared before running, so a task that adds to pendingTasks
        // queues for the next status instead of changing this loop.
        ArrayList<Object> pending = new ArrayList<>(activity.pendingTasks);
        activity.pendingTasks.clear();
        int size = pending.size();
        int i = 0;
        while (i < size) {
          Object task = pending.get(i);
          i++;
          ((Runnable) task).run();
        }
        break;
      }
      case 10: {
        // Login finished: show the error, or save the choices and start the game
        com.android.billingclient.api.LoginTask login = (com.android.billingclient.api.LoginTask) this.owner;
        LoginActivity activity = (LoginActivity) login.owner;
        // The in-progress flag and full button opacity are restored whether login failed or
        // succeeded.
        activity.loginInProgress = false;
        activity.loginButton.setAlpha(1.0F);
        String error = (String) this.payload;
        // A non-null payload is the error text to show; null means the login succeeded.
        if (error != null) {
          activity.showLoginError(error);
        } else {
          SharedPreferences.Editor editor = activity.getSharedPreferences("dorvania_login", Context.MODE_PRIVATE).edit();
          editor.putInt("selected_server", activity.selectedServer);
          editor.putBoolean("remember_username", activity.rememberChecked);
          if (activity.rememberChecked) {
            editor.putString("saved_username", login.text);
            editor.putString("saved_password", login.extra);
          } else {
            editor.remove("saved_username");
            editor.remove("saved_password");
          }

          // apply writes the preferences in the background, so launch preparation does not wait
          // for the disk write.
          editor.apply();
          activity.prepareLaunch();
          // LinkedHashMap iterates in insertion order, so the keys come out in the order they are
          // put here; name, index and host all come from the same selectedServer index.
          LinkedHashMap<String, String> env = new LinkedHashMap<>();
          env.put("RAN_AUTO_USER", login.text);
          env.put("RAN_AUTO_PASS", login.extra);
          env.put("RAN_AUTO_SERVER", LoginActivity.SERVER_NAMES[activity.selectedServer]);
          env.put("RAN_AUTO_SERVER_IDX", String.valueOf(activity.selectedServer));
          env.put("RAN_AUTO_SERVER_HOST", LoginActivity.SERVER_IDS[activity.selectedServer]);
          env.put("RAN_CLOCK_OFFSET", String.valueOf(LoginActivity.clockOffset));
          // The env file is written before GameActivity starts, and finish closes the login screen
          // so Back does not return to it.
          ClientUtils.writeEnvFile(activity.envFile, env);
          activity.startActivity(new Intent(activity, GameActivity.class));
          activity.finish();
        }
        break;
      }
      case 11:
        // Any Throwable from building or showing the toast is swallowed, so a failed message never
        // propagates out of run.
        try {
          Toast.makeText(((RanBilling) this.owner).activity, (String) this.payload, Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
        }
        break;
      case 12: {
        // Billing status response
        JSONObject response = (JSONObject) this.payload;
        JSONObject data;
        // Data is read only when status is 1; a null response or any other status leaves data
        // null, which clears paused and sets owed to 0.
        if (response != null && response.optInt("status", 0) == 1) {
          data = response.optJSONObject("data");
        } else {
          data = null;
        }

        BackgroundTask statusTask = (BackgroundTask) this.owner;
        RanBilling billing = (RanBilling) statusTask.owner;
        // Paused only when data exists and enabled is explicitly 0; a missing enabled key defaults
        // to 1. owed is clamped at 0, so a server value of -5 is stored as 0.
        billing.paused = data != null && data.optInt("enabled", 1) == 0;
        billing.owed = data != null ? Math.max(0, data.optInt("owed", 0)) : 0;
        String message = response != null ? response.optString("message", "") : "";
        // The message is translated only while paused; otherwise pauseMessage is cleared to null.
        billing.pauseMessage = billing.paused ? ClientUtils.translate(message) : null;
        if (data != null && data.has("epoints")) {
          // getInt throws if epoints cannot be read as an int; that error and any error from the
          // native call are swallowed.
          try {
            RanBilling.nativeSetEpoints(data.getInt("epoints"));
          } catch (Throwable e) {
          }
        }

        Log.i("dorvania", "[iap] status: paused=" + billing.paused
            + " owed=" + billing.owed);
        ((Runnable) statusTask.label).run();
        break;
      }
      case 13: {
        // Decoded picture, back on the main thread
        DispatchTask source = (DispatchTask) this.owner;
        Activity activity = (Activity) source.payload;
        // A finishing activity gets nothing, so a decode that completes after the screen closes
        // shows no toast or crop screen.
        if (!activity.isFinishing()) {
          Bitmap bitmap = (Bitmap) this.payload;
          // A null bitmap shows a translated toast; errors from the crop screen are logged rather
          // than thrown.
          if (bitmap == null) {
            Toast.makeText(activity, ClientUtils.translate("Could not open that picture."), Toast.LENGTH_LONG).show();
          } else {
            try {
              RanClubMark.showCrop(activity, bitmap);
            } catch (Throwable e) {
              Log.w("dorvania", "[clubmark] crop", e);
            }
          }
        }
        break;
      }
      default: {
        // Decode the picture, then hand it to the main thread
        Uri uri = (Uri) this.owner;
        // Decodes on whichever thread runs this task, then posts the bitmap to the main looper as
        // task 13 with this instance as owner; a null bitmap is handled there.
        Bitmap bitmap = RanClubMark.decode((Activity) this.payload, uri);
        Looper mainLooper = Looper.getMainLooper();
        new Handler(mainLooper).post(new DispatchTask(13, this, bitmap));
        break;
      }
    }
  }

  /**
   * Takes payload before owner; the boolean is not stored.
   */
  public DispatchTask(Object payload, Object owner, int taskId, boolean flag) {
    this.taskId = taskId;
    this.payload = payload;
    this.owner = owner;
  }

  /**
   * Arguments follow the order run reads them: branch id, then owner, then payload.
   */
  public DispatchTask(int taskId, Object owner, Object payload) {
    this.taskId = taskId;
    this.owner = owner;
    this.payload = payload;
  }
}
