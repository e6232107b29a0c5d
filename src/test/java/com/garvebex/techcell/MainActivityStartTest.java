/*
 * Starts MainActivity under Robolectric and checks what the start leaves on the bridge's WebView:
 * the URL it loaded, the JavaScript interface registered under ShellBridge.INTERFACE_NAME, and the
 * shell's document-start script as recorded by ShadowWebViewCompat, together with its origin
 * rules. Each test builds a fresh activity after the @Before step has reset the shadows' static
 * state. The last test drives the back dispatcher against the WebView's history.
 */
package com.garvebex.techcell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.garvebex.techcell.stubs.ShadowWebViewCompat;
import com.garvebex.techcell.stubs.ShadowWebViewFeature;
import com.getcapacitor.CapConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

  /**
   * Origin rules every shell script must carry, in this order; when a server URL is configured, it
   * is appended after them.
   */
  private static final List<String> BASE_RULES =
      Arrays.asList("https://*.retailer.example", "https://retailer.example");

  @Before
  public void standInForThePhonesWebView() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.0";
    // Sets the WebView package that Robolectric reports for the activity's WebView.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // Both shadows keep their state in static fields; clearing them here gives each test an empty
    // script list and DOCUMENT_START_SCRIPT reported as supported.
    ShadowWebViewFeature.reset();
    ShadowWebViewCompat.reset();
  }

  /** The shell's own document-start scripts (Capacitor registers one of its own too). */
  private static List<ShadowWebViewCompat.StartScript> shellScripts() {
    List<ShadowWebViewCompat.StartScript> shell = new ArrayList<>();
    for (ShadowWebViewCompat.StartScript added : ShadowWebViewCompat.getStartScripts()) {
      // Matches on the exact script text, so Capacitor's own start script and any script built
      // from another argument are left out of the count.
      if (added.script.equals(ShellBridge.injectionScript("1.0.0"))) shell.add(added);
    }
    return shell;
  }

  @Test
  public void startLoadsServerUrlAndInstallsThePrintBridgeOnce() {
    // setup() takes the activity through create, start and resume, so everything the start
    // installs exists before the assertions.
    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    WebView web = controller.get().getBridge().getWebView();

    assertEquals("http://localhost:3000", shadowOf(web).getLastLoadedUrl());
    Object shellObject = shadowOf(web).getJavascriptInterface(ShellBridge.INTERFACE_NAME);
    assertTrue(shellObject instanceof ShellBridge);
    List<ShadowWebViewCompat.StartScript> installed = shellScripts();
    assertEquals(1, installed.size());
    assertSame(web, installed.get(0).webView);
    // The recorded rules are a LinkedHashSet copy, and comparing them as a list also checks their
    // order: the base rules first, then the server URL.
    List<String> rules = new ArrayList<>(BASE_RULES);
    rules.add("http://localhost:3000");
    assertEquals(rules, new ArrayList<>(installed.get(0).rules));

    // A second start must neither add another script nor replace the interface object, which is
    // why assertSame is used rather than an equality check.
    controller.stop().start();
    assertEquals(1, shellScripts().size());
    assertSame(shellObject, shadowOf(web).getJavascriptInterface(ShellBridge.INTERFACE_NAME));
  }

  @Test
  public void withoutServerUrlOnlyTheBaseRulesApply() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    CapConfig noServerUrl = new CapConfig.Builder(RuntimeEnvironment.getApplication())
        .setResolveServiceWorkerRequests(false)
        .create();
    // The config field has to be swapped between buildActivity and setup, so that the activity
    // starts with a CapConfig that has no server URL.
    ReflectionHelpers.setField(controller.get(), "config", noServerUrl);
    controller.setup();

    List<ShadowWebViewCompat.StartScript> installed = shellScripts();
    assertEquals(1, installed.size());
    assertEquals(BASE_RULES, new ArrayList<>(installed.get(0).rules));
  }

  @Test
  public void unsupportedWebViewInstallsNothing() {
    // With the feature reported unsupported, the start must install neither the interface nor the
    // script.
    ShadowWebViewFeature.setDocumentStartScriptSupported(false);
    WebView web = Robolectric.buildActivity(MainActivity.class).setup().get()
        .getBridge().getWebView();

    assertNull(shadowOf(web).getJavascriptInterface(ShellBridge.INTERFACE_NAME));
    assertEquals(0, shellScripts().size());
  }

  @Test
  public void hardwareBackStepsWebViewHistoryThenFinishes() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = activity.getBridge().getWebView();
    // Two entries give exactly one step back.
    shadowOf(web).pushEntryToHistory("http://localhost:3000/");
    shadowOf(web).pushEntryToHistory("http://localhost:3000/sale");

    // The first back press calls goBack, which leaves no history, and the activity stays open.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(web.canGoBack());
    assertFalse(activity.isFinishing());

    // With no history left, the back press finishes the activity instead, and the goBack count
    // stays at 1.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(activity.isFinishing());

    // The user returns and navigates: back steps history again.
    shadowOf(web).pushEntryToHistory("http://localhost:3000/stock");
    // Once there is history again, back steps it instead of finishing, so the count reaches 2.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(2, shadowOf(web).getGoBackInvocations());
  }
}
