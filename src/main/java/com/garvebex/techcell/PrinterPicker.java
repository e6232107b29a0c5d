/*
 * Builds the printer chooser from bonded Bluetooth devices, putting imaging-class devices ahead of
 * the rest, and blocks a worker thread until the merchant picks one. MainActivity first calls
 * pairedCandidates to check that something is paired, then promptForPrinter. promptForPrinter
 * enumerates again, shows the dialog on the UI thread, and waits on a latch that the item click,
 * the Cancel button, dialog cancellation or its dismissal releases.
 */
package com.garvebex.techcell;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the paired Bluetooth devices and shows the printer chooser.
 *
 * <p>Classification is report-only: devices of the imaging major class are listed
 * FIRST, but nothing is excluded, so every paired device is still offered.
 *
 * <p>Only paired (bonded) devices are enumerated; with nothing paired this returns
 * zero candidates.
 */
final class PrinterPicker {

  private static final String TAG = "TechCellShell";

  /** One candidate row in the chooser. {@code imaging} ranks it first (NOT the sole route). */
  static final class Candidate {
    final String name; // may be null or empty
    final String address; // the connection key
    final boolean imaging; // imaging major device class ⇒ sort first

    Candidate(String name, String address, boolean imaging) {
      this.name = name;
      this.address = address;
      this.imaging = imaging;
    }
  }

  private PrinterPicker() {}

  /**
   * Orders candidates for the chooser: imaging rows first, then the rest, keeping
   * the incoming order within each group. Nothing is hidden.
   */
  static List<Candidate> ordered(List<Candidate> in) {
    // A stable partition: for input A, B(imaging), C, D(imaging), the result is B, D, A, C.
    List<Candidate> first = new ArrayList<>();
    List<Candidate> rest = new ArrayList<>();
    for (Candidate c : in) {
      if (c.imaging) first.add(c);
      else rest.add(c);
    }
    first.addAll(rest);
    return first;
  }

  /** The visible label for a candidate: "Name\naddress" or just the address. */
  static String label(Candidate c) {
    // For example, a device named P1 gives two lines, "P1" and then its address. A null or empty
    // name shows the address alone.
    return (c.name == null || c.name.isEmpty()) ? c.address : c.name + "\n" + c.address;
  }

  /**
   * Enumerates the paired devices, ordered imaging-first. Requires BLUETOOTH_CONNECT
   * (the caller is responsible for granting it first).
   */
  static List<Candidate> pairedCandidates() {
    List<Candidate> out = new ArrayList<>();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // A missing or switched-off adapter returns an empty list, so callers treat it the same as
    // having nothing paired.
    if (adapter == null || !adapter.isEnabled()) return out;
    try {
      // A SecurityException anywhere in this loop stops enumeration, and the rows gathered so far
      // are still ordered and returned.
      for (BluetoothDevice d : adapter.getBondedDevices()) {
        boolean imaging = false;
        try {
          BluetoothClass bc = d.getBluetoothClass();
          if (bc != null && bc.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
            imaging = true;
          }
        } catch (SecurityException ignored) {
          // class unreadable ⇒ not ranked first
        }
        out.add(new Candidate(ThermalPrinter.displayName(d), d.getAddress(), imaging));
      }
    } catch (SecurityException e) {
      android.util.Log.w(TAG, "BLUETOOTH_CONNECT not granted when listing paired devices");
    }
    return ordered(out);
  }

  /**
   * Shows the chooser on the UI thread and BLOCKS the calling (print/worker) thread
   * until the merchant decides. Returns the chosen address, or null if they cancelled
   * or there were no candidates. The caller persists the result. Never call from the
   * UI thread.
   */
  static String promptForPrinter(Activity activity, String title) {
    // This list is fixed for the dialog's lifetime, and the dialog's which index points into it.
    final List<Candidate> candidates = pairedCandidates();
    if (candidates.isEmpty()) return null;

    // The latch's countDown and await order the write to chosen before the read below, and
    // AtomicReference carries the value between the two threads.
    final AtomicReference<String> chosen = new AtomicReference<>(null);
    final CountDownLatch decided = new CountDownLatch(1);
    final String[] labels = new String[candidates.size()];
    for (int i = 0; i < candidates.size(); i++) labels[i] = label(candidates.get(i));

    // Each way of closing the dialog counts the latch down. Any extra countDown on a latch already
    // at zero has no effect.
    activity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(
                    labels,
                    (dialog, which) -> {
                      chosen.set(candidates.get(which).address);
                      decided.countDown();
                    })
                .setNegativeButton("Cancel", (dialog, which) -> decided.countDown())
                .setOnCancelListener(dialog -> decided.countDown())
                .setOnDismissListener(dialog -> decided.countDown())
                .show();
          }
        });

    try {
      // Waits with no timeout. If called on the UI thread, the dialog runnable queued above could
      // never run.
      decided.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      // The interrupt flag is restored, and an interrupt is reported as a cancel.
      return null;
    }
    return chosen.get();
  }
}
