package com.quametix.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import com.quametix.util.MapUtil;
import com.dantsu.escposprinter.EscPosPrinterCommands;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * React Native module that draws a QR ticket or a receipt onto a bitmap and prints it on an
 * ESC/POS network printer. Both print methods return a map where status 0 with an empty
 * err_message means printed, and status 1 means failed.
 */
public class Printer extends ReactContextBaseJavaModule {

    /**
     * Fonts are loaded from this context's assets, so it must be set before either print method
     * runs. If it is null, the generic catch reports the failure.
     */
    private static ReactApplicationContext reactContext;

    /**
     * Requires the keys qrImage, qrCode_text, restaurant_name and table_name. A missing key raises
     * JSONException, which is reported as status 1 with its message.
     */
    private WritableMap printQrCode(ReadableMap data, String ip) {
        Map<String, Object> result = new HashMap<>();
        TcpConnection connection = null;
        EscPosPrinterCommands printer = null;

        try {
            // set up canvas
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setTypeface(Typeface.createFromAsset(reactContext.getAssets(), "fonts/msgothic.ttc"));
            paint.setTextSize(29);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.FILL);
            Typeface defaultFont = paint.getTypeface();
            Typeface boldFont = Typeface.create(defaultFont,Typeface.BOLD);

            // prepare data json
            JSONObject dataObj = MapUtil.toJSONObject(data);
            String qrImage = dataObj.getString("qrImage");
            String qrCodeText = dataObj.getString("qrCode_text");

            // draw qr image
            byte[] decodedByte = Base64.decode(qrImage, 0);
            // decodeByteArray returns null for bytes it cannot decode, and createScaledBitmap then
            // throws, which the generic catch reports. The scale fixes qrSizeHeight at 350.
            Bitmap qrBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length), 350, 350, true);
            int qrSizeHeight = qrBitmap.getHeight();

            // calculate canvas height
            int newLinePosition = qrCodeText.indexOf("\n");
            // Only the first newline splits the text. The extra 30 px leaves room for the second
            // line, drawn at 306 instead of 277. For example, 350 + 460 gives a canvas 810 px
            // tall, against 780 px for one line.
            int bitmapHeight = (newLinePosition > -1) ? 460 : 430;

            // declare bitmap
            Bitmap bitmap = Bitmap.createBitmap(575, qrSizeHeight + bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, 575, qrSizeHeight + bitmapHeight, paint);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);

            // draw restaurant_name
            paint.setTextSize(50);
            paint.setTypeface(boldFont);
            paint.setTextSize(50);
            // The baseline at 80 keeps this text above the QR, whose top edge is at y = 95.
            canvas.drawText(dataObj.getString("restaurant_name"), 288, 80, paint);

            // draw qr image
            canvas.drawBitmap(qrBitmap, 110, 95, paint);

            // draw table_name
            canvas.drawText(dataObj.getString("table_name"), 288, qrSizeHeight + 200, paint);

            // draw QRを読み取りから
            paint.setTypeface(defaultFont);
            paint.setTextSize(31);
            canvas.drawText("QRを読み取りから", 288, qrSizeHeight + 245, paint);

            // draw qrCodeText
            paint.setTextSize(28);
            if (newLinePosition > -1) {
                // text with a new line
                canvas.drawText(qrCodeText.substring(0, newLinePosition), 288, qrSizeHeight + 277, paint);
                canvas.drawText(qrCodeText.substring(newLinePosition + 1), 288, qrSizeHeight + 306, paint);
            } else {
                // text with one line
                canvas.drawText(qrCodeText, 288, qrSizeHeight + 277, paint);
            }

            // convert to binary following the PNG format
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, bytes);

            // call thermal printer
            connection = new TcpConnection(ip, 9100, 3000);

            printer = startConnect(connection, false);

            // A printer that cannot be started is reported as a failure rather than thrown, after
            // the socket is closed.
            if(printer == null){
                connection.disconnect();
                result.put("status", 1);
                result.put("err_message", "unconnected printer");
                return MapUtil.toWritableMap(result);
            }

            printer.printImage(combinePrintAndCutPaper(bitmap));

            // The printer is closed before its connection. The catch blocks follow the same order.
            printer.disconnect();
            connection.disconnect();

            result.put("status", 0);
            result.put("err_message", "");
            return MapUtil.toWritableMap(result);
        } catch (EscPosConnectionException | JSONException e) {
            e.printStackTrace();
            if (printer != null) {
                printer.disconnect();
            }

            if (connection != null) {
                connection.disconnect();
            }
            result.put("status", 1);
            result.put("err_message", e.getMessage());
            return MapUtil.toWritableMap(result);
        } catch (Exception e) {
            if (printer != null) {
                printer.disconnect();
            }
            if (connection != null) {
                connection.disconnect();
            }

            result.put("status", 1);
            // Unexpected exceptions get the prefix "exception" with no separator, which tells them
            // apart from connection and JSON errors.
            result.put("err_message", "exception" + e.getMessage());
            return MapUtil.toWritableMap(result);
        }
    }

    /**
     * Requires the keys full_date, final_cost, tax_amount, restaurant_name, address1, address2,
     * phone, order_id and local_time. The amounts must be numeric for getLong.
     */
    private WritableMap printInvoice(ReadableMap data, String ip) {
        Map<String, Object> result = new HashMap<>();
        TcpConnection connection = null;
        EscPosPrinterCommands printer = null;

        try {
            // prepare data json
            JSONObject dataObj = MapUtil.toJSONObject(data);

            //set up canvas
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.createFromAsset(reactContext.getAssets(), "fonts/msgothic.ttc"));
            paint.setTextSize(50);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.FILL);
            Typeface defaultFont = paint.getTypeface();
            Typeface boldFont = Typeface.create(defaultFont,Typeface.BOLD);

            // declare bitmap
            Bitmap bitmap = Bitmap.createBitmap(1460,570,Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            final int CANVAS_WIDTH = 1460;
            final int TITLE_CENTER_X = 605;
            final int CANVAS_HEIGHT = 570;
            // Each section moves currentY down. The steps reach 130, 145, 215, 230, 285, 327, 369,
            // 411, 421, 486, 524 and finally 562. New rows must keep it below CANVAS_HEIGHT (570),
            // or they are clipped.
            int currentY = 60;
            final int FULL_NAME_LINE_START = 20;
            final int FULL_NAME_LINE_END = 735;
            final int FINAL_COST_LINE_START = 220;
            final int FINAL_COST_LINE_END = 1200;
            final int TEXT_LEFT_PADDING = 40;
            final int ADDRESS_LINE_END = 805;

            paint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT, paint);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(boldFont);

            // draw 領 収 証
            paint.setTextSize(48);
            canvas.drawText("領　収　証", TITLE_CENTER_X, currentY, paint);

            // draw full_date on the same line as the title
            paint.setTextSize(32);
            paint.setTypeface(defaultFont);
            // The alignment is still CENTER here, so 905 is the centre of the date, to the right
            // of the title centred at 605.
            canvas.drawText(dataObj.getString("full_date"), 905,currentY, paint);

            // draw 　　　　様
            currentY += 70;
            paint.setTypeface(boldFont);
            paint.setTextSize(50);
            canvas.drawText("　　　　様", TITLE_CENTER_X, currentY, paint);

            //draw line under 　　　　様
            currentY += 15;
            // The line uses the current paint, with stroke width 2 set above.
            canvas.drawLine(
                    FULL_NAME_LINE_START,
                    currentY,
                    FULL_NAME_LINE_END,
                    currentY,
                    paint
            );

            // draw final_cost
            currentY += 70;
            canvas.drawText(
                    "¥" + dataObj.getLong("final_cost") + "-",
                    TITLE_CENTER_X,
                    currentY,
                    paint
            );

            //draw line under final_cost
            currentY += 15;
            canvas.drawLine(
                    FINAL_COST_LINE_START,
                    currentY,
                    FINAL_COST_LINE_END,
                    currentY,
                    paint
            );

            // draw 上記正に領収しました (消費税等
            currentY += 55;
            paint.setTextSize(32);
            paint.setTypeface(defaultFont);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("上記正に領収しました (消費税等", 20, currentY, paint);

            //draw tax_amount
            canvas.drawText("¥" + dataObj.getLong("tax_amount") + "ー" + "を含みます）", 670, currentY, paint);

            //draw restaurant_name
            currentY += 42;
            canvas.drawText(dataObj.getString("restaurant_name"), TEXT_LEFT_PADDING, currentY, paint);

            // draw 但し：
            canvas.drawText("但し：", 785, currentY, paint);

            // draw address
            currentY += 42;
            canvas.drawText(dataObj.getString("address1") + dataObj.getString("address2"), TEXT_LEFT_PADDING, currentY, paint);

            // draw phone number
            currentY += 42;
            canvas.drawText("TEL:" + dataObj.getString("phone"), TEXT_LEFT_PADDING, currentY, paint);

            // draw 担当者:
            currentY += 10;
            canvas.drawText("担当者:", 625, currentY, paint);

            // draw line under addresses
            currentY += 65;
            canvas.drawLine(
                    ADDRESS_LINE_END,
                    currentY,
                    1330,
                    currentY,
                    paint
            );

            // draw ★保管上のお願い
            currentY += 38;
            canvas.drawText("★保管上のお願い", TEXT_LEFT_PADDING, currentY, paint);

            // draw Order Id
            paint.setTextAlign(Paint.Align.RIGHT);
            // Right alignment at 1330 lines the text up with the end of the line drawn above.
            canvas.drawText("No." + dataObj.getString("order_id"), 1330, currentY, paint);

            // draw 財布等で保管頂く場合、印刷面を内側に折って保管お願いします。
            paint.setTextAlign(Paint.Align.LEFT);
            currentY += 38;
            canvas.drawText("財布等で保管頂く場合、印刷面を内側に折って保管お願いします。", TEXT_LEFT_PADDING, currentY, paint);

            // draw local_time
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(dataObj.getString("local_time"), 1330, currentY, paint);

            // rotate bitmap to 90 degrees
            Matrix matrix = new Matrix();

            // Rotating by 90° swaps the dimensions, so 1460 × 570 becomes 570 × 1460.
            matrix.postRotate(90);

            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);

            // convert to binary following the PNG format
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);

            connection = new TcpConnection(ip, 9100, 3000);

            printer = startConnect(connection, false);

            if(printer == null){
                connection.disconnect();
                result.put("status", 1);
                result.put("err_message", "unconnected printer");
                return MapUtil.toWritableMap(result);
            }

            printer.printImage(combinePrintAndCutPaper(scaledBitmap));

            printer.disconnect();
            connection.disconnect();

            result.put("status", 0);
            result.put("err_message", "");
            return MapUtil.toWritableMap(result);
        } catch (EscPosConnectionException | JSONException e) {
            e.printStackTrace();
            if (printer != null) {
                printer.disconnect();
            }

            if (connection != null) {
                connection.disconnect();
            }

            result.put("status", 1);
            result.put("err_message", e.getMessage());
            return MapUtil.toWritableMap(result);
        } catch (Exception e) {
            if (printer != null) {
                printer.disconnect();
            }

            if (connection != null) {
                connection.disconnect();
            }

            result.put("status", 1);
            result.put("err_message", "exception" + e.getMessage());
            return MapUtil.toWritableMap(result);
        }
    }
}
