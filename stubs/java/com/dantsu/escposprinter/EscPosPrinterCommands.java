/*
 * Stand-in for the ESC/POS printer library's command writer (the library is not served by any
 * registry reachable here): the commands that the Printer module sends, written to a TcpConnection.
 */
package com.dantsu.escposprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

public class EscPosPrinterCommands {
    private static final byte[] RESET_PRINTER = {0x1B, 0x40};
    // ESC p m t1 t2: a pulse on drawer pin 2, 60 ms on and 510 ms off (units of 2 ms).
    private static final byte[] CASH_DRAWER_PULSE = {0x1B, 0x70, 0x00, 0x1E, (byte) 0xFF};

    private final TcpConnection printerConnection;

    public EscPosPrinterCommands(TcpConnection printerConnection) {
        this.printerConnection = printerConnection;
    }

    public EscPosPrinterCommands connect() throws EscPosConnectionException {
        printerConnection.connect();
        return this;
    }

    public EscPosPrinterCommands reset() throws EscPosConnectionException {
        printerConnection.write(RESET_PRINTER);
        return this;
    }

    public EscPosPrinterCommands printImage(byte[] image) throws EscPosConnectionException {
        printerConnection.write(image);
        return this;
    }

    public EscPosPrinterCommands openCashBox() throws EscPosConnectionException {
        printerConnection.write(CASH_DRAWER_PULSE);
        return this;
    }

    public void disconnect() {
        printerConnection.disconnect();
    }

    /**
     * Encodes the bitmap as one GS v 0 raster image: the 8-byte header (mode 0, width in bytes,
     * height in dots), then each row as ceil(width / 8) bytes, most significant bit leftmost, a
     * set bit for each dark dot. Transparent dots count as paper. This stand-in thresholds at mid
     * grey; the gradient flag (dithering) is not drawn, and every caller passes false.
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, boolean gradient) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesByRow = (width + 7) / 8;
        byte[] image = new byte[8 + bytesByRow * height];
        image[0] = 0x1D;
        image[1] = 0x76;
        image[2] = 0x30;
        image[3] = 0x00;
        image[4] = (byte) (bytesByRow & 0xFF);
        image[5] = (byte) ((bytesByRow >> 8) & 0xFF);
        image[6] = (byte) (height & 0xFF);
        image[7] = (byte) ((height >> 8) & 0xFF);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    image[8 + y * bytesByRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return image;
    }
}
