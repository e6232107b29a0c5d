/*
 * Wraps the Capacitor web app in an activity that adds native receipt printing and WebView-aware
 * hardware back handling. On the first onStart that finds a WebView, installShellBridge exposes a
 * ShellBridge object and registers a document-start script for the base origins plus the
 * configured server origin, so those pages get the print object before their own scripts run. Each
 * print runs on the bridge's worker thread through the PrintTarget built here. That target blocks
 * the worker for the Bluetooth grant, then for the printer chooser when no printer is saved, then
 * prints, re-prompting once on an unreachable printer. permissionLatch connects the blocked worker
 * to the UI-thread permission callback.
 */
package com.garvebex.techcell;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * The TechCell print shell.
 *
 * This is a thin Capacitor wrapper around the web app loaded from the configured
 * {@code server.url}. In {@code onStart} — by which point Capacitor has created its
 * bridge/WebView — we register one JS bridge ({@link ShellBridge}) and a
 * DOCUMENT_START_SCRIPT that defines {@code window.__techcellShell}. The page can read
 * {@code shellVersion} and {@code capabilities.escposPrint} from that object and route
 * printing through {@code printEscpos} when present; without it the page is left to
 * its own browser-print path.
 *
 * The document-start script is scoped via {@code addDocumentStartJavaScript} to the
 * app-controlled origins.
 */
public class MainActivity extends BridgeActivity {

  /**
   * The same tag string is used in the other two classes, so one logcat filter shows every shell
   * diagnostic.
   */
  private static final String TAG = "TechCellShell";

  /** Request code for the one-time BLUETOOTH_CONNECT grant. */
  private static final int REQ_BLUETOOTH_CONNECT = 9001;

