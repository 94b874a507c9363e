/*
 * Runs a web portal inside a single WebView that only navigates to https pages on one host, and
 * sends other https, mailto and tel links to outside apps. After each trusted page loads, an
 * injected script reports in-page navigation, print calls and download clicks through the
 * TordemexNative bridge. Downloads from the bridge or from the download listener wait in the pending
 * fields until the save-document result arrives, and a background thread then writes them. When
 * device unlock is remembered, the WebView is hidden on pause and shown again only after biometric
 * or screen-lock confirmation, or at once when the phone has no screen lock. In that case the first
 * page load also waits until unlock succeeds.
 */
package app.tordemex.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PrintManager;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

public final class MainActivity extends Activity {
  private static final String HOME = "https://portal.example/mobile-login.php";
  private WebView web;
  /**
   * Blocks a second prompt while one is open. It is cleared on error, on a cancelled credential
   * screen and on success.
   */
  private boolean unlocking = false;
  /**
   * Starts true so the first onResume asks for unlock when it is remembered. onPause sets it
   * again.
   */
  private boolean locked = true;
  /**
   * Set in onCreate when unlock is remembered, so the first page is loaded by unlocked() and not
   * before.
   */
  private boolean pendingNavigation = false;
  /**
   * True when the page asked for unlock through the bridge. On success the preference is stored
   * and the page is told through kmDeviceUnlockApproved.
   */
  private boolean enrolling = false;
  /**
   * Kept so that unlocked() can still restore WebView history when the first load waits for
   * unlock.
   */
  private Bundle initialState;
  /**
   * Open file-chooser callback. The WebView expects exactly one answer, and null means nothing was
   * chosen.
   */
  private ValueCallback<Uri[]> files;
  /**
   * Location callback and origin, held while permission request 70 is open.
   */
  private GeolocationPermissions.Callback geo;
  private String geoOrigin;
  /**
   * Pending download. When pendingBytes is non-null it is written as is. Otherwise pendingUrl is
   * fetched natively with pendingCookie.
   */
  private byte[] pendingBytes;
  private String pendingUrl;
  private String pendingCookie;

  private boolean remembered() {
    return getPreferences(MODE_PRIVATE).getBoolean("device_unlock", false);
  }

  /**
   * Falls back to HOME if the stored page no longer passes trusted().
   */
  private String startUrl() {
    String saved = getPreferences(MODE_PRIVATE).getString("last_workspace", HOME);
    return trusted(saved) ? saved : HOME;
  }

  // Keeps only workspace pages; property pages keep their company and property parameters.
  private void rememberUrl(String location) {
    if (!trusted(location)) return;
    Uri url = Uri.parse(location);
    String path = url.getPath();
    if (!path.startsWith("/ke/") && !path.equals("/owner") && !path.equals("/property.php")) return;
    // Example: /property.php?company=3&property=9&tab=x#rent is stored as
    // /property.php?company=3&property=9#rent, while a /ke/ or /owner page loses its whole query.
    Uri.Builder saved = url.buildUpon().clearQuery().fragment(null);
    if (path.equals("/property.php")) {
      String company = url.getQueryParameter("company");
      String property = url.getQueryParameter("property");
      if (company == null || property == null) return;
      saved.appendQueryParameter("company", company).appendQueryParameter("property", property);
    }
    String workspace = url.getFragment();
    // Keeps only lowercase word-like fragments, so "#rent" stays and "#Rent" or "#a b" is dropped.
    if (workspace != null && workspace.matches("[a-z][a-z0-9_-]*")) saved.fragment(workspace);
    getPreferences(MODE_PRIVATE).edit().putString("last_workspace", saved.build().toString()).apply();
  }

  private boolean trusted(String url) {
    try {
      Uri u = Uri.parse(url);
      return "https".equals(u.getScheme()) && "portal.example".equalsIgnoreCase(u.getHost())
          && (u.getPort() == -1 || u.getPort() == 443);
    } catch (Exception e) { return false; }
  }

  /**
   * Hands the link to whatever app handles ACTION_VIEW, or shows a toast if none does.
   */
  private void outside(String url) {
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    catch (Exception e) { Toast.makeText(this, "Cannot open this link on this device.", Toast.LENGTH_LONG).show(); }
  }

