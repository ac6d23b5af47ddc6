package com.quametix.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterTest {
    private static final byte[] RESET = {0x1B, 0x40};

    private FakePrinter printer;

    @After
    public void stopPrinter() throws IOException {
        if (printer != null) {
            printer.close();
        }
    }

    @Test
    public void checkConnectPrinterSendsResetAndFailsWithoutPrinter() throws Exception {
        printer = new FakePrinter();
        ReadableMap result = ReactHost.print("127.0.0.1", new JavaOnlyMap(), 8);
        assertEquals(0, result.getInt("status"));
        assertEquals("", result.getString("err_message"));
        assertArrayEquals(RESET, printer.received(1));
        printer.close();
        printer = null;

        assertEquals(1, ReactHost.print("127.0.0.1", new JavaOnlyMap(), 8).getInt("status"));
    }

    /** A printer on 127.0.0.1:9100 that records every byte of every connection, one at a time. */
    static class FakePrinter implements Runnable {
        private final ServerSocket server = new ServerSocket();
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private int finished;

        FakePrinter() throws IOException {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9100));
            new Thread(this).start();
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

        void close() throws IOException {
            server.close();
        }
    }
}
