/*
 * Asks Google Play services' ProviderInstaller to update the device's security provider and
 * reports to JavaScript the java.security providers seen before and after the attempt. execute
 * saves a provider snapshot and the callback context, then starts the asynchronous install on the
 * UI thread with this plugin as the listener. On success both lists are returned. On failure, a
 * user-resolvable error shows a Play services dialog; otherwise a recovery intent is launched or
 * an error is sent. A result for either request code sets a flag that the next onResume consumes
 * by starting the install again.
 */
package nl.renlalin.cordova.plugin.securityprovider;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityProvider extends CordovaPlugin implements ProviderInstaller.ProviderInstallListener {
    private final String TAG = "SecurityProvider";

    /**
     * Reason codes that providerInstallerFailed turns into the error string sent to JavaScript.
     */
    private static final int PROVIDER_INSTALLFAILED_REASON_PLAY_SERVICES_UNAVAILABLE = 0;
    private static final int PROVIDER_INSTALLFAILED_REASON_USER_CANCELED_RECOVERY = 1;
    private static final int PROVIDER_INSTALLFAILED_REASON_RECOVERY_ERROR = 2;
    private static final int PROVIDER_INSTALLFAILED_REASON_RECOVERY_STARTED_BUT_FAILED_ERROR = 3;

    /**
     * Request codes that let onActivityResult recognise results from the error dialog and from the
     * recovery intent.
     */
    private static final int REQUEST_CODE_ERROR_DIALOG = 0;
    private static final int REQUEST_CODE_RECOVERYINTENT = 1;

    /**
     * Set in onActivityResult and read and cleared in onResume, so a retry waits until the
     * activity is back in front.
     */
    private boolean retryProviderInstall;
    /**
     * Both fields are overwritten by each installIfNeeded call, and all later listener callbacks
     * answer through the context stored last.
     */
    private List<String> providersBeforeInstall;
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any other action returns false, which Cordova treats as an unknown action.
        if (action.equals("installIfNeeded")) {
            // The snapshot is taken before the install starts so the success result can show what
            // the install changed.
            providersBeforeInstall = listSecurityProviders();
            this.callbackContext = callbackContext;

            // Captured here because inside the anonymous Runnable, this would refer to the
            // Runnable rather than the listener.
            final ProviderInstaller.ProviderInstallListener listener = this;

            // start the provider installation on the UI thread
            cordova.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ProviderInstaller.installIfNeededAsync(webView.getContext(), listener);
                    }
                }
            );

            // Returning true only accepts the call; the answer comes later from
            // onProviderInstalled or the failure path.
            return true;
        }
        return false;
    }

    /**
     * Builds one "Provider, name: N, info: I" string per entry of Security.getProviders(), in that
     * array's order, and logs each one; with no providers the list is empty.
     */
    private List<String> listSecurityProviders() {
        Log.d(TAG, "--- Listing security providers");
        List<String> result = new ArrayList<String>();
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            Provider prov = providers[i];

            String msg = "Provider, name: " + prov.getName() + ", info: " + prov.getInfo();
            Log.d(TAG, msg);
            result.add(msg);
        }
        return result;
    }

    @Override
    public void onProviderInstalled() {
        Log.d(TAG, "--> onProviderInstalled");

        JSONObject result = new JSONObject();

        try {
            // The success value looks like {"providersBeforeInstall": [...],
            // "providersAfterInstall": [...]}, with the second list built now, after the install.
            result.put("providersBeforeInstall", new JSONArray(providersBeforeInstall));
            result.put("providersAfterInstall", new JSONArray(listSecurityProviders()));
        } catch (JSONException e) {
            Log.e(TAG, "Error creating result object", e);
            // The early return keeps success from being sent after the error.
            callbackContext.error("Error creating result object: " + e.toString());
            return;
        }

        Log.d(TAG, "Returning result");
        callbackContext.success(result);

        Log.d(TAG, "<-- onProviderInstalled");
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        Log.d(TAG, "--> onProviderInstallFailed");
        Log.d(TAG, "errorCode: " + errorCode);
        Log.d(TAG, "recoveryIntent: " + recoveryIntent);

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        if (availability.isUserResolvableError(errorCode)) {

            // to get the result of the fallback activity:
            cordova.setActivityResultCallback(this);

            boolean showingDialog = availability.showErrorDialogFragment(
                cordova.getActivity(),
                errorCode,
                REQUEST_CODE_ERROR_DIALOG,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // report the cancelled recovery as a failure
                        providerInstallerFailed(PROVIDER_INSTALLFAILED_REASON_USER_CANCELED_RECOVERY);
                    }
                }
            );

            // When no dialog can be shown, no activity result or retry will follow, so the raw
            // error code is reported immediately.
            if (!showingDialog) {
                callbackContext.error("ProviderInstallFailed, errorCode: " + errorCode);
            }
        } else {
            // For errors the user cannot resolve, a supplied recovery intent is started; its
            // result also marks the install for retry.
            if (recoveryIntent != null) {
                cordova.startActivityForResult(this, recoveryIntent, REQUEST_CODE_RECOVERYINTENT);
            } else {
                providerInstallerFailed(PROVIDER_INSTALLFAILED_REASON_PLAY_SERVICES_UNAVAILABLE);
            }
        }

        Log.d(TAG, "<-- onProviderInstallFailed");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "--> onActivityResult");
        Log.d(TAG, "resultCode: " + resultCode);
        Log.d(TAG, "Activity.RESULT_OK: " + Activity.RESULT_OK);
        Log.d(TAG, "intent: " + intent);
        if (intent != null) {
            Log.d(TAG, "intent.getExtras(): " + intent.getExtras());
        }

        super.onActivityResult(requestCode, resultCode, intent);

        // resultCode is not checked, so request code 0 or 1 marks a retry even when the user
        // backed out.
        if (requestCode == REQUEST_CODE_ERROR_DIALOG || requestCode == REQUEST_CODE_RECOVERYINTENT) {
            Log.d(TAG, "the activity result is for us, mark for retry of provider install");
            retryProviderInstall = true;
        }

        Log.d(TAG, "<-- onActivityResult");
    }

    @Override
    public void onResume(boolean multitasking) {
        Log.d(TAG, "--> onResume");

        super.onResume(multitasking);

        // The retry passes the same listener, so its outcome goes to the callback context saved by
        // the last execute call.
        if (retryProviderInstall) {
            final ProviderInstaller.ProviderInstallListener listener = this;

            // retry the provider installation on the UI thread
            cordova.getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        ProviderInstaller.installIfNeededAsync(webView.getContext(), listener);
                    }
                }
            );
        }
        // Cleared on every resume, so each marked activity result triggers at most one retry.
        retryProviderInstall = false;

        Log.d(TAG, "<-- onResume");
    }

    /**
     * Maps a reason code to its error string, and any other value sends "UNKNOW ERROR".
     */
    private void providerInstallerFailed(int reason) {
        switch(reason) {
            case PROVIDER_INSTALLFAILED_REASON_PLAY_SERVICES_UNAVAILABLE:
                callbackContext.error("PROVIDER_INSTALLFAILED_REASON_PLAY_SERVICES_UNAVAILABLE");
                break;
            case PROVIDER_INSTALLFAILED_REASON_USER_CANCELED_RECOVERY:
                callbackContext.error("PROVIDER_INSTALLFAILED_REASON_USER_CANCELED_RECOVERY");
                break;
            case PROVIDER_INSTALLFAILED_REASON_RECOVERY_ERROR:
                callbackContext.error("PROVIDER_INSTALLFAILED_REASON_RECOVERY_ERROR");
                break;
            case PROVIDER_INSTALLFAILED_REASON_RECOVERY_STARTED_BUT_FAILED_ERROR:
                callbackContext.error("PROVIDER_INSTALLFAILED_REASON_RECOVERY_STARTED_BUT_FAILED_ERROR");
                break;
            default:
                callbackContext.error("UNKNOW ERROR");
        }
    }
}
