package com.quametix.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.quametix.util.MapUtil;
import com.dantsu.escposprinter.EscPosPrinterCommands;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Printer extends ReactContextBaseJavaModule {

    /**
     * Static so the module can reach app assets. It must be set before any print call runs.
     */
    private static ReactApplicationContext reactContext;

    /**
     * Renders the daily closing report as one bitmap, sends it to the printer at address, and
     * returns status 0 on success or 1 with err_message on any failure.
     */
    private WritableMap printShiftCard(ReadableMap dataMap, String address){
        Map<String, Object> status = new HashMap<>();
        TcpConnection printerConnection = null;
        EscPosPrinterCommands printerCommands = null;
        try {
            // Groups thousands with commas and no decimals, for example 1234567 becomes
            // "1,234,567".
            NumberFormat price = new DecimalFormat("#,###");
            JSONObject dataJSONObject = MapUtil.toJSONObject(dataMap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setDither(true);
            // The font must exist under assets. A failure to load it is caught by the generic
            // handler below and reported as status 1.
            Typeface typeface = Typeface.createFromAsset(reactContext.getAssets(), "fonts/msgothic.ttc");
            paint.setTypeface(typeface);
            paint.setTextSize(40);
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.FILL);
            Typeface typefaceComMain = paint.getTypeface();
            Typeface tf = Typeface.create(typefaceComMain, Typeface.BOLD);
            float widthRestaurant1 = 0;
            float widthAddress1 = 0;
            float widthAddress2 = 0;
            float pix = 0;
            int hBitmapPayment = 0;
            // Each other-payment row advances the cursor by 35 in the loop further down, so the
            // height grows by 35 per entry. For example, 3 entries add 105.
            if(dataJSONObject.has("list_other_payment")){
                int countOtherPayment = dataJSONObject.getJSONArray("list_other_payment").length();
                hBitmapPayment += 35 * countOtherPayment;
            }

            // The wrap checks must measure with the same typeface and size used for drawing, bold
            // 40 for the name and regular 29 for the addresses. Otherwise the height budget and
            // the split decision disagree.
            paint.setTypeface(tf);
            paint.setTextSize(40);
            widthRestaurant1 = (float) paint.measureText(dataJSONObject.getString("restaurant_name"));
            // pix first serves as the bitmap height budget and is later reset as the drawing
            // cursor. 1388 covers every row drawn unconditionally, 42 is one extra 40px bold line
            // and 35 is one extra 29px line. Any row added or resized below must be matched here,
            // or the bottom of the report is clipped.
            pix += 1388;
            // 545 is the paper width of 575 less the 20px margins on the left and right. The same
            // threshold decides the split when drawing, so height and layout stay consistent.
            if(widthRestaurant1 > 545){
                pix = pix + 42;
            }
            paint.setTypeface(typefaceComMain);
            paint.setTextSize(29);
            widthAddress1 = (float) paint.measureText(dataJSONObject.getString("address1"));
            if(widthAddress1 > 545){
                pix = pix + 35;
            }
            widthAddress2 = (float) paint.measureText(dataJSONObject.getString("address2"));
            if(widthAddress2 > 545){
                pix = pix + 35;
            }

            // The width of 575 is fixed, so x=288 centres text, 20 is the left margin and 555 the
            // right margin used throughout.
            Bitmap bitmap = Bitmap.createBitmap(575, (int) pix + hBitmapPayment, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            //> create an white foreground
            paint.setColor(Color.WHITE);
            canvas.drawRect(0,0,575, (int) pix + hBitmapPayment, paint);
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            //draw restaurant name, split over two lines when wider than the paper
            paint.setTypeface(tf);
            paint.setTextSize(40);
            String restaurantName = dataJSONObject.getString("restaurant_name");
            if(widthRestaurant1 > 545){
                // A wide string is split once near its middle, with the extra character going to
                // the first line. For example, 11 characters split into 6 and 5. Each half may
                // still be wider than 545, and this branch runs only for non-empty text.
                int index1 = restaurantName.length() / 2 + 1;
                String s1 = restaurantName.substring(0, index1);
                String s2 = restaurantName.substring(index1);
                canvas.drawText(s1, 288, 40, paint);
                // pix now holds the baseline of the last name line, 86 or 40, and the address rows
                // are laid out relative to it.
                pix = 86;
                canvas.drawText(s2, 288, 86, paint);
            }else{
                pix = 40;
                canvas.drawText(restaurantName, 288, 40, paint);
            }

            //draw address-tel
            pix = pix + 40;
            paint.setTypeface(typefaceComMain);
            paint.setTextSize(29);
            String address1 = dataJSONObject.getString("address1");
            if(widthAddress1 > 545){
                int index1 = address1.length() / 2 + 1;
                String s1_address = address1.substring(0, index1);
                String s2_address = address1.substring(index1);
                canvas.drawText(s1_address, 288, pix, paint);
                pix = pix + 35;
                canvas.drawText(s2_address, 288, pix, paint);
            }else{
                canvas.drawText(address1, 288, pix, paint);
            }

            pix = pix + 35;
            String address2 = dataJSONObject.getString("address2");
            if(widthAddress2 > 545){
                int index1 = address2.length() / 2 + 1;
                String s1_address = address2.substring(0, index1);
                String s2_address = address2.substring(index1);
                canvas.drawText(s1_address, 288, pix, paint);
                pix = pix + 35;
                canvas.drawText(s2_address, 288, pix, paint);
            }else{
                canvas.drawText(address2, 288, pix, paint);
            }
            pix = pix + 35;
            canvas.drawText("電話番号:" + dataJSONObject.getString("tel"), 288, pix, paint);

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(typefaceComMain);
            paint.setTextSize(40);
            pix = pix + 45;
            // The dash effect stays on the paint, so every later drawLine is dashed too.
            paint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
            canvas.drawLine(20,pix,148f,pix,paint);
            canvas.drawLine(428f,pix,555f,pix,paint);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(29);
            // The section title sits 10px below the divider, centred in the gap left between the
            // two dashed segments.
            canvas.drawText("日計精算レポート", 288, pix + 10, paint);
            pix = pix + 60;
            paint.setTextSize(40);
            canvas.drawText("営業日 - " + dataJSONObject.getString("date"), 288, pix, paint);
            //Current date label
            paint.setTextAlign(Paint.Align.LEFT);
            pix = pix + 55;
            paint.setTextSize(29);
            canvas.drawText("営業日時", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(dataJSONObject.getString("open_time"), 555, pix, paint);
            pix = pix + 35;
            //Current date label value
            canvas.drawText("～" + dataJSONObject.getString("close_time"), 555, pix, paint);
            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("担当者:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(dataJSONObject.getString("staff_name"), 555, pix, paint);

            pix = pix + 25;
            canvas.drawLine(20,pix,208f,pix,paint);
            canvas.drawLine(368f,pix,555f,pix,paint);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("営業記録", 288, pix + 10, paint);

            pix = pix + 45;
            //Report Table
            paint.setTextAlign(Paint.Align.LEFT);

            canvas.drawText("総品数:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(dataJSONObject.getInt("total_product") + "点", 555, pix, paint);

            long amount = 0;
            long amount_takeAway = 0;
            long tax_amount = 0;
            long tax_takeAway = 0;
            long pre_tax_amount = 0;
            long cancel_count = 0;
            long cancel_amount = 0;
            long total_amount_product_cancel = 0;
            long discount_amount_count = 0;
            long discount_amount = 0;
            // These fields default to 0 when absent. Fields read without has(), such as total_bill
            // or amount_cash, throw JSONException when missing.
            amount = dataJSONObject.has("amount") ? dataJSONObject.getLong("amount") : 0;
            amount_takeAway = dataJSONObject.has("amount_takeAway") ? dataJSONObject.getLong("amount_takeAway") : 0;
            tax_amount = dataJSONObject.has("tax_amount") ? dataJSONObject.getLong("tax_amount") : 0;
            tax_takeAway = dataJSONObject.has("tax_takeAway") ? dataJSONObject.getLong("tax_takeAway") : 0;
            pre_tax_amount = dataJSONObject.has("pre_tax_amount") ? dataJSONObject.getLong("pre_tax_amount") : 0;

            // The total covers both rate groups. The 10% group is amount with tax_amount, and the
            // 8% group is amount_takeAway with tax_takeAway.
            long total_amount = amount + amount_takeAway;
            long total_tax = tax_amount + tax_takeAway;
            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("総売上:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(total_amount), 555, pix, paint);
            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("消費税:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(total_tax), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("10%対象:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(amount) + "(内消費税¥" + price.format(tax_amount) + ")", 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("8%対象:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(amount_takeAway) + "(内消費税¥" + price.format(tax_takeAway) + ")", 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("純売上:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(pre_tax_amount), 555, pix, paint);


            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("組数:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(dataJSONObject.getInt("total_bill") + "組", 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("客数:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(dataJSONObject.getInt("total_guests") + "客", 555, pix, paint);

            // Zero guests divides by 1, so the average equals the total sales instead of throwing.
            // Integer division truncates, for example 10,000 / 3 = 3,333.
            long total_item_avg = (long) total_amount / (long)(dataJSONObject.getInt("total_guests") == 0 ? 1 : dataJSONObject.getInt("total_guests"));
            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("客単価:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(total_item_avg), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("キャンセル組:", 20, pix, paint);
            cancel_count = dataJSONObject.has("cancel_count") ? dataJSONObject.getLong("cancel_count") : 0;
            cancel_amount = dataJSONObject.has("cancel_amount") ? dataJSONObject.getLong("cancel_amount") : 0;
            // The count is left-aligned at x=308 so it forms a middle column, while the amount
            // stays right-aligned at 555.
            canvas.drawText(cancel_count + "件", 308f, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(cancel_amount), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("オーダーメニュー取消:", 20, pix, paint);
            total_amount_product_cancel = dataJSONObject.has("total_amount_product_cancel") ? dataJSONObject.getLong("total_amount_product_cancel") : 0;
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(total_amount_product_cancel), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("割引:", 20, pix, paint);
            discount_amount_count = dataJSONObject.has("discount_amount_count") ? dataJSONObject.getLong("discount_amount_count") : 0;
            discount_amount = dataJSONObject.has("discount_amount") ? dataJSONObject.getLong("discount_amount") : 0;
            canvas.drawText(discount_amount_count + "件", 308f, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(discount_amount), 555, pix, paint);

            //Payment label
            pix = pix + 35;
            paint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
            canvas.drawLine(20,pix,208f,pix,paint);
            canvas.drawLine(368f,pix,555f,pix,paint);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("支払状況", 288, pix + 10, paint);

            pix = pix + 60;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("現計:", 20, pix, paint);
            canvas.drawText("合計", 213, pix, paint);
            canvas.drawText(dataJSONObject.getInt("amount_cash_count") + "件", 308f, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            // The cash total is shown net of change given. For example, 25,000 received and 3,000
            // refunded prints ¥22,000.
            canvas.drawText("¥" + price.format(dataJSONObject.getLong("amount_cash") - dataJSONObject.getLong("amount_refund")), 555, pix, paint);


            JSONArray arrayOtherPayment = dataJSONObject.getJSONArray("list_other_payment");
            for (int i = 0; i < arrayOtherPayment.length(); i++) {
                JSONObject otherJSONObject = arrayOtherPayment.getJSONObject(i);
                pix = pix + 35;
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(otherJSONObject.getString("name") , 20, pix, paint);
                canvas.drawText("合計", 213, pix, paint);
                canvas.drawText(otherJSONObject.getInt("count") + "件", 308f, pix, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText("¥" + price.format(otherJSONObject.getLong("total")), 555, pix, paint);
            }
            //Cash Drawer label
            pix = pix + 35;
            canvas.drawLine(20,pix,148f,pix,paint);
            canvas.drawLine(428f,pix,555f,pix,paint);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("キャッシュドロア", 288, pix + 10, paint);

            pix = pix + 60;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("準備金:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(dataJSONObject.getLong("amount_entered")), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("受取金額:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(dataJSONObject.getLong("amount_cash")), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("お釣り:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(dataJSONObject.getLong("amount_refund")), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("出金:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + 0, 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("入金:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + 0, 555, pix, paint);

            // The remaining cash is the float plus cash received minus change. For example, 10,000
            // + 25,000 - 3,000 = 32,000. A missing field throws JSONException and the method
            // reports status 1.
            long amount_remaining = (dataJSONObject.getLong("amount_entered")) + (dataJSONObject.getLong("amount_cash")) - (dataJSONObject.getLong("amount_refund"));
            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("残額:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + price.format(amount_remaining), 555, pix, paint);

            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(20);
            // Printed 66px below the last row in small type, which must still fit inside the
            // height budget.
            canvas.drawText(dataJSONObject.getString("local_time"), 555, pix + 66, paint);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // Raw printing over TCP on port 9100 with a 3000 ms connection timeout.
            printerConnection = new TcpConnection(address, 9100, 3000);
            Boolean isMultiple = false;
            printerCommands = startConnect(printerConnection, isMultiple);
            // A null from startConnect is reported as a failed print instead of throwing.
            if (printerCommands == null) {
                printerConnection.disconnect();
                status.put("status", 1);
                status.put("err_message", "unconnected printer");
            } else {
                printerCommands.printImage(combinePrintAndCutPaperForOrder(bitmap));
                printerCommands.disconnect();
                printerConnection.disconnect();
                status.put("status", 0);
                status.put("err_message", "");
            }
        } catch (EscPosConnectionException | JSONException ex) {
            ex.printStackTrace();
            if(printerCommands != null)
                printerCommands.disconnect();
            if(printerConnection != null)
                printerConnection.disconnect();
            status.put("status", 1);
            status.put("err_message", ex.getMessage());
        } catch (Exception ex) {
            if(printerCommands != null)
                printerCommands.disconnect();
            if(printerConnection != null)
                printerConnection.disconnect();
            status.put("status", 1);
            // Non-JSON, non-connection failures get an "exception" prefix so they can be told
            // apart from the other error messages.
            status.put("err_message", "exception" + ex.getMessage());
        }

        return MapUtil.toWritableMap(status);
    }

}
