/*
 * Stand-in for the phone's WebView provider (a device): a Robolectric shadow of androidx.webkit's
 * WebViewFeature that reports DOCUMENT_START_SCRIPT as supported, as a current Android System
 * WebView does, and every other feature as unsupported. A test may turn the feature off to take
 * the app's "unsupported WebView" branch.
 */
package com.garvebex.techcell.stubs;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {

  private static boolean documentStartScript = true;

  /** Sets whether the provider reports DOCUMENT_START_SCRIPT. */
  public static void setDocumentStartScriptSupported(boolean supported) {
    documentStartScript = supported;
  }

  @Implementation
  protected static boolean isFeatureSupported(String feature) {
    return documentStartScript && WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
  }

  public static void reset() {
    documentStartScript = true;
  }
}
