package com.quametix.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterTest {
    private FakePrinter printer;

    @After
    public void stopPrinter() throws Exception {
        if (printer != null) {
            printer.close();
        }
    }

    @Test
    public void productTicketsComeOnePerProductEachCut() throws Exception {
        // 2 options and 1 topping of quantity > 0 on a short name: 84 + 38 + 350 = 472 rows; a
        // printName that needs two lines adds 46; a blank printName falls back to the short name.
        assertPrints(0, "product-tickets.json", "reset", "image 72x472", "cut", "image 72x396", "cut", "image 72x350", "cut");
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.msg.equals("Native Print: Start draw info: detailId: D-1001");
        }
        assertTrue("the log call got the ticket's first line", logged);
    }

    @Test
    public void orderSlipIsOneImageForAllProducts() throws Exception {
        // 185 for the product with 2 options and a topping, 40 + 71 for the wrapped name, 310.
        assertPrints(1, "order-slip.json", "reset", "image 72x606", "cut");
    }

    @Test
    public void billOrderHeightFollowsItsBudget() throws Exception {
        // 40 + 32 + 32 for the line with an option and a topping, 40 + 32 for the wrapped name,
        // 40 for the discount, 740, and 40 for each of the 2 payments.
        assertPrints(2, "bill-order.json", "reset", "image 72x1036", "cut");
    }

    @Test
    public void billCheckHeightFollowsItsBudget() throws Exception {
        assertPrints(3, "bill-check.json", "reset", "image 72x820", "cut");
    }

    @Test
    public void invoiceIsDrawnWideAndTurned() throws Exception {
        assertPrints(4, "invoice.json", "reset", "image 72x1460", "cut");
    }

    @Test
    public void shiftCardGrowsByOtherPayments() throws Exception {
        assertPrints(5, "shift-card.json", "reset", "image 72x" + (1388 + 2 * 35), "cut");
        JSONObject noOtherPayment = ReactHost.load("examples/shift-card.json");
        noOtherPayment.remove("list_other_payment");
        assertPrints(5, noOtherPayment, "reset", "image 72x1388", "cut");
    }

    @Test
    public void qrCodeTextWithNewlineTakesTwoLines() throws Exception {
        assertPrints(6, "qr-code.json", "reset", "image 72x" + (350 + 460), "cut");
        JSONObject oneLine = ReactHost.load("examples/qr-code.json").put("qrCode_text", "https://order.example.com/table/A-1");
        assertPrints(6, oneLine, "reset", "image 72x" + (350 + 430), "cut");
    }

    @Test
    public void openCashBoxPulsesTheDrawer() throws Exception {
        assertPrints(7, new JSONObject(), "reset", "drawer");
    }

    @Test
    public void checkConnectPrinterSendsResetAndFailsWithoutPrinter() throws Exception {
        assertPrints(8, new JSONObject(), "reset");
        assertEquals(1, ReactHost.print("127.0.0.1", new JavaOnlyMap(), 8).getInt("status"));
    }

    @Test
    public void allBillComesInSlicesAndCutsOnlyWhenLast() throws Exception {
        // 80, the report's 1388 + 2 x 35, then 570 and 545 for the two orders: 2653 rows.
        assertPrints(9, "all-bill.json", "reset", "image 72x1800", "image 72x853", "cut");
        JSONObject notLast = ReactHost.load("examples/all-bill.json").put("isLast", false);
        assertPrints(9, notLast, "reset", "image 72x1800", "image 72x853");
        JSONObject noOtherPayment = ReactHost.load("examples/all-bill.json");
        noOtherPayment.remove("list_other_payment");
        assertPrints(9, noOtherPayment, "reset", "image 72x1800", "image 72x783", "cut");
    }

    @Test
    public void orderDetailHeightFollowsItsBudget() throws Exception {
        // 42 for each product, option and topping row, 32 for the wrapped name, and 525.
        assertPrints(10, "order-detail.json", "reset", "image 72x725", "cut");
        // An option name that fits in 220 px alone, but not with its price, takes one row; the
        // footer, drawn last and turned to the top, keeps the margin that the budget leaves.
        JSONObject option = ReactHost.load("examples/order-detail.json");
        option.getJSONArray("products").getJSONObject(0).getJSONArray("options").getJSONObject(0)
                .getJSONArray("type").getJSONObject(1).put("name", "大盛り特製ダレ");
        assertTrue(blankRowsOnTop(assertPrints(10, option, "reset", "image 72x725", "cut")) > 20);
    }

    @Test
    public void unknownRequestSendsNothing() throws Exception {
        printer = new FakePrinter();
        ReadableMap result = ReactHost.print("127.0.0.1", new JavaOnlyMap(), 42);
        assertEquals(0, result.getInt("status"));
        assertEquals("no value", result.getString("err_message"));
        Thread.sleep(300);
        assertEquals(0, printer.received(0).length);
    }

    @Test
    public void printerThatDoesNotAnswerIsUnconnected() throws Exception {
        ReadableMap result = ReactHost.print("127.0.0.1", ReactHost.toReadableMap(ReactHost.load("examples/bill-check.json")), 3);
        assertEquals(1, result.getInt("status"));
        assertEquals("unconnected printer", result.getString("err_message"));
    }

    @Test
    public void missingRequiredKeyGivesTheJsonError() throws Exception {
        printer = new FakePrinter();
        JSONObject params = ReactHost.load("examples/bill-order.json");
        params.remove("usePreTax");
        ReadableMap result = ReactHost.print("127.0.0.1", ReactHost.toReadableMap(params), 2);
        assertEquals(1, result.getInt("status"));
        assertEquals("No value for usePreTax", result.getString("err_message"));
    }

    private void assertPrints(int req, String example, String... expected) throws Exception {
        assertPrints(req, ReactHost.load("examples/" + example), expected);
    }

    /** Prints through the module to a printer that closes after the job; checks what it got. */
    private byte[] assertPrints(int req, JSONObject params, String... expected) throws Exception {
        printer = new FakePrinter();
        ReadableMap result = ReactHost.print("127.0.0.1", ReactHost.toReadableMap(params), req);
        assertEquals("status, with err_message " + result.getString("err_message"), 0, result.getInt("status"));
        assertEquals("", result.getString("err_message"));
        byte[] received = printer.received(1);
        assertEquals(Arrays.asList(expected), commands(received));
        printer.close();
        return received;
    }

    /** Counts the blank rows at the top of the first raster image, which follows the reset. */
    static int blankRowsOnTop(byte[] b) {
        int bytesByRow = (b[6] & 0xFF) + ((b[7] & 0xFF) << 8);
        int k = 10;
        while (b[k] == 0) {
            k++;
        }
        return (k - 10) / bytesByRow;
    }

    /** Reads the printer's stream: reset, each GS v 0 image (bytes a row x rows), cut, drawer. */
    static List<String> commands(byte[] b) {
        List<String> commands = new ArrayList<>();
        int i = 0;
        while (i < b.length) {
            if (at(b, i, 0x1B, 0x40)) {
                commands.add("reset");
                i += 2;
            } else if (at(b, i, 0x1D, 0x56, 0x01, 0x1B, 0x42, 0x03, 0x02)) {
                commands.add("cut");
                i += 7;
            } else if (at(b, i, 0x1B, 0x70)) {
                commands.add("drawer");
                i += 5;
            } else if (at(b, i, 0x1D, 0x76, 0x30, 0x00)) {
                int bytesByRow = (b[i + 4] & 0xFF) + ((b[i + 5] & 0xFF) << 8);
                int rows = (b[i + 6] & 0xFF) + ((b[i + 7] & 0xFF) << 8);
                int end = i + 8 + bytesByRow * rows;
                boolean dark = false;
                for (int k = i + 8; k < end; k++) {
                    dark |= b[k] != 0;
                }
                commands.add((dark ? "image " : "blank image ") + bytesByRow + "x" + rows);
                i = end;
            } else {
                commands.add(String.format("byte %02X", b[i]));
                i++;
            }
        }
        return commands;
    }

    private static boolean at(byte[] b, int i, int... bytes) {
        for (int k = 0; k < bytes.length; k++) {
            if (i + k >= b.length || (b[i + k] & 0xFF) != bytes[k]) {
                return false;
            }
        }
        return true;
    }

    /** A printer on 127.0.0.1:9100 that records every byte of every connection, one at a time. */
    static class FakePrinter implements Runnable {
        private final ServerSocket server = new ServerSocket();
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final Thread thread = new Thread(this);
        private int finished;

        FakePrinter() throws IOException {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9100));
            thread.start();
        }

        @Override
        public void run() {
            while (!server.isClosed()) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        synchronized (this) {
                            bytes.write(buffer, 0, n);
                        }
                    }
                } catch (IOException closed) {
                    // the test closed the printer
                }
                synchronized (this) {
                    finished++;
                    notifyAll();
                }
            }
        }

        /** Waits until the given number of connections have ended, then returns all they sent. */
        synchronized byte[] received(int connections) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (finished < connections && System.currentTimeMillis() < end) {
                wait(end - System.currentTimeMillis());
            }
            return bytes.toByteArray();
        }

        /** Returns once the port is free again: the socket is closed by the thread in accept(). */
        void close() throws IOException, InterruptedException {
            server.close();
            thread.join(5000);
        }
    }
}
