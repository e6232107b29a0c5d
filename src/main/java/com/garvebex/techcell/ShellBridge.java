/*
 * Backs the page's print call: printEscpos only queues a job on a single worker thread and
 * returns. That job decodes the Base64 payload, passes the bytes to the PrintTarget, turns the
 * outcome into a resolve script, and hands it to the ScriptSink. Failures become ok:false with the
 * PrintFault's own message, a fixed bad-payload message, or a fixed unexpected-error message. The
 * static helpers build the document-start script, quote strings as JavaScript literals, and decode
 * Base64 without the platform decoder.
 */
package com.garvebex.techcell;

import android.webkit.JavascriptInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thin native surface behind {@code window.TechCellShellNative}.
 *
 * <p>Exposes the single {@link #printEscpos} entry point injected into the WebView via
 * {@code addJavascriptInterface} and wired up by {@link MainActivity}. The app-owned
 * {@code DOCUMENT_START_SCRIPT} (see {@link #injectionScript}) defines
 * {@code window.__techcellShell}, whose {@code capabilities.escposPrint} flag tells the
 * page it can print the receipt through the shell.
 *
 * <h3>The worker thread owns decode + print</h3>
 *
 * The call is <b>fire-and-forget</b>: a single long-lived worker thread runs the
 * decode and the {@link PrintTarget#write} call, so {@link #printEscpos} enqueues and
 * returns immediately; the worker delivers the outcome via {@link #resolveScript} →
 * {@code window.__techcellShellResolve(callbackId, {ok, error?})}.
 *
 * <h3>Injection-safety invariants</h3>
 *
 * 1. The payload crosses the bridge as an opaque Base64 string and is decoded here on
 *    the worker thread, so no payload byte is ever spliced into an evaluated script.
 * 2. {@code callbackId} is only ever echoed through {@link #jsString}, so a hostile
 *    id cannot break out of the string literal it is embedded in.
 */
public final class ShellBridge {

  /** {@code window[INTERFACE_NAME]} is the object the DOCUMENT_START_SCRIPT builds on. */
  public static final String INTERFACE_NAME = "TechCellShellNative";

  /** Sink that runs a script on the WebView (marshalled back to the UI thread). */
  public interface ScriptSink {
    /**
     * Called on the worker thread, so implementations must hand the script to the UI thread
     * themselves.
     */
    void evaluate(String script);
  }

  /** Writes one already-decoded ESC/POS job to a printer. */
  public interface PrintTarget {
    /**
     * Runs on the worker thread and may block. Any PrintFault message is shown to the page
     * unchanged.
     */
    void write(byte[] escpos) throws PrintFault;
  }

  /** A print failure carrying a short, human-legible reason for the web layer. */
  public static final class PrintFault extends Exception {
    public PrintFault(String message) {
      super(message);
    }

    public PrintFault(String message, Throwable cause) {
      super(message, cause);
    }
  }

  private static final String TAG = "TechCellShell";

  /**
   * Fixed texts sent to the page. Decoder details go only to the log.
   */
  static final String BAD_PAYLOAD = "The receipt could not be prepared.";
  static final String UNEXPECTED = "The receipt could not be printed.";

  private final PrintTarget target;
  private final ScriptSink sink;
  /**
   * One long-lived background worker that runs every print job. A single thread
   * serializes the jobs of this bridge, and {@link #printEscpos} returns immediately;
   * the outcome is delivered asynchronously via {@link ScriptSink}.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  public ShellBridge(PrintTarget target, ScriptSink sink) {
    this.target = target;
    this.sink = sink;
  }

  /**
   * Fire-and-forget: returns immediately and runs the decode → print → {@code
   * __techcellShellResolve} pipeline on the background worker, so the calling
   * (JS/bridge) thread is never blocked.
   *
   * @param base64     receipt bytes, Base64-encoded (standard alphabet, {@code =} padded)
   * @param callbackId identifier echoed back to {@code window.__techcellShellResolve}
   */
  @JavascriptInterface
  public void printEscpos(final String base64, final String callbackId) {
    // WebView calls interface methods on its own background thread, not the UI thread. Queuing
    // here frees that thread at once, and the single worker runs jobs in the order they were
    // submitted.
    worker.execute(new Runnable() {
      @Override
      public void run() {
        String script;
        try {
          byte[] bytes = decodeBase64(base64);
          android.util.Log.i(TAG, "printEscpos " + callbackId + " decoded " + bytes.length + " bytes");
          target.write(bytes);
          script = resolveScript(callbackId, true, null);
          android.util.Log.i(TAG, "resolve " + callbackId + " ok");
        } catch (PrintFault fault) {
          script = resolveScript(callbackId, false, fault.getMessage());
          android.util.Log.w(TAG, "resolve " + callbackId + " fault: " + fault.getMessage());
        } catch (IllegalArgumentException bad) {
          script = resolveScript(callbackId, false, BAD_PAYLOAD);
          android.util.Log.w(TAG, "resolve " + callbackId + " bad payload", bad);
        } catch (RuntimeException unexpected) {
          // Never let a printer/driver quirk strand the web layer's pending promise.
          script = resolveScript(callbackId, false, UNEXPECTED);
          android.util.Log.e(TAG, "resolve " + callbackId + " unexpected", unexpected);
        }
        // Each job that reaches this line sends exactly one resolve script for its callbackId.
        sink.evaluate(script);
      }
    });
  }

  /**
   * The document-start script the activity registers. Defines
   * {@code window.__techcellShell} (once per document) with {@code shellVersion},
   * {@code capabilities.escposPrint} and a {@code printEscpos} that forwards to the
   * native interface.
   */
  static String injectionScript(String shellVersion) {
    // The script never defines __techcellShellResolve itself; the page must supply it. For version
    // 1.0.0 the object gets shellVersion:"1.0.0", and b and c are passed straight through as the
    // Base64 payload and the callback id.
    return "(function(){"
        + "if(window.__techcellShell){return;}"
        + "window.__techcellShell={"
        + "platform:'android',"
        + "shellVersion:" + jsString(shellVersion) + ","
        + "capabilities:{escposPrint:true},"
        + "printEscpos:function(b,c){"
        + "window." + INTERFACE_NAME + ".printEscpos(b,c);"
        + "}"
        + "};"
        + "})();";
  }

  /**
   * Builds the script that resolves a pending {@code callbackId}. The id and any error
   * message are emitted via {@link #jsString}, so neither can break out of its literal.
   */
  static String resolveScript(String callbackId, boolean ok, String message) {
    String result;
    if (ok) {
      result = "{ok:true}";
    } else {
      // A null message is reported with the generic UNEXPECTED text.
      String safe = message == null ? UNEXPECTED : message;
      result = "{ok:false,error:" + jsString(safe) + "}";
    }
    // For example, id 7 with "No printer selected." produces a call with "7" and
    // {ok:false,error:"No printer selected."}. The && guard makes the script do nothing on a page
    // without a resolver.
    return "window.__techcellShellResolve&&window.__techcellShellResolve("
        + jsString(callbackId) + "," + result + ");";
  }

  /**
   * Emits {@code s} as a double-quoted JavaScript string literal, escaping quotes,
   * backslashes, control characters and the U+2028/U+2029 line separators, so the
   * result is safe to embed in injected script. A null {@code s} yields {@code ""}.
   */
  static String jsString(String s) {
    if (s == null) {
      return "\"\"";
    }
    StringBuilder sb = new StringBuilder(s.length() + 2);
    sb.append('"');
    // For example, a"b followed by a newline becomes "a\"b\n" with its surrounding quotes.
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"':  sb.append("\\\""); break;
        case '\n': sb.append("\\n");  break;
        case '\r': sb.append("\\r");  break;
        case '\t': sb.append("\\t");  break;
        case 0x2028: sb.append("\\u2028"); break; // line separator — illegal raw in JS
        case 0x2029: sb.append("\\u2029"); break; // paragraph separator — same
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    sb.append('"');
    return sb.toString();
  }

  /**
   * Base64 decoder (standard alphabet, {@code =} padding, ignores whitespace)
   * returning the decoded bytes. Throws {@link IllegalArgumentException} on a null
   * payload, an illegal character, a digit after padding, or a single leftover digit.
   */
  static byte[] decodeBase64(String s) {
    if (s == null) {
      throw new IllegalArgumentException("payload is null");
    }
    // This is an upper bound, since whitespace and padding also count toward length. For example,
    // 8 characters reserve 9 bytes, while at most 6 can be produced.
    byte[] out = new byte[(s.length() * 3) / 4 + 3];
    int o = 0;
    int quantum = 0;
    int digits = 0;
    int padding = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
        continue;
      }
      // Padding is only counted, not matched against the digit count. Its only effect is that no
      // digit may follow it.
      if (c == '=') {
        padding++;
        continue;
      }
      if (padding > 0) {
        // A real character after padding is malformed.
        throw new IllegalArgumentException("base64 digit after padding at " + i);
      }
      // Characters at or above 128 are outside the 128-entry table and are rejected.
      int v = (c < 128) ? DECODE[c] : -1;
      if (v < 0) {
        throw new IllegalArgumentException("illegal base64 character at " + i);
      }
      // Each digit adds 6 bits. For example, the digits 19, 22, 5 and 46 build 0x4D616E, which
      // gives the bytes 0x4D, 0x61 and 0x6E.
      quantum = (quantum << 6) | v;
      if (++digits == 4) {
        out[o++] = (byte) (quantum >> 16);
        out[o++] = (byte) (quantum >> 8);
        out[o++] = (byte) quantum;
        digits = 0;
        quantum = 0;
      }
    }
    // A trailing partial quantum of 2 or 3 digits yields 1 or 2 bytes.
    if (digits == 2) {
      out[o++] = (byte) (quantum >> 4);
    } else if (digits == 3) {
      out[o++] = (byte) (quantum >> 10);
      out[o++] = (byte) (quantum >> 2);
    } else if (digits == 1) {
      // Six bits are not enough to form a byte.
      throw new IllegalArgumentException("truncated base64: one leftover digit");
    }
    // Copies only the o bytes written, so the slack in the buffer is not returned.
    byte[] result = new byte[o];
    System.arraycopy(out, 0, result, 0, o);
    return result;
  }

  private static final String ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  /**
   * ALPHABET is a compile-time constant, so it is already set when this static initializer runs.
   */
  private static final int[] DECODE = buildDecodeTable();

  private static int[] buildDecodeTable() {
    // Index is the ASCII code, and the value is the digit's position from 0 to 63 in ALPHABET.
    // Every other entry stays -1, which marks it as illegal.
    int[] t = new int[128];
    java.util.Arrays.fill(t, -1);
    for (int i = 0; i < ALPHABET.length(); i++) {
      t[ALPHABET.charAt(i)] = i;
    }
    return t;
  }
}