  @SuppressWarnings("SetJavaScriptEnabled")
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setFitsSystemWindows(true);
    root.setBackgroundColor(Color.rgb(36, 27, 54));
    web = new WebView(this);
    // Height 0 with weight 1 makes the WebView fill the space left in the vertical layout.
    root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setGeolocationEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setMediaPlaybackRequiresUserGesture(true);
    // Appends an app marker to the default user agent rather than replacing it.
    settings.setUserAgentString(settings.getUserAgentString() + " TORDEMEX.APP/1.0.2 Android");
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
    // The bridge is reachable from any loaded page, so each bridge method except
    // locationPermissionGranted checks the current URL itself.
    web.addJavascriptInterface(new NativeBridge(), "TordemexNative");

    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load trusted pages. Other https, mailto and tel links
        // go to outside apps, and all other schemes, including plain http, are dropped.
        if (trusted(url)) return false;
        if (url.startsWith("https://") || url.startsWith("mailto:") || url.startsWith("tel:")) outside(url);
        return true;
      }
      @Override public void onPageFinished(WebView view, String url) {
        // Cookies are flushed before the trust check, so they are written to storage after
        // untrusted pages as well.
        CookieManager.getInstance().flush();
        if (!trusted(url)) return;
        // The script wraps history.pushState again on every page finish, but the
        // tordemexNativeDownloads flag adds the download click listener only once per document. Files
        // over 20971520 bytes (20 MB) are refused in the page, and only the base64 part after the
        // data URL's comma reaches saveFile.
        rememberUrl(url);
        // Reports in-page navigation and routes printing and download links through the native bridge.
        view.evaluateJavascript("(function(){var remember=function(){TordemexNative.rememberWorkspace(location.href)};window.addEventListener('hashchange',remember);window.addEventListener('popstate',remember);var push=history.pushState;history.pushState=function(){var r=push.apply(history,arguments);remember();return r};window.print=function(){TordemexNative.printPage()};"
          + "if(window.tordemexNativeDownloads)return;window.tordemexNativeDownloads=true;document.addEventListener('click',async function(e){var a=e.target.closest('a[download]');if(!a)return;e.preventDefault();try{var r=await fetch(a.href,{credentials:'same-origin'});if(!r.ok)throw Error('Sign in and retry this download');var b=await r.blob();if(b.size>20971520)throw Error('Choose a file under 20 MB');var f=new FileReader();f.onload=function(){TordemexNative.saveFile(String(f.result).split(',')[1],a.download||'Tordemex-download',b.type||'application/octet-stream')};f.readAsDataURL(b)}catch(x){alert(x.message)}} ,true)})();", null);
      }
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling stops the page load rather than proceeding past the certificate error.
        handler.cancel();
        new AlertDialog.Builder(MainActivity.this).setMessage("A secure connection to Tordemex could not be verified. Check the device date and connection.").setPositiveButton("OK", null).show();
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Untrusted origins are denied and the denial is not remembered.
        if (!trusted(origin)) { callback.invoke(origin, false, false); return; }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, true);
        } else {
          // The callback is answered in onRequestPermissionsResult under request code 70.
          geo = callback;
          geoOrigin = origin;
          requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 70);
        }
      }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Answers any earlier callback with null so the WebView is not left waiting on it.
        if (files != null) files.onReceiveValue(null);
        files = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
        // If no picker app exists, the callback gets null at once. The method still returns true
        // because the callback has been handled.
        try { startActivityForResult(intent, 71); }
        catch (Exception e) { files.onReceiveValue(null); files = null; }
        return true;
      }
    });
    web.setDownloadListener(new DownloadListener() {
      @Override public void onDownloadStart(String url, String ignoredAgent, String disposition, String mime, long length) {
        // Downloads from other hosts open in an outside app instead of using the session cookie.
        if (!trusted(url)) { outside(url); return; }
        // Clears bytes left by the bridge so that onActivityResult fetches this URL instead.
        pendingBytes = null;
        pendingUrl = url;
        // The cookie is read now because the later HttpURLConnection does not use the WebView's
        // cookie store.
        pendingCookie = CookieManager.getInstance().getCookie(url);
        chooseSave(URLUtil.guessFileName(url, disposition, mime), mime);
      }
    });

    initialState = state;
    pendingNavigation = remembered();
    // With remembered unlock, loading is left to unlocked(). Otherwise restoreState returns null
    // when the bundle holds no history, and the start page is loaded instead.
    if (!pendingNavigation && (state == null || web.restoreState(state) == null)) {
      web.loadUrl(startUrl());
    }
  }

  private void chooseSave(String name, String mime) {
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    // A missing or slash-less MIME type becomes application/octet-stream.
    intent.setType(mime == null || !mime.contains("/") ? "application/octet-stream" : mime);
    // Unsafe characters become underscores, for example "report:v2/final.pdf" becomes
    // "report_v2_final.pdf".
    intent.putExtra(Intent.EXTRA_TITLE, name.replaceAll("[^a-zA-Z0-9 ._()-]", "_"));
    try { startActivityForResult(intent, 72); }
    catch (Exception e) { Toast.makeText(this, "No file-saving application is available.", Toast.LENGTH_LONG).show(); }
  }

  /**
   * The argument becomes enrolling, which unlockRetry passes back unchanged so a retry keeps the
   * same purpose.
   */
  private void unlock(boolean creatingChoice) {
    if (unlocking) return;
    KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    // Without a screen lock neither prompt can work, so nothing is locked: a bridge request leaves
    // the page as it is, and a remembered unlock shows the page that onPause hid.
    if (!keyguard.isDeviceSecure()) {
      Toast.makeText(this, "Set up a phone PIN, password or biometrics first.", Toast.LENGTH_LONG).show();
      if (!creatingChoice) { enrolling = false; unlocked(); }
      return;
    }
    unlocking = true;
    enrolling = creatingChoice;
    locked = true;
    web.setVisibility(View.INVISIBLE);
    // API 30 and later accept strong biometrics or the device credential. Older versions open the
    // confirm-credential screen under request code 73.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      BiometricPrompt prompt = new BiometricPrompt.Builder(this)
          .setTitle("Unlock Tordemex.App")
          .setSubtitle("Use your fingerprint, face or phone screen lock")
          .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
          .build();
      // Runs the callbacks on the UI thread, because they touch views and fields that other UI
      // code shares.
      prompt.authenticate(new CancellationSignal(), new Executor() { public void execute(Runnable command) { runOnUiThread(command); } },
          new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationError(int code, CharSequence reason) { unlocking = false; unlockRetry(); }
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { unlocked(); }
          });
    } else {
      @SuppressWarnings("deprecation")
      Intent credential = keyguard.createConfirmDeviceCredentialIntent("Unlock Tordemex.App", "Use your phone PIN, pattern or password");
      if (credential != null) startActivityForResult(credential, 73);
      else { unlocking = false; unlockRetry(); }
    }
  }

  /**
   * The dialog cannot be cancelled, so the only ways out are another unlock attempt or closing the
   * activity.
   */
  private void unlockRetry() {
    new AlertDialog.Builder(this).setTitle("Tordemex.App is locked").setMessage("Unlock your phone account to continue.")
        .setPositiveButton("Unlock", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int button) { unlock(enrolling); } })
        .setNegativeButton("Close", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int button) { finish(); } })
        .setCancelable(false).show();
  }

  /**
   * Visibility and timers are restored before the deferred load, because onPause paused the
   * WebView timers.
   */
  private void unlocked() {
    unlocking = false;
    locked = false;
    if (enrolling) {
      getPreferences(MODE_PRIVATE).edit().putBoolean("device_unlock", true).apply();
    }
    web.setVisibility(View.VISIBLE);
    web.resumeTimers();
    web.onResume();
    if (pendingNavigation) {
      pendingNavigation = false;
      // Restores the saved history when the bundle has any, otherwise loads the remembered
      // workspace.
      if (initialState == null || web.restoreState(initialState) == null) web.loadUrl(startUrl());
    }
    if (enrolling) {
      enrolling = false;
      // Enrollment tells the page that unlock was approved. A plain unlock restarts the page's
      // scheduled tick as onResume does.
      web.evaluateJavascript("if(typeof kmDeviceUnlockApproved==='function')kmDeviceUnlockApproved()", null);
    } else {
      web.evaluateJavascript("if(typeof flScheduleTick==='function')flScheduleTick()", null);
    }
  }

  @Override public void onRequestPermissionsResult(int code, String[] wanted, int[] granted) {
    super.onRequestPermissionsResult(code, wanted, granted);
    if (code == 70 && geo != null) {
      boolean ok = false;
      // Any single grant is enough, for example fine denied and coarse granted gives true.
      for (int item : granted) ok = ok || item == PackageManager.PERMISSION_GRANTED;
      // The second true or false also asks the WebView to remember the answer for this origin.
      geo.invoke(geoOrigin, ok, ok);
      geo = null;
    }
  }

  @Override protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Result from the pre-API-30 credential screen. Anything other than RESULT_OK counts as
    // failure and offers a retry.
    if (code == 73) {
      if (result == RESULT_OK) unlocked();
      else { unlocking = false; unlockRetry(); }
      return;
    }
    if (code == 71 && files != null) {
      Uri[] selected = null;
      if (result == RESULT_OK && data != null) {
        // Several picked files arrive as clip data, and a single file arrives as plain data.
        if (data.getClipData() != null) {
          selected = new Uri[data.getClipData().getItemCount()];
          for (int index = 0; index < selected.length; index++) selected[index] = data.getClipData().getItemAt(index).getUri();
        } else if (data.getData() != null) selected = new Uri[]{data.getData()};
      }
      files.onReceiveValue(selected);
      files = null;
    }
    // A cancelled save leaves the pending fields unchanged until the next download replaces them.
    if (code == 72 && result == RESULT_OK && data != null) {
      final Uri destination = data.getData();
      // Values are copied into locals before clearing, so a new download can fill the fields while
      // this thread runs.
      final byte[] bytes = pendingBytes;
      final String url = pendingUrl;
      final String cookie = pendingCookie;
      pendingBytes = null;
      pendingUrl = null;
      new Thread(new Runnable() { public void run() {
        try (OutputStream output = getContentResolver().openOutputStream(destination)) {
          if (bytes != null) output.write(bytes);
          else {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
              // Redirects are not followed, so a redirect (for example to a sign-in page) gives a
              // non-200 code and the save fails.
              connection.setInstanceFollowRedirects(false);
              connection.setConnectTimeout(15000);
              connection.setReadTimeout(30000);
              if (cookie != null) connection.setRequestProperty("Cookie", cookie);
              if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download requires a current signed-in session.");
              try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
              }
            } finally { connection.disconnect(); }
          }
          // Both toasts go through runOnUiThread because this code runs on the worker thread.
          runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, "File saved.", Toast.LENGTH_SHORT).show(); } });
        } catch (Exception e) {
          runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, "Download could not finish. Sign in and retry.", Toast.LENGTH_LONG).show(); } });
        }
      } }).start();
    }
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // Saves WebView history into the bundle that onCreate and unlocked() restore from.
    web.saveState(state);
  }

  @Override protected void onPause() {
    // The page is asked to stop its work before the WebView is paused.
    web.evaluateJavascript("if(typeof flStopBrowser==='function')flStopBrowser()", null);
    // With remembered unlock, the view is hidden and marked locked, so onResume asks for unlock
    // again.
    if (remembered()) {
      locked = true;
      web.setVisibility(View.INVISIBLE);
    }
    web.onPause();
    web.pauseTimers();
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override protected void onResume() {
    super.onResume();
    if (web != null) {
      // The web null check skips this when onCreate did not set the WebView. A locked activity
      // stays paused until unlocked() resumes it.
      if (remembered() && locked) unlock(false);
      else {
        web.resumeTimers();
        web.onResume();
        web.evaluateJavascript("if(typeof flScheduleTick==='function')flScheduleTick()", null);
      }
    }
  }

  /**
   * Back moves through WebView history before leaving the activity.
   */
  @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }
  @Override protected void onDestroy() {
    // The bridge is removed before destroy so no page can reach it during teardown.
    if (web != null) { web.removeJavascriptInterface("TordemexNative"); web.destroy(); }
    super.onDestroy();
  }

  /**
   * Bridge methods run on a WebView background thread, so UI work is posted to the UI thread and
   * the current page URL is checked there.
   */
  public final class NativeBridge {
    @JavascriptInterface public void rememberWorkspace(final String url) {
      runOnUiThread(new Runnable() { public void run() { if (trusted(web.getUrl())) rememberUrl(url); } });
    }
    @JavascriptInterface public void requestDeviceUnlock() {
      runOnUiThread(new Runnable() { public void run() { if (trusted(web.getUrl())) unlock(true); } });
    }
    @JavascriptInterface public void setDeviceUnlockEnabled(final boolean enabled) {
      runOnUiThread(new Runnable() { public void run() {
        if (trusted(web.getUrl())) getPreferences(MODE_PRIVATE).edit().putBoolean("device_unlock", enabled).apply();
      } });
    }
    @JavascriptInterface public void printPage() {
      runOnUiThread(new Runnable() { public void run() {
        if (trusted(web.getUrl())) ((PrintManager) getSystemService(PRINT_SERVICE)).print("Tordemex.App document", web.createPrintDocumentAdapter("Tordemex.App"), null);
      } });
    }
    /**
     * Returns the answer directly without posting, and has no page check.
     */
    @JavascriptInterface public boolean locationPermissionGranted() {
      return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
          || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    @JavascriptInterface public void saveFile(final String data, final String name, final String mime) {
      // 28,000,000 characters is a little above the base64 size of the page's 20 MB limit
      // (20971520 × 4 / 3 ≈ 27,962,027).
      if (data == null || data.length() > 28_000_000) return;
      runOnUiThread(new Runnable() { public void run() {
        if (!trusted(web.getUrl())) return;
        try {
          // Bad base64 makes decode throw, which shows the toast and leaves pendingUrl unchanged.
          pendingBytes = Base64.decode(data, Base64.DEFAULT);
          pendingUrl = null;
          chooseSave(name, mime);
        } catch (Exception e) { Toast.makeText(MainActivity.this, "This file could not be prepared.", Toast.LENGTH_LONG).show(); }
      } });
    }
  }
}
