/*
 * Prints raw receipt bytes to a saved Bluetooth printer and manages which printer is saved. The
 * printer's MAC lives in private shared preferences: savePrinterMac stores it, and print reads it
 * back through savedPrinterMac. print checks the adapter, opens an RFCOMM link through connect's
 * fallback chain, streams the bytes with writeChunked, then waits briefly before closing. Every
 * failure becomes a ShellBridge.PrintFault carrying one of the user-facing reason strings.
 * pairedDevices, isLikelyPrinter and displayName supply the list a user picks from.
 */
package com.garvebex.techcell;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class ThermalPrinter {

    private static final String TAG = "TechCellShell";
    private static final String PREFS = "techcell_shell";
    /**
     * Shared by savedPrinterMac and savePrinterMac, so both read and write the same preference
     * entry.
     */
    static final String KEY_PRINTER_MAC = "printer_mac";

    /** Classic Serial-Port-Profile UUID used by thermal printers. */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Max bytes per write chunk. */
    static final int CHUNK_BYTES = 2048;

    /** Pause between chunks. */
    private static final long CHUNK_PAUSE_MS = 20;

    /** Hold the socket open after the last byte so it drains before close. */
    private static final long DRAIN_MS = 300;

    /* User-facing failure reasons. */
    static final String NO_PRINTER = "No printer selected.";
    static final String BLUETOOTH_OFF = "Bluetooth is off.";
    static final String UNREACHABLE = "Could not reach the printer.";
    static final String WRITE_FAILED = "The printer stopped responding mid-receipt.";
    static final String NO_ADAPTER = "This device has no Bluetooth.";
    static final String NOT_PERMITTED = "TechCell needs Bluetooth permission to print.";

    private ThermalPrinter() {
    }

    /** Last five characters of the MAC, for log lines. */
    static String redactMac(String mac) {
        // Input shorter than five characters logs as "??". Otherwise only an ellipsis plus the
        // last five characters is logged, which for a colon-separated MAC is the final two octets.
        if (mac == null || mac.length() < 5) return "??";
        return "\u2026" + mac.substring(mac.length() - 5);
    }

    /**
     * Feed the bytes to the stream in chunks, flushing each one, with a short
     * pause between them.
     */
    static void writeChunked(byte[] data, OutputStream out)
            throws IOException, InterruptedException {
        int offset = 0;
        while (offset < data.length) {
            // For 5000 bytes the chunks are 2048, 2048 and 904, with two pauses in between. Empty
            // data writes nothing and never flushes.
            int len = Math.min(CHUNK_BYTES, data.length - offset);
            out.write(data, offset, len);
            out.flush();
            offset += len;
            // No pause follows the final chunk, because DRAIN_MS covers the wait before close.
            if (offset < data.length) {
                Thread.sleep(CHUNK_PAUSE_MS);
            }
        }
    }

    /**
     * Print raw bytes to the saved printer. Blocks the caller — invoke
     * off the UI thread. Throws {@link ShellBridge.PrintFault} carrying one of
     * the user-facing reasons above.
     */
    static void print(Context context, byte[] bytes) throws ShellBridge.PrintFault {
        String mac = savedPrinterMac(context);
        if (mac == null) {
            throw new ShellBridge.PrintFault(NO_PRINTER);
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new ShellBridge.PrintFault(NO_ADAPTER);
        }
        if (!adapter.isEnabled()) {
            throw new ShellBridge.PrintFault(BLUETOOTH_OFF);
        }

        BluetoothSocket socket = null;
        // Lets the IOException handler tell a failed connect (UNREACHABLE) apart from a failure
        // after the link was up (WRITE_FAILED).
        boolean connected = false;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            try {
                // An ongoing discovery scan slows RFCOMM connects, so it is stopped before
                // connecting.
                adapter.cancelDiscovery();
            } catch (SecurityException ignored) {
                // Not fatal — discovery just keeps running.
            }

            socket = connect(device);
            // Set only after connect returns, so any IOException from here on is reported as a
            // mid-receipt write failure.
            connected = true;

            writeChunked(bytes, socket.getOutputStream());

            // Let the bytes leave the radio before we tear the link down.
            Thread.sleep(DRAIN_MS);
            Log.i(TAG, "printed " + bytes.length + " bytes to " + redactMac(mac));
        } catch (SecurityException e) {
            // BLUETOOTH_CONNECT not granted.
            Log.w(TAG, "BLUETOOTH_CONNECT not granted at print time", e);
            throw new ShellBridge.PrintFault(NOT_PERMITTED, e);
        } catch (IllegalArgumentException e) {
            // Saved MAC is malformed.
            Log.w(TAG, "saved printer address is not usable: " + redactMac(mac), e);
            // getRemoteDevice rejects a string that is not a valid MAC with
            // IllegalArgumentException.
            throw new ShellBridge.PrintFault(UNREACHABLE, e);
        } catch (IOException e) {
            if (connected) {
                // Connected, then failed mid-stream.
                Log.w(TAG, "write failed mid-receipt to " + redactMac(mac), e);
                throw new ShellBridge.PrintFault(WRITE_FAILED, e);
            }
            Log.w(TAG, "could not connect to " + redactMac(mac), e);
            throw new ShellBridge.PrintFault(UNREACHABLE, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption after
            // the fault is thrown.
            Thread.currentThread().interrupt();
            throw new ShellBridge.PrintFault(WRITE_FAILED, e);
        } finally {
            // Runs on success and on every failure after connect returned. Errors from close are
            // ignored so they cannot replace the fault already being thrown.
            closeQuietly(socket);
        }
    }

    /**
     * Try the secure and insecure SPP UUID records first, then fall back to a
     * reflected channel-1 socket. If all fail, the insecure attempt's error is thrown.
     */
    private static BluetoothSocket connect(BluetoothDevice device) throws IOException {
        // Holds the secure attempt's error, then the insecure one's, which is the one the caller
        // finally sees.
        IOException last;
        BluetoothSocket s = null;
        try {
            s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            Log.i(TAG, "connected via secure SPP service record");
            return s;
        } catch (IOException e) {
            Log.i(TAG, "secure SPP connect failed (" + e.getMessage() + "); trying insecure");
            last = e;
            closeQuietly(s);
        }

        s = null;
        try {
            s = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            s.connect();
            Log.i(TAG, "connected via insecure SPP service record");
            return s;
        } catch (IOException e) {
            Log.i(TAG, "insecure SPP connect failed (" + e.getMessage() + "); trying channel 1");
            last = e;
            closeQuietly(s);
        }

        s = null;
        try {
            // Any exception here, whether a missing method, a failed invoke or a refused connect,
            // is caught by the broad catch below.
            Method m = device.getClass().getMethod("createRfcommSocket", int.class);
            s = (BluetoothSocket) m.invoke(device, 1);
            s.connect();
            Log.i(TAG, "connected via reflected channel-1 socket");
            return s;
        } catch (Exception e) {
            Log.i(TAG, "channel-1 connect failed (" + e.getMessage() + ")");
            closeQuietly(s);
            // The channel-1 error is only logged. The caller receives the insecure SPP failure.
            throw last;
        }
    }

    /** Close a socket if there is one. An error from close is ignored so it replaces no other. */
    private static void closeQuietly(BluetoothSocket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Paired (bonded) devices, with anything that looks like a printer sorted
     * to the top. The full list is still offered.
     */
    static List<BluetoothDevice> pairedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns an empty list when there is no adapter or Bluetooth is off. A SecurityException
        // returns whatever was collected before it.
        if (adapter == null || !adapter.isEnabled()) return devices;
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            for (BluetoothDevice d : bonded) {
                if (isLikelyPrinter(d)) {
                    // Inserting at the front puts likely printers first, in the reverse of the
                    // set's iteration order. Other devices keep their order after them.
                    devices.add(0, d);
                } else {
                    devices.add(d);
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "BLUETOOTH_CONNECT not granted when listing paired devices");
        }
        return devices;
    }

    static boolean isLikelyPrinter(BluetoothDevice device) {
        try {
            BluetoothClass cls = device.getBluetoothClass();
            if (cls == null) return false;
            // Only the IMAGING major class counts. Devices with no class, or hidden behind a
            // missing permission, are treated as non-printers.
            return cls.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING;
        } catch (SecurityException e) {
            return false;
        }
    }

    static String savedPrinterMac(Context context) {
        // Null means no printer was ever saved, and print turns that into NO_PRINTER.
        return prefs(context).getString(KEY_PRINTER_MAC, null);
    }

    static void savePrinterMac(Context context, String mac) {
        // apply writes asynchronously, but the in-memory value is visible to savedPrinterMac at
        // once.
        prefs(context).edit().putString(KEY_PRINTER_MAC, mac).apply();
    }

    /** Best-effort friendly name — falls back to the MAC if names are hidden. */
    static String displayName(BluetoothDevice device) {
        try {
            String n = device.getName();
            if (n != null && !n.isEmpty()) return n;
            // A null or empty name falls back to the MAC so the list never shows a blank entry.
            return device.getAddress();
        } catch (SecurityException e) {
            return device.getAddress();
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Both the MAC reader and the writer go through this one private preferences file.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
