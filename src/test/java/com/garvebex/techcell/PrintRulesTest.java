package com.garvebex.techcell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the print job rests on: payload decoding, script quoting, chunking, chooser order. */
public class PrintRulesTest {

  @Test
  public void decodeBase64TakesPaddedTailsAndWhitespaceAndRejectsMalformedPayloads() {
    assertArrayEquals("Man".getBytes(), ShellBridge.decodeBase64("TWFu"));
    assertArrayEquals("Ma".getBytes(), ShellBridge.decodeBase64("TW E=\n"));
    assertArrayEquals("M".getBytes(), ShellBridge.decodeBase64("TQ=="));
    assertArrayEquals(new byte[] {(byte) 0xfb, (byte) 0xff}, ShellBridge.decodeBase64("+/8="));
    for (String bad : new String[] {null, "TQ==TQ==", "TW-u", "TWFuT", "TWé="}) {
      try {
        ShellBridge.decodeBase64(bad);
        fail("accepted " + bad);
      } catch (IllegalArgumentException expected) {
        // the job turns this into "The receipt could not be prepared."
      }
    }
  }

  @Test
  public void jsStringKeepsEveryCharacterInsideTheLiteral() {
    assertEquals("\"a\\\"b\\\\c\\n\\r\\t\\u2028\\u2029\\u0001</\"",
        ShellBridge.jsString("a\"b\\c\n\r\t\u2028\u2029\u0001</"));
    assertEquals("\"\"", ShellBridge.jsString(null));
    assertEquals("window.__techcellShellResolve&&window.__techcellShellResolve("
            + "\"7\\\");x(\",{ok:false,error:\"The receipt could not be printed.\"});",
        ShellBridge.resolveScript("7\");x(", false, null));
  }

  @Test
  public void writeChunkedSendsFlushedChunksOfAtMostChunkBytes() throws Exception {
    final List<Integer> chunks = new ArrayList<>();
    final int[] flushes = {0};
    OutputStream out = new OutputStream() {
      @Override
      public void write(int b) {
        fail("single-byte write");
      }

      @Override
      public void write(byte[] b, int off, int len) {
        chunks.add(len);
      }

      @Override
      public void flush() {
        flushes[0]++;
      }
    };
    ThermalPrinter.writeChunked(new byte[5000], out);
    assertEquals(Arrays.asList(2048, 2048, 904), chunks);
    assertEquals(3, flushes[0]);

    chunks.clear();
    ThermalPrinter.writeChunked(new byte[0], out);
    assertEquals(0, chunks.size());
  }

  @Test
  public void orderedPutsImagingDevicesFirstAndHidesNone() {
    PrinterPicker.Candidate a = new PrinterPicker.Candidate("A", "01", false);
    PrinterPicker.Candidate b = new PrinterPicker.Candidate("B", "02", true);
    PrinterPicker.Candidate c = new PrinterPicker.Candidate(null, "03", false);
    PrinterPicker.Candidate d = new PrinterPicker.Candidate("D", "04", true);
    assertEquals(Arrays.asList(b, d, a, c), PrinterPicker.ordered(Arrays.asList(a, b, c, d)));
    assertEquals("03", PrinterPicker.label(c));
  }
}
