/*
 * Robolectric tests that start MainActivity from its launcher intent and check how its WebView,
 * page client, chrome client, download listener and JavaScript bridge react to pages, links,
 * permissions, files, unlock prompts and lifecycle steps. Every test first calls launch, which
 * rebuilds the activity and overwrites the shared fields, so helpers and assertions always act on
 * the newest instance. Helpers read the activity's private preferences, switch the keyguard
 * between secure and insecure, and finish a save flow by answering the document picker and polling
 * for the resulting toast. Results are read back through shadows: last loaded URL, last evaluated
 * script, started intents, toasts, dialogs and log entries.
 */
package app.tordemex.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Start URL expected after a plain launch; its host, portal.example, is the host the tests treat
   * as the app's own throughout.
   */
  private static final String HOME = "https://portal.example/mobile-login.php";
  /**
   * These five fields are reassigned by each launch call, so after a second launch in one test any
   * older reference points at the previous activity.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  private ShadowWebView page;
  private MainActivity.NativeBridge bridge;

  // Starts the activity from the package's launcher intent, as the phone's launcher does.
  private void launch(Bundle state) {
    // The intent is resolved from the manifest's launcher entry, and the assertion below fails
    // first if that entry stops pointing at MainActivity.
    Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("app.tordemex.mobile");
    assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
    controller = Robolectric.buildActivity(MainActivity.class, start);
    // A non-null Bundle is passed into setup so the activity is created from saved state, which
    // the lifecycle test uses to check history restoration.
    if (state == null) controller.setup(); else controller.setup(state);
    activity = controller.get();
    // The WebView is found by position, as the first child of the content view's first child;
    // adding or reordering wrapper views breaks this cast.
    web = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    page = shadowOf(web);
    // Looked up by the name the page scripts use; if the activity stops registering it, bridge is
    // null and every bridge call below throws.
    bridge = (MainActivity.NativeBridge) page.getJavascriptInterface("TordemexNative");
  }

  /**
   * The tests read the keys last_workspace and device_unlock from this store.
   */
  private SharedPreferences preferences() { return activity.getPreferences(Context.MODE_PRIVATE); }
  private ShadowActivity shadow() { return shadowOf(activity); }
  /**
   * Toggles what KeyguardManager reports as device security, which decides whether an unlock
   * prompt can be shown at all.
   */
  private void secureDevice(boolean secure) { shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(secure); }

  // Chooses a destination in the save picker, then waits for the save thread to post its toast.
  private String saveTo(ShadowActivity.IntentForResult picker, ByteArrayOutputStream written) throws InterruptedException {
    // Writes the activity makes to this URI through the content resolver land in the given stream,
    // so the test can inspect the saved bytes.
    Uri destination = Uri.parse("content://saves/rent");
    shadowOf(activity.getContentResolver()).registerOutputStream(destination, written);
    shadow().receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(destination));
    // Polls up to 600 times at 50 ms, about 30 seconds, idling the main looper each round so a
    // toast posted from another thread gets run; if none arrives the method returns null and the
    // caller's assertion fails.
    for (int tries = 0; tries < 600 && ShadowToast.getTextOfLatestToast() == null; tries++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    return ShadowToast.getTextOfLatestToast();
  }

  /**
   * A URL the bridge rejects leaves the earlier stored value in place, so a rejection shows up as
   * the previous URL being returned.
   */
  private String remembered(String url) {
    bridge.rememberWorkspace(url);
    return preferences().getString("last_workspace", null);
  }

  @Test public void launchLoadsStartPageWithSafeSettings() {
    launch(null);
    assertEquals(HOME, page.getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertFalse(web.getSettings().getAllowFileAccess());
    assertTrue(web.getSettings().getUserAgentString().endsWith(" TORDEMEX.APP/1.0.2 Android"));
  }

  /**
   * An upper-case host with the default port 443 counts as the same host and stays in the WebView
   * (false); a different port, mailto and tel go out as VIEW intents.
   */
  @Test public void linksStayInsideOnlyOnTheTrustedHost() {
    launch(null);
    WebViewClient client = page.getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(web, "https://PORTAL.example:443/owner"));
    for (String url : new String[]{"https://portal.example:8443/owner", "mailto:help@portal.example", "tel:+15550100"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, url));
      Intent view = shadow().getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(url, view.getDataString());
    }
    // Plain http and intent: URLs are swallowed: the method returns true but no activity is
    // started.
    assertTrue(client.shouldOverrideUrlLoading(web, "http://portal.example/owner"));
    assertTrue(client.shouldOverrideUrlLoading(web, "intent://portal.example/owner"));
    assertNull(shadow().getNextStartedActivity());
    // Makes startActivity fail when nothing resolves the intent, so the tel link reaches the
    // activity's failure toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(web, "tel:+15550100");
    assertEquals("Cannot open this link on this device.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void finishedTrustedPageGetsBridgeScriptAndIsRemembered() {
    launch(null);
    // A finished page on another host gets no bridge script and nothing is remembered.
    page.getWebViewClient().onPageFinished(web, "https://other.example/ke/rent");
    assertFalse(page.getLastEvaluatedJavascript().contains("TordemexNative"));
    assertNull(preferences().getString("last_workspace", null));
    page.getWebViewClient().onPageFinished(web, "https://portal.example/ke/rent");
    assertTrue(page.getLastEvaluatedJavascript().contains("TordemexNative.rememberWorkspace(location.href)"));
    assertEquals("https://portal.example/ke/rent", preferences().getString("last_workspace", null));
  }

  @Test public void rememberedWorkspaceOpensOnNextStart() {
    launch(null);
    // On the next start the tab parameter is dropped while company, property and the fragment are
    // kept.
    bridge.rememberWorkspace("https://portal.example/property.php?company=3&property=9&tab=x#rent");
    launch(null);
    assertEquals("https://portal.example/property.php?company=3&property=9#rent", page.getLastLoadedUrl());
  }

  @Test public void workspaceRulesKeepOnlyWorkspacePages() {
    launch(null);
    // Worked cases: the query is removed in both, the #Rent fragment is dropped while #due_2 is
    // kept, and the later reports, company-only property and foreign-host URLs leave the stored
    // value unchanged.
    assertEquals("https://portal.example/ke/rent", remembered("https://portal.example/ke/rent?x=1#Rent"));
    assertEquals("https://portal.example/owner#due_2", remembered("https://portal.example/owner?x=1#due_2"));
    assertEquals("https://portal.example/owner#due_2", remembered("https://portal.example/reports.php"));
    assertEquals("https://portal.example/owner#due_2", remembered("https://portal.example/property.php?company=3"));
    assertEquals("https://portal.example/owner#due_2", remembered("https://other.example/ke/rent"));
    // After the WebView itself moves to another host, even a portal URL is not stored, so the
    // bridge also checks the page currently shown.
    web.loadUrl("https://other.example/");
    assertEquals("https://portal.example/owner#due_2", remembered("https://portal.example/ke/rent"));
  }

  @Test public void tlsErrorCancelsAndWarns() {
    launch(null);
    final boolean[] cancelled = {false};
    // The handler subclass records whether cancel was called; the error argument is null here.
    page.getWebViewClient().onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
    assertTrue(cancelled[0]);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("A secure connection to Tordemex could not be verified."));
  }

  @Test public void locationFollowsOriginAndPermission() {
    launch(null);
    final List<Boolean> answers = new ArrayList<>();
    GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
      public void invoke(String origin, boolean allow, boolean retain) { answers.add(allow); }
    };
    WebChromeClient chrome = page.getWebChromeClient();
    // The foreign origin is answered false at once without any permission request.
    chrome.onGeolocationPermissionsShowPrompt("https://other.example", callback);
    chrome.onGeolocationPermissionsShowPrompt("https://portal.example", callback);
    assertEquals(70, shadow().getLastRequestedPermission().requestCode);
    assertFalse(bridge.locationPermissionGranted());
    // Fine location denied but coarse granted is enough: the pending portal prompt is answered
    // true, and with coarse granted in the app the bridge reports permission and the third prompt
    // is answered true directly.
    activity.onRequestPermissionsResult(70, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
        new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    assertTrue(bridge.locationPermissionGranted());
    chrome.onGeolocationPermissionsShowPrompt("https://portal.example", callback);
    assertEquals(List.of(false, true, true), answers);
  }

  @Test public void filePickerAnswersEachChooser() {
    launch(null);
    final List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() { public void onReceiveValue(Uri[] value) { answers.add(value); } };
    WebChromeClient.FileChooserParams multiple = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN_MULTIPLE; }
      public String[] getAcceptTypes() { return new String[0]; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
    Uri first = Uri.parse("content://files/1");
    Uri second = Uri.parse("content://files/2");
    Intent several = new Intent();
    ClipData clip = ClipData.newRawUri("files", first);
    clip.addItem(new ClipData.Item(second));
    several.setClipData(clip);
    // Three chooser sessions in turn: clip data holding two URIs, a single data URI, and a cancel
    // with no intent, which reaches the callback as null.
    for (Intent result : new Intent[]{several, new Intent().setData(first), null}) {
      assertTrue(page.getWebChromeClient().onShowFileChooser(web, callback, multiple));
      ShadowActivity.IntentForResult picker = shadow().getNextStartedActivityForResult();
      assertEquals(71, picker.requestCode);
      // Each chooser opens with request code 71 and allows multiple selection, since the params
      // ask for MODE_OPEN_MULTIPLE.
      assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
      shadow().receiveResult(picker.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }
    assertArrayEquals(new Uri[]{first, second}, answers.get(0));
    assertArrayEquals(new Uri[]{first}, answers.get(1));
    assertNull(answers.get(2));
  }

  @Test public void downloadListenerSavesTrustedFilesOnly() throws Exception {
    launch(null);
    // A download from another host is handed to an outside app with a VIEW intent instead of being
    // saved.
    page.getDownloadListener().onDownloadStart("https://other.example/a.pdf", "agent", null, "application/pdf", 1);
    assertEquals(Intent.ACTION_VIEW, shadow().getNextStartedActivity().getAction());
    page.getDownloadListener().onDownloadStart("https://portal.example/export.php", "agent", "attachment; filename=\"q1:rent.pdf\"", "application/pdf", 1);
    ShadowActivity.IntentForResult save = shadow().getNextStartedActivityForResult();
    assertEquals(72, save.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
    assertEquals("application/pdf", save.intent.getType());
    // The filename from the Content-Disposition header is cleaned, so the colon in q1:rent.pdf
    // becomes an underscore.
    assertEquals("q1_rent.pdf", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    // The portal is not reachable from the tests, so the native fetch fails.
    assertEquals("Download could not finish. Sign in and retry.", saveTo(save, new ByteArrayOutputStream()));
  }

  @Test public void bridgeSaveFileWritesDecodedBytes() throws Exception {
    launch(null);
    bridge.saveFile("cmVud", "a.txt", "text/plain");
    // This payload is rejected with a toast before any picker is expected; the toast is reset so
    // saveTo waits for a fresh one.
    assertEquals("This file could not be prepared.", ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    bridge.saveFile(Base64.encodeToString("rent".getBytes("UTF-8"), Base64.DEFAULT), "q1/rent.txt", "text");
    ShadowActivity.IntentForResult save = shadow().getNextStartedActivityForResult();
    assertEquals("application/octet-stream", save.intent.getType());
    assertEquals("q1_rent.txt", save.intent.getStringExtra(Intent.EXTRA_TITLE));
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    assertEquals("File saved.", saveTo(save, written));
    assertEquals("rent", written.toString("UTF-8"));
    // Once the WebView shows another host, saveFile opens no picker even for valid data.
    web.loadUrl("https://other.example/");
    bridge.saveFile("cmVudA==", "rent.txt", "text/plain");
    assertNull(shadow().getNextStartedActivityForResult());
  }

  @Test public void deviceUnlockEnrollsAfterBiometricSuccess() {
    launch(null);
    secureDevice(true);
    // The page is hidden while the prompt is open, so its content is not visible before
    // authentication.
    bridge.requestDeviceUnlock();
    assertEquals(View.INVISIBLE, web.getVisibility());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    // A successful prompt stores the device_unlock flag, shows the page again and tells it through
    // kmDeviceUnlockApproved.
    assertTrue(preferences().getBoolean("device_unlock", false));
    assertEquals(View.VISIBLE, web.getVisibility());
    assertTrue(page.getLastEvaluatedJavascript().contains("kmDeviceUnlockApproved()"));
  }

  @Test public void unlockNeedsScreenLockAndOffersRetryOrClose() {
    launch(null);
    // Without a screen lock no prompt is possible: a toast explains it and the page stays visible.
    bridge.requestDeviceUnlock();
    assertEquals("Set up a phone PIN, password or biometrics first.", ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, web.getVisibility());
    secureDevice(true);
    bridge.requestDeviceUnlock();
    // Error 7 with its message produces the locked dialog with Unlock and Close buttons.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Tordemex.App is locked", shadowOf(dialog).getTitle().toString());
    assertEquals("Unlock", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    assertEquals("Close", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling runs the click's posted work, which opens the next prompt.
    ShadowLooper.idleMainLooper();
    // The retry opened a new prompt, which fails again; Close then leaves.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(activity.isFinishing());
  }

  @Test public void rememberedUnlockHidesPageUntilSuccess() {
    launch(null);
    // Stores the unlock preference so the next launch starts locked.
    bridge.setDeviceUnlockEnabled(true);
    secureDevice(true);
    launch(null);
    // With unlock remembered and a secure device, the new activity loads nothing and hides the
    // page until the prompt succeeds, then loads HOME and resumes the page timer.
    assertNull(page.getLastLoadedUrl());
    assertEquals(View.INVISIBLE, web.getVisibility());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertEquals(HOME, page.getLastLoadedUrl());
    assertTrue(page.getLastEvaluatedJavascript().contains("flScheduleTick()"));
    controller.pause();
    // Pausing hides the page again, and resuming asks for a fresh unlock before it is shown.
    assertEquals(View.INVISIBLE, web.getVisibility());
    controller.resume();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertEquals(View.VISIBLE, web.getVisibility());
    // With the screen lock removed nothing can be asked, so the page shows again and a start loads.
    secureDevice(false);
    controller.pause();
    controller.resume();
    // With the lock removed, resuming shows the page without a prompt and a fresh launch loads
    // HOME straight away.
    assertEquals(View.VISIBLE, web.getVisibility());
    launch(null);
    assertEquals(HOME, page.getLastLoadedUrl());
  }

  @Test public void printPageReachesThePrintManagerFromTrustedPagesOnly() {
    launch(null);
    web.loadUrl("https://other.example/");
    // From a foreign host printPage never reaches PrintManager, so no log entry appears.
    bridge.printPage();
    assertTrue(ShadowLog.getLogsForTag("PrintManager").isEmpty());
    web.loadUrl(HOME);
    bridge.printPage();
    // Robolectric has no print service, so the real PrintManager stops after logging that.
    assertEquals(1, ShadowLog.getLogsForTag("PrintManager").size());
  }

  @Test public void lifecycleTellsThePageAndKeepsHistory() {
    launch(null);
    controller.pause();
    // Pausing stops the page's browser timer through script; resuming schedules it again.
    assertTrue(page.getLastEvaluatedJavascript().contains("flStopBrowser()"));
    controller.resume();
    assertTrue(page.getLastEvaluatedJavascript().contains("flScheduleTick()"));
    page.pushEntryToHistory(HOME);
    page.pushEntryToHistory("https://portal.example/owner");
    page.pushEntryToHistory("https://portal.example/ke/rent");
    // With three history entries, back goes back one step instead of finishing the activity.
    activity.onBackPressed();
    assertEquals(1, page.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    controller.pause().stop().destroy();
    // Destroying the activity removes the bridge from the WebView.
    assertNull(page.getJavascriptInterface("TordemexNative"));
    launch(state);
    // The restored state carries the history position reached by the back step, the owner page,
    // not the last entry pushed.
    assertEquals("https://portal.example/owner", web.getUrl());
  }
}