  /**
   * One {@link androidx.activity.OnBackPressedCallback} registered for the Activity's
   * lifetime.
   *
   * <p>When the WebView can go back we step the WebView history directly. When it
   * cannot, we disable the callback and dispatch to the next owner.
   */
  private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
    // The bridge field comes from BridgeActivity and can be null, and a missing WebView is treated
    // the same as having no history to go back to.
    @Override
    public void handleOnBackPressed() {
      WebView web = bridge != null ? bridge.getWebView() : null;
      boolean canGoBack = web != null && web.canGoBack();
      // Diagnostics: log the decision and the current origin/history so logcat shows
      // what the WebView thought it could do at the moment of the press.
      android.util.Log.i(TAG, "hardware back pressed; canGoBack=" + canGoBack
          + " url=" + loggableUrl(web)
          + " historySize=" + (web != null ? web.copyBackForwardList().getSize() : -1)
          + " index=" + (web != null ? web.copyBackForwardList().getCurrentIndex() : -1));
      // Going back in history consumes the press. Otherwise the callback must disable itself
      // before re-dispatching, because an enabled callback would receive the re-dispatched press
      // again and loop.
      if (canGoBack) {
        web.goBack();
      } else {
        // Stand aside so the next owner handles it.
        setEnabled(false);
        // With this callback disabled, the dispatcher hands the press to the next enabled
        // callback, or to the Activity's default back behaviour if there is none.
        getOnBackPressedDispatcher().onBackPressed();
        // Enabled again so that a later press, once the user is back, steps history again.
        setEnabled(true);
      }
    }
  };

  /**
   * Reduce a WebView URL to scheme://host for logging, so the diagnostic never emits
   * the path or query string of the loaded page.
   */
  private static String loggableUrl(WebView web) {
    if (web == null) return "<no webview>";
    String url = web.getUrl();
    if (url == null) return "<none>";
    try {
      URI u = new URI(url);
      if (u.getScheme() != null && u.getHost() != null) {
        return u.getScheme() + "://" + u.getHost();
      }
    } catch (Exception e) {
      // fall through to the opaque marker
    }
    return "<unparsed>";
  }

  /**
   * Passing the activity as the LifecycleOwner ties the callback to the lifecycle: it is active
   * only while the activity is started and is removed on destroy.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Register the back callback once.
    getOnBackPressedDispatcher().addCallback(this, backCallback);
  }

  /** Guard so the shell bridge is installed at most once per Activity lifetime. */
  private boolean bridgeInstalled = false;

  /**
   * onStart runs each time the activity comes back to the foreground, so installShellBridge relies
   * on its own guard to make repeat calls do nothing.
   */
  @Override
  public void onStart() {
    super.onStart();
    installShellBridge();
  }

  /**
   * Registers the print bridge and the DOCUMENT_START_SCRIPT so {@code window.__techcellShell}
   * is defined in matching documents before page scripts run. Called from {@code
   * onStart}, after Capacitor has created its bridge/WebView.
   */
  private void installShellBridge() {
    // Without this guard, every return to the foreground would register the interface and the
    // start script again.
    if (bridgeInstalled) {
      return;
    }
    WebView webView = bridge != null ? bridge.getWebView() : null;
    // bridgeInstalled stays false on this path, so a later onStart tries again once a WebView
    // exists.
    if (webView == null) {
      android.util.Log.w(TAG, "no WebView at onStart; shell bridge not installed");
      return;
    }
    // Marking the bridge as installed here stops later onStart calls from re-checking the feature
    // and logging the warning every time.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      // No DOCUMENT_START_SCRIPT ⇒ the page never sees window.__techcellShell,
      // so printing falls back to browser print. Safe, just degraded; log it.
      android.util.Log.w(TAG, "DOCUMENT_START_SCRIPT unsupported on this WebView; "
          + "no shell bridge, browser print only");
      bridgeInstalled = true;
      return;
    }

    // The sink marshals results back to the WebView's UI thread, and the print core
    // (decode → print → resolve script) runs off the UI thread inside ShellBridge.
    // ShellBridge calls evaluate from its worker thread, but evaluateJavascript must run on the
    // WebView's UI thread, so the sink posts each script to the WebView.
    ShellBridge bridgeSurface = new ShellBridge(printTarget(), new ShellBridge.ScriptSink() {
      @Override
      public void evaluate(final String script) {
        webView.post(new Runnable() {
          @Override
          public void run() {
            webView.evaluateJavascript(script, null);
          }
        });
      }
    });
    // The injected printEscpos forwards to this name. WebView exposes an added interface to page
    // scripts only after the next page load.
    webView.addJavascriptInterface(bridgeSurface, ShellBridge.INTERFACE_NAME);

    // Scope the bridge script to the app-controlled origins only. Patterns have no
    // trailing slash.
    Set<String> rules = originRules();
    // Only documents loaded after this call whose origin matches one of the rules get the script.
    WebViewCompat.addDocumentStartJavaScript(
        webView, ShellBridge.injectionScript(shellVersion()), rules);
    android.util.Log.i(TAG, "shell bridge installed for origins " + rules);
    bridgeInstalled = true;
  }

  /**
   * The DOCUMENT_START_SCRIPT origin rule-set: the fixed production-domain rules,
   * PLUS the exact origin (scheme://host[:port]) of the configured {@code server.url}
   * when one is set and parseable. A cleartext dev endpoint cannot match the https
   * base rules, so without this origin the script would never run there.
   *
   * <p>An https URL whose host equals the app domain derives a rule already in
   * {@link #BASE_ORIGIN_RULES}, so the set is unchanged in that case.
   */
  private Set<String> originRules() {
    // LinkedHashSet keeps the base rules first and silently drops a derived origin that equals one
    // of them.
    Set<String> rules = new LinkedHashSet<>();
    for (String r : BASE_ORIGIN_RULES) rules.add(r);
    String serverUrl = configuredServerUrl();
    if (serverUrl != null) {
      try {
        URI u = new URI(serverUrl);
        if (u.getScheme() != null && u.getHost() != null) {
          // Origin = scheme://host[:port] — no path, no trailing slash.
          String origin = u.getScheme() + "://" + u.getHost();
          if (u.getPort() != -1) origin += ":" + u.getPort();
          rules.add(origin);
        }
      } catch (Exception e) {
        // On a parse failure only the base rules are used, so a server outside them gets no start
        // script.
        android.util.Log.w(TAG, "could not derive an origin rule from " + serverUrl, e);
      }
    }
    return rules;
  }

  /** The shell version surfaced to the page. */
  private String shellVersion() {
    // Passed through jsString into the injected script, where pages read it as shellVersion.
    return "1.0.0";
  }

  /** The configured {@code server.url}, or null. */
  private String configuredServerUrl() {
    // Null until Capacitor has a bridge and config, and originRules then falls back to the base
    // rules.
    if (bridge == null || bridge.getConfig() == null) return null;
    return bridge.getConfig().getServerUrl();
  }

  /**
   * The bridge's print target: for each print it ensures the BLUETOOTH_CONNECT
   * runtime grant, shows the chooser when no printer is saved yet, and prints. A
   * "could not reach" failure re-prompts ONCE and retries the print with the new pick.
   */
  private ShellBridge.PrintTarget printTarget() {
    // write runs on the ShellBridge worker, and every step in it blocks that thread. A PrintFault
    // thrown from here reaches the page as its message.
    final Context context = getApplicationContext();
    return new ShellBridge.PrintTarget() {
      @Override
      public void write(byte[] escpos) throws ShellBridge.PrintFault {
        // The grant is checked first because choosePrinter reads the bonded-device list, which
        // needs BLUETOOTH_CONNECT on API 31 and later.
        ensureBluetoothPermission();
        // Cancelling the first-run chooser throws PrintFault("No printer selected."), which ends
        // this print.
        if (ThermalPrinter.savedPrinterMac(context) == null) {
          choosePrinter(context, "Choose your receipt printer");
        }
        try {
          ThermalPrinter.print(context, escpos);
        } catch (ShellBridge.PrintFault fault) {
          // Only a fault whose message is exactly this text leads to the re-prompt. Every other
          // fault, including one with a null message, is rethrown unchanged.
          if (!ThermalPrinter.UNREACHABLE.equals(fault.getMessage())) {
            throw fault;
          }
          // Prompt once for another printer. One re-print is enough — if this also
          // fails, surface the fault.
          choosePrinter(context, "Could not reach that printer — choose another");
          // This second attempt is not wrapped, so its fault goes straight to the worker.
          ThermalPrinter.print(context, escpos);
        }
      }
    };
  }

  /**
   * Lists the paired Bluetooth devices, shows the chooser, and persists the pick.
   * {@code title} lets the caller tell the merchant WHY the chooser is showing (first
   * run vs. "that printer didn't respond — choose another"). Throws a {@link
   * ShellBridge.PrintFault} naming the pairing remedy when nothing is paired.
   */
  private void choosePrinter(Context context, String title) throws ShellBridge.PrintFault {
    // The list is checked first so the merchant sees the pairing advice. A disabled adapter also
    // gives an empty list and the same message.
    if (PrinterPicker.pairedCandidates().isEmpty()) {
      throw new ShellBridge.PrintFault(
          "No Bluetooth printer is paired. Pair one in Android settings first.");
    }
    String mac = PrinterPicker.promptForPrinter(this, title);
    // Null covers Cancel, dismissing the dialog, an interrupted worker, and an empty list at
    // prompt time.
    if (mac == null) {
      throw new ShellBridge.PrintFault(ThermalPrinter.NO_PRINTER);
    }
    // Saving the choice before the print lets later prints skip the chooser.
    ThermalPrinter.savePrinterMac(context, mac);
    android.util.Log.i(TAG, "merchant chose printer " + ThermalPrinter.redactMac(mac));
  }

  // ---- BLUETOOTH_CONNECT runtime grant ----------------------------------------

  /** Released by {@link #onRequestPermissionsResult} to unblock the print worker. */
  private volatile CountDownLatch permissionLatch;

  /**
   * Ensures BLUETOOTH_CONNECT (the runtime "nearby devices" grant) before we read
   * the paired-device list or connect — requestable ONLY on SDK ≥ 31, so below that
   * this is a no-op. If not yet granted, request it on the UI thread and BLOCK the
   * (background) worker until the permission callback below releases it, then
   * re-check. Declining surfaces a {@link ShellBridge.PrintFault} naming the remedy.
   */
  private void ensureBluetoothPermission() throws ShellBridge.PrintFault {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return; // BLUETOOTH_CONNECT is install-time below API 31
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
        == PackageManager.PERMISSION_GRANTED) {
      return;
    }
    // Each request gets a new one-shot latch, published through the volatile field so the
    // UI-thread callback sees it.
    CountDownLatch latch = new CountDownLatch(1);
    permissionLatch = latch;
    // requestPermissions has to be started from the UI thread, while this method runs on the print
    // worker.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ActivityCompat.requestPermissions(
            MainActivity.this,
            new String[]{Manifest.permission.BLUETOOTH_CONNECT},
            REQ_BLUETOOTH_CONNECT);
      }
    });
    try {
      latch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ShellBridge.PrintFault(ThermalPrinter.NOT_PERMITTED);
    }
    // The real grant state is checked instead of reading grantResults, so a declined or dismissed
    // prompt ends in the fault below.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
        != PackageManager.PERMISSION_GRANTED) {
      throw new ShellBridge.PrintFault(ThermalPrinter.NOT_PERMITTED);
    }
  }

  /**
   * Runs on the UI thread. The field is cleared before countDown so a finished request's latch is
   * not released again.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Other request codes only go through super.
    if (requestCode == REQ_BLUETOOTH_CONNECT) {
      CountDownLatch latch = permissionLatch;
      permissionLatch = null;
      if (latch != null) {
        latch.countDown();
      }
    }
  }

  /**
   * Both rules are https-only with no port, which is why originRules adds the configured server's
   * own origin.
   */
  private static final String[] BASE_ORIGIN_RULES = new String[] {
      "https://*.retailer.example",
      "https://retailer.example",
  };
}
