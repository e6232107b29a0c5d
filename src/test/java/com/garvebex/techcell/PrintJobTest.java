/*
 * Sends a print request into the started app the way the page does: a Base64 payload and an id are
 * passed to printEscpos on the ShellBridge object registered on the WebView, and the test waits
 * for the JavaScript that resolves that id. Setup grants BLUETOOTH_CONNECT, enables the adapter
 * and starts MainActivity. Helpers pair devices, stage the socket the app will write to, and read
 * back the bytes that reached it. Every wait pumps the main looper until a dialog or the resolve
 * script appears, and fails after ten seconds. The tests cover the chooser on the first print,
 * reuse of the saved printer, recovery from an unreachable one, and each fault message.
 */
package com.garvebex.techcell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The print job from the page's printEscpos call to its resolve script, in the started app. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {

  /**
   * Bytes the page sends; each successful print must deliver them to the socket unchanged.
   */
  private static final byte[] RECEIPT = {0x1b, 0x40, 'T', 'o', 't', 'a', 'l', '\n', 0x1d, 0x56, 0};
  private static final String SPEAKER_MAC = "00:11:22:33:44:55";
  private static final String PRINTER_MAC = "66:77:88:99:AA:BB";

  private Application app;
  private BluetoothAdapter adapter;
  private MainActivity activity;
  private WebView web;
  private ShellBridge page;

  @Before
  public void startTheAppWithBluetooth() {
    // The WebView package and the shadow reset must be in place before the activity is built, or
    // no interface would be registered for page to read.
    new MainActivityStartTest().standInForThePhonesWebView();
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = activity.getBridge().getWebView();
    // The cast holds only while the WebView feature is supported, since otherwise nothing is
    // registered under this name.
    page = (ShellBridge) shadowOf(web).getJavascriptInterface(ShellBridge.INTERFACE_NAME);
  }

  private BluetoothDevice device(String mac, String name, int deviceClass) {
    BluetoothDevice d = adapter.getRemoteDevice(mac);
    shadowOf(d).setName(name);
    // The BluetoothClass is built reflectively from the raw int passed in, so the chooser's
    // ordering sees that class.
    shadowOf(d).setBluetoothClass(ReflectionHelpers.callConstructor(
        BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
    return d;
  }

  /**
   * Each call replaces the whole bonded set, and pair() with no arguments leaves none. The
   * LinkedHashSet keeps argument order, so any reordering in the chooser comes from the app
   * itself.
   */
  private void pair(BluetoothDevice... devices) {
    Set<BluetoothDevice> bonded = new LinkedHashSet<>();
    for (BluetoothDevice d : devices) bonded.add(d);
    shadowOf(adapter).setBondedDevices(bonded);
  }

  /** The socket the next print connects through (the shadow hands one out for every device). */
  private BluetoothSocket nextSocket(BluetoothDevice d) throws Exception {
    // Clearing the shadow's static socket makes the next call create a fresh one, which the shadow
    // then hands out for every device, including the one the app connects to. This must therefore
    // be called before each print that is expected to succeed.
    ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
    return d.createRfcommSocketToServiceRecord(UUID.randomUUID());
  }

  private void print(byte[] receipt, String id) {
    page.printEscpos(Base64.getEncoder().encodeToString(receipt), id);
  }

  /** Runs the main looper, which the blocked worker waits on, until the condition holds. */
  private void runUiUntil(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) fail("timed out waiting for the print worker");
      // Runs the tasks queued on the main looper, then sleeps so the print thread can make
      // progress before the condition is checked again.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  private String awaitResolve(String id) throws InterruptedException {
    runUiUntil(() -> {
      String js = shadowOf(web).getLastEvaluatedJavascript();
      // Looks for the id in its quoted form, so a wait for "r1" is not satisfied by a script for
      // "r10".
      return js != null && js.contains(ShellBridge.jsString(id));
    });
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  private AlertDialog awaitChooser() throws InterruptedException {
    runUiUntil(() -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().isShowing());
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String title(AlertDialog chooser) {
    return ((TextView) chooser.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
  }

  private static byte[] received(BluetoothSocket socket) throws Exception {
    InputStream sink = shadowOf(socket).getOutputStreamSink();
    // available() gives the full count written so far, and the assertion checks that one read
    // returns all of it.
    byte[] got = new byte[sink.available()];
    assertEquals(got.length, sink.read(got));
    return got;
  }

  @Test
  public void firstPrintChoosesTheImagingPrinterAndTheNextGoesStraightToIt() throws Exception {
    BluetoothDevice speaker = device(SPEAKER_MAC, "Speaker", 0x0400);
    // The speaker is paired first, yet the printer is expected in row 0, so the order comes from
    // the device class and not from pairing order.
    BluetoothDevice printer = device(PRINTER_MAC, "Receipt printer", 0x0600);
    pair(speaker, printer);
    BluetoothSocket socket = nextSocket(printer);

    print(RECEIPT, "r1");
    AlertDialog chooser = awaitChooser();
    assertEquals("Choose your receipt printer", title(chooser));
    ListAdapter rows = chooser.getListView().getAdapter();
    // Each row reads as the name, a newline, then the MAC.
    assertEquals("Receipt printer\n" + PRINTER_MAC, rows.getItem(0));
    assertEquals("Speaker\n" + SPEAKER_MAC, rows.getItem(1));
    chooser.getListView().performItemClick(null, 0, 0);

    assertEquals(ShellBridge.resolveScript("r1", true, null), awaitResolve("r1"));
    // Choosing a row saves that device's MAC for later prints.
    assertEquals(PRINTER_MAC, ThermalPrinter.savedPrinterMac(app));
    assertArrayEquals(RECEIPT, received(socket));

    // The second print needs a fresh socket; assertSame below shows no new dialog opened, so the
    // saved printer was used directly.
    socket = nextSocket(printer);
    print(RECEIPT, "r2");
    assertEquals(ShellBridge.resolveScript("r2", true, null), awaitResolve("r2"));
    assertSame(chooser, ShadowDialog.getLatestDialog());
    assertArrayEquals(RECEIPT, received(socket));
  }

  @Test
  public void unreachableSavedPrinterPromptsOnceMoreAndPrintsToTheNewPick() throws Exception {
    BluetoothDevice printer = device(PRINTER_MAC, "Receipt printer", 0x0600);
    pair(printer);
    // The saved value cannot be reached, so the app falls back to the chooser, under a different
    // title.
    ThermalPrinter.savePrinterMac(app, "not-a-mac");
    BluetoothSocket socket = nextSocket(printer);

    print(RECEIPT, "r3");
    AlertDialog chooser = awaitChooser();
    assertEquals("Could not reach that printer — choose another", title(chooser));
    chooser.getListView().performItemClick(null, 0, 0);

    assertEquals(ShellBridge.resolveScript("r3", true, null), awaitResolve("r3"));
    assertEquals(PRINTER_MAC, ThermalPrinter.savedPrinterMac(app));
    assertArrayEquals(RECEIPT, received(socket));
  }

  @Test
  public void faultsResolveNotOkWithTheirMessage() throws Exception {
    page.printEscpos("not base64!", "bad");
    assertEquals(ShellBridge.resolveScript("bad", false, "The receipt could not be prepared."),
        awaitResolve("bad"));

    // The faults run in sequence and share state: the pairing, the saved MAC and the adapter's
    // enabled flag carry over from one step to the next.
    pair();
    print(RECEIPT, "none-paired");
    assertEquals(ShellBridge.resolveScript("none-paired", false,
            "No Bluetooth printer is paired. Pair one in Android settings first."),
        awaitResolve("none-paired"));

    pair(device(PRINTER_MAC, "Receipt printer", 0x0600));
    print(RECEIPT, "cancelled");
    awaitChooser().cancel();
    assertEquals(ShellBridge.resolveScript("cancelled", false, "No printer selected."),
        awaitResolve("cancelled"));

    ThermalPrinter.savePrinterMac(app, PRINTER_MAC);
    // With a MAC saved, no chooser is shown, so the disabled adapter is the fault reported.
    shadowOf(adapter).setEnabled(false);
    print(RECEIPT, "off");
    assertEquals(ShellBridge.resolveScript("off", false, "Bluetooth is off."), awaitResolve("off"));

    // The adapter is still off at this point, yet the permission message is expected, so the app
    // checks the permission before checking the adapter.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    print(RECEIPT, "declined");
    runUiUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
    assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    // Robolectric does not answer the request, so the denial is delivered by calling
    // onRequestPermissionsResult directly.
    activity.onRequestPermissionsResult(9001,
        new String[] {Manifest.permission.BLUETOOTH_CONNECT},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(ShellBridge.resolveScript("declined", false,
            "TechCell needs Bluetooth permission to print."),
        awaitResolve("declined"));
  }
}
