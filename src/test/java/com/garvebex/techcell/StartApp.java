/*
 * The README's start command: launches MainActivity under Robolectric (Android's host here), with
 * the phone's WebView provider stood in by stubs/, and prints what the start did. Not a test:
 * surefire runs it only when named with -Dtest=StartApp.
 */
package com.garvebex.techcell;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garvebex.techcell.stubs.ShadowWebViewCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() {
    new MainActivityStartTest().standInForThePhonesWebView();

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = activity.getBridge().getWebView();
    System.out.println("MainActivity is " + activity.getLifecycle().getCurrentState());
    System.out.println("WebView loaded " + shadowOf(web).getLastLoadedUrl());
    System.out.println(ShellBridge.INTERFACE_NAME + " = "
        + shadowOf(web).getJavascriptInterface(ShellBridge.INTERFACE_NAME));
    for (ShadowWebViewCompat.StartScript added : ShadowWebViewCompat.getStartScripts()) {
      System.out.println("document-start script of " + added.script.length()
          + " chars for " + added.rules);
    }
  }
}
