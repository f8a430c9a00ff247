/*
 * Robolectric tests drive the SecurityProvider Cordova plugin through the same JavaScript bridge a
 * page uses. Before each test, MainActivity is launched and the bridge is opened with the gap_init
 * prompt to get its secret, which every exec and poll then passes. AsyncTasks queue on a paused
 * executor, so a test decides when Play services installs run and counts them. Results reach the
 * page only after the main looper idles, which answer() does before it polls.
 */
package nl.renlalin.cordova.plugin.securityprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.webkit.JsPromptResult;

import com.google.android.gms.common.ConnectionResult;

import java.security.Provider;
import java.security.Security;

import nl.renlalin.PurpleNectar.MainActivity;
import nl.renlalin.PurpleNectar.Manifest;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SecurityProviderTest {
    /**
     * Holds every AsyncTask instead of running it, so no install starts until runInstalls drains
     * it.
     */
    private final PausedExecutorService installs = new PausedExecutorService();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SystemWebView webView;
    private ExposedJsApi bridge;
    private int bridgeSecret;

    @Before
    public void launch() throws Exception {
        // Play services install in an AsyncTask, run when a test says.
        ShadowPausedAsyncTask.overrideExecutor(installs);
        // setup() takes the activity through create, start and resume, so onCreate has already
        // loaded the launch URL.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        // The bridge opens as cordova.js opens it: a prompt answered with the bridge's secret.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        // The chrome client answers the gap_init prompt by writing the bridge secret into prompt,
        // which the next line reads.
        webView.getWebChromeClient().onJsPrompt(webView, "https://localhost/index.html", "", "gap_init:0", prompt);
        bridgeSecret = Integer.parseInt(prompt.getStringResult());
        // The shadow keeps each object the web view registered as a JavaScript interface, here the
        // bridge under _cordovaNative.
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** Calls the plugin as cordova.exec does; returns what the page gets at once. */
    private String exec(String action) throws Exception {
        // Every expected answer names callback id SecurityProvider1, and "[]" passes no arguments;
        // null means nothing was ready at once.
        return withoutLength(bridge.exec(bridgeSecret, "SecurityProvider", action, "SecurityProvider1", "[]"));
    }

    /** What the page's next poll of the bridge gets. */
    private String answer() throws Exception {
        // Idling first delivers results that background work posted to the main thread, so the
        // poll sees them.
        idle();
        return withoutLength(bridge.retrieveJsMessages(bridgeSecret, false));
    }

    /** Leaves "<S or F><keep callback><status> <callback id> <message>", as cordova.js reads it. */
    private static String withoutLength(String encoded) {
        // For "42 S01 SecurityProvider1 {...}" the first space ends the length, leaving "S01
        // SecurityProvider1 {...}".
        return encoded == null ? null : encoded.substring(encoded.indexOf(' ') + 1);
    }

    /** Runs the installs asked of Play services and hands on their answers; returns how many ran. */
    private int runInstalls() {
        // The count lets a test check how many install attempts one step started.
        int ran = installs.runAll();
        // AsyncTask callbacks such as onPostExecute run on the main looper, so they happen only
        // here.
        idle();
        return ran;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SecurityProvider plugin() {
        // The same plugin instance the bridge calls reach, looked up by its service name.
        return (SecurityProvider) webView.getCordovaWebView().getPluginManager().getPlugin("SecurityProvider");
    }

    @Test
    public void launcherStartsTheAppWithThePlugin() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage("nl.renlalin.PurpleNectar");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(plugin());
    }

    @Test
    public void installedProviderAnswersBothListsAsArrays() throws Exception {
        assertNull(exec("installIfNeeded"));
        // Play services insert their provider first, then answer.
        Security.insertProviderAt(new Provider("PlayServices", "1", "inserted") { }, 1);
        try {
            plugin().onProviderInstalled();
        } finally {
            // Security providers are global to the JVM, so removing it in finally keeps later
            // tests on the usual list.
            Security.removeProvider("PlayServices");
        }
        String answer = answer();
        // S01 reads as success, keep callback 0, status 1, then the callback id and a JSON object.
        assertTrue(answer, answer.startsWith("S01 SecurityProvider1 {"));
        JSONObject result = new JSONObject(answer.substring(answer.indexOf('{')));
        JSONArray before = result.getJSONArray("providersBeforeInstall");
        JSONArray after = result.getJSONArray("providersAfterInstall");
        assertEquals("Provider, name: PlayServices, info: inserted", after.get(0));
        // The after list is the before list with the inserted provider prepended, hence one entry
        // longer.
        assertEquals(before.get(0), after.get(1));
        assertEquals(before.length() + 1, after.length());
    }

    @Test
    public void resolvableErrorShowsTheDialogWhoseActivityRetriesOnce() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        // The store package lets the SERVICE_MISSING dialog offer the store install that the
        // positive button starts.
        shadowOf(activity.getPackageManager()).installPackage(store);
        exec("installIfNeeded");
        // Only the install this call queued runs; it fails and leaves the dialog shown.
        assertEquals(1, runInstalls());
        // SERVICE_MISSING: the dialog offers to install Play services from the store.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 0 is the one whose result brings a retry; the test with code 5 shows others
        // bring none.
        assertEquals(0, install.requestCode);
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        // The retry starts on the resume after the result, and only once: the next pause and
        // resume start nothing.
        assertEquals(1, runInstalls());
        controller.pause().resume();
        assertEquals(0, runInstalls());

        ShadowDialog.getLatestDialog().cancel();
        // F09 is failure, keep callback 0, status 9; the s before the message marks it as a
        // string.
        assertEquals("F09 SecurityProvider1 sPROVIDER_INSTALLFAILED_REASON_USER_CANCELED_RECOVERY", answer());
    }

    @Test
    public void unresolvableErrorStartsTheRecoveryIntentThenRetries() throws Exception {
        exec("installIfNeeded");
        // Play services' failure callback is called directly with an error and a recovery intent
        // to start.
        plugin().onProviderInstallFailed(ConnectionResult.INTERNAL_ERROR, new Intent("recover"));
        IntentForResult recovery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("recover", recovery.intent.getAction());
        shadowOf(activity).receiveResult(recovery.intent, Activity.RESULT_OK, null);
        controller.pause().resume();
        // exec's own install was never drained before, so it runs here alongside the retry.
        assertEquals("the call's own install and one retry", 2, runInstalls());
    }

    @Test
    public void unresolvableErrorWithoutRecoveryAnswersUnavailable() throws Exception {
        exec("installIfNeeded");
        // With no recovery intent there is nothing to start, so the call fails at once.
        plugin().onProviderInstallFailed(ConnectionResult.INTERNAL_ERROR, null);
        assertEquals("F09 SecurityProvider1 sPROVIDER_INSTALLFAILED_REASON_PLAY_SERVICES_UNAVAILABLE", answer());
    }

    @Test
    public void activityResultUnderAnotherRequestCodeRunsNoRetry() throws Exception {
        exec("installIfNeeded");
        // Runs the install queued by exec, which fails and shows the dialog.
        runInstalls();
        // The dialog shows, and Cordova hands the plugin the activity's next result.
        Intent other = new Intent("other");
        // Code 5 differs from the plugin's code 0, so this result must start no retry.
        activity.startActivityForResult(other, 5);
        shadowOf(activity).receiveResult(other, Activity.RESULT_OK, null);
        controller.pause().resume();
        assertEquals(0, runInstalls());
    }

    @Test
    public void otherActionIsRefusedAsInvalid() throws Exception {
        // F07 comes back synchronously from exec, with no install queued.
        assertEquals("F07 SecurityProvider1 sInvalid action", exec("uninstall"));
    }

    @Test
    public void c2dMessageNamesThePermissionDeclaredAtSignatureLevel() throws Exception {
        // Manifest here is the app's own, so C2D_MESSAGE is a permission the app declares.
        PermissionInfo permission = activity.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        assertEquals("nl.renlalin.PurpleNectar", permission.packageName);
        // Signature protection grants it only to apps signed with the same certificate.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
    }
}
