/*
 * Stand-in for a network ESC/POS receipt printer (a device: not rebuilt here). It listens on
 * 127.0.0.1:9100, the module's port, reads each connection to its end, and turns what it got into
 * what a printer would give: each GS v 0 raster image becomes a PNG page in the out folder (black
 * dots on white), and one line is printed per command met.
 *
 * Run with the JDK alone: java stubs/printer/ReceiptPrinter.java <out-folder>
 */

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

public class ReceiptPrinter {
    private static int pages;

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/printer/ReceiptPrinter.java <out-folder>");
            System.exit(2);
        }
        File out = new File(args[0]);
        out.mkdirs();
        try (ServerSocket server = new ServerSocket(9100, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("printer listening on 127.0.0.1:9100, pages go to " + out.getPath());
            while (true) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    System.out.println("connection from " + socket.getRemoteSocketAddress());
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    // Nothing is interpreted until the client closes the connection, whereas a
                    // printer acts on each command as its bytes arrive.
                    in.transferTo(received);
                    interpret(received.toByteArray(), out);
                    System.out.println("connection closed");
                } catch (IOException e) {
                    System.out.println("connection failed: " + e.getMessage());
                }
            }
        }
    }

    private static void interpret(byte[] b, File out) throws IOException {
        StringBuilder unknown = new StringBuilder();
        int i = 0;
        while (i < b.length) {
            int length = 0;
            String line = null;
            if (startsWith(b, i, 0x1B, 0x40)) {
                length = 2;
                line = "reset (ESC @)";
            } else if (startsWith(b, i, 0x1D, 0x76, 0x30) && i + 8 <= b.length) {
                // The mode byte b[i + 3] is never read, so each image is drawn one dot per bit; an
                // ESC/POS printer doubles the width, the height or both for modes 1 to 3.
                int bytesByRow = u(b[i + 4]) + (u(b[i + 5]) << 8);
                int height = u(b[i + 6]) + (u(b[i + 7]) << 8);
                length = 8 + bytesByRow * height;
                if (i + length > b.length) {
                    line = "raster " + bytesByRow * 8 + "x" + height + " cut short: "
                            + (b.length - i - 8) + " of " + (length - 8) + " data bytes";
                    length = b.length - i;
                } else {
                    line = "raster " + bytesByRow * 8 + "x" + height + " -> " + page(b, i + 8, bytesByRow, height, out);
                }
            } else if (startsWith(b, i, 0x1D, 0x56) && i + 2 < b.length) {
                int mode = u(b[i + 2]);
                length = (mode == 65 || mode == 66) ? 4 : 3;
                line = "cut (GS V " + mode + ")";
            } else if (startsWith(b, i, 0x1B, 0x42) && i + 3 < b.length) {
                length = 4;
                line = "buzzer (ESC B " + u(b[i + 2]) + " times, " + u(b[i + 3]) + " x 50 ms)";
            } else if (startsWith(b, i, 0x1B, 0x70) && i + 4 < b.length) {
                length = 5;
                line = "drawer pulse (ESC p pin " + u(b[i + 2]) + ", on " + u(b[i + 3]) * 2 + " ms, off " + u(b[i + 4]) * 2 + " ms)";
            }
            if (line == null) {
                unknown.append(String.format("%02X ", u(b[i])));
                i++;
                continue;
            }
            flushUnknown(unknown);
            System.out.println("  " + line);
            i += length;
        }
        flushUnknown(unknown);
    }

    private static String page(byte[] b, int offset, int bytesByRow, int height, File out) throws IOException {
        BufferedImage image = new BufferedImage(bytesByRow * 8, height, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < bytesByRow * 8; x++) {
                boolean dot = (b[offset + y * bytesByRow + x / 8] & (0x80 >> (x % 8))) != 0;
                image.setRGB(x, y, dot ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        File file = new File(out, String.format("page-%03d.png", ++pages));
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    private static void flushUnknown(StringBuilder unknown) {
        if (unknown.length() > 0) {
            System.out.println("  unknown bytes: " + unknown.toString().trim());
            unknown.setLength(0);
        }
    }

    private static boolean startsWith(byte[] b, int i, int... prefix) {
        if (i + prefix.length > b.length) {
            return false;
        }
        for (int k = 0; k < prefix.length; k++) {
            if (u(b[i + k]) != prefix[k]) {
                return false;
            }
        }
        return true;
    }

    private static int u(byte value) {
        return value & 0xFF;
    }
}
