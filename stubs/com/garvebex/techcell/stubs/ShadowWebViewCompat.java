/*
 * Stand-in for the phone's WebView provider (a device): a Robolectric shadow of androidx.webkit's
 * WebViewCompat.addDocumentStartJavaScript that records each script with its origin rules, in
 * order, instead of handing it to a WebView engine. The returned handler removes the record.
 */
package com.garvebex.techcell.stubs;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {

  /** One registered document-start script. */
  public static final class StartScript {
    public final WebView webView;
    public final String script;
    public final Set<String> rules;

    StartScript(WebView webView, String script, Set<String> rules) {
      this.webView = webView;
      this.script = script;
      this.rules = rules;
    }
  }

  private static final List<StartScript> scripts = new ArrayList<>();

  /** The scripts registered so far, oldest first. */
  public static List<StartScript> getStartScripts() {
    return new ArrayList<>(scripts);
  }

  @Implementation
  protected static ScriptHandler addDocumentStartJavaScript(
      WebView webview, String script, Set<String> allowedOriginRules) {
    final StartScript added =
        new StartScript(webview, script, new LinkedHashSet<>(allowedOriginRules));
    scripts.add(added);
    return new ScriptHandler() {
      @Override
      public void remove() {
        scripts.remove(added);
      }
    };
  }

  public static void reset() {
    scripts.clear();
  }
}
