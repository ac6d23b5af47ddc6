package com.quametix.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.quametix.util.MapUtil;
import com.dantsu.escposprinter.EscPosPrinterCommands;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Printer extends ReactContextBaseJavaModule {
    /**
     * Draws the order slip for one order onto a 575 px wide bitmap, turns it half a turn and sends
     * it to the printer at ip on port 9100. It returns status 0 with an empty err_message on
     * success, and status 1 with a message on any failure.
     */
    private WritableMap printBillProducts_2(ReadableMap data_r, String ip) {
        TcpConnection connection = null;
        EscPosPrinterCommands printer = null;
        Map<String, Object> response = new HashMap();
        try {
            Paint cusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cusPaint.setTypeface(Typeface.DEFAULT_BOLD);
            cusPaint.setTextSize(40);
            cusPaint.setTextAlign(Paint.Align.LEFT);
            cusPaint.setStrokeWidth(2f);
            cusPaint.setStyle(Paint.Style.FILL);

            JSONObject data = MapUtil.toJSONObject(data_r);
            JSONArray products = data.getJSONArray("products");

            String deatailId = "detailId: " + data.getString("id");

            writeLog("Start draw info: " + deatailId);

            // 各商品記載行
            int heightPrint = 0;
            for (int index = 0; index < products.length(); index++) {
                JSONObject product = products.getJSONObject(index);
                String name = product.getString("name");
                // A printName is used only when it is not blank after trimming; otherwise the name
                // is printed. The drawing loop applies the same rule.
                if (product.has("printName") && !product.getString("printName").trim().isEmpty()) {
                    name = product.getString("printName");
                }

                float textWidth = cusPaint.measureText(name);
                if(textWidth > 450){
                    heightPrint += 40;
                }

                if(product.has("options")){
                    JSONArray options = product.getJSONArray("options");
                    // Every option adds 38 px here, but the drawing loop moves down only for
                    // options whose type index is above -1.
                    heightPrint += options.length() * 38;
                }

                if(product.has("toppings")){
                    JSONArray toppings = getListToppings(product.getJSONArray("toppings"));
                    heightPrint += toppings.length() * 38;
                }

                // The base 71 px per product covers the separator and the first text line. The
                // drawing loop itself moves 12 + 44 = 56 px.
                heightPrint += 71;
            }

            // Space for the header at y 180 and the footer after the last product.
            heightPrint += 310;

            Bitmap bitmap = Bitmap.createBitmap(575 , heightPrint, Bitmap.Config.ARGB_8888);// 描写用Bitmap作成
            Canvas canvas = new Canvas(bitmap);    // 描写用Canvas作成
            canvas.drawColor(Color.WHITE);    // 背景を白に

            // 文字設定
            cusPaint.setColor(Color.WHITE);
            canvas.drawRect(0, 0, 575, heightPrint, cusPaint);
            cusPaint.setColor(Color.BLACK);
            cusPaint.setTextSize(46);
            cusPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(data.getString("table_name"), 10, 180, cusPaint);

            cusPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.valueOf(data.getLong("number_people")) + "名", 275.0f - 2.0f, 180, cusPaint);

            cusPaint.setTextAlign(Paint.Align.RIGHT);

            // When isFirst is missing, the slip shows the same label as isFirst false.
            if (data.has("isFirst")) {
                boolean isFirst = data.getBoolean("isFirst");
                if (isFirst) {
                    // A filled black box with white text on top shows the label inverted.
                    canvas.drawRect(445, 132, 560, 189, cusPaint);

                    cusPaint.setColor(Color.WHITE);
                    canvas.drawText("新規", 550, 180, cusPaint);
                    cusPaint.setColor(Color.BLACK);
                } else {
                    canvas.drawText("追加", 550, 180, cusPaint);
                }
            } else {
                canvas.drawText("追加", 550, 180, cusPaint);
            }

            cusPaint.setTextAlign(Paint.Align.LEFT);


            float yPosDraw = 180;
            boolean isFirstPro = true;
            for (int index = 0; index < products.length(); index++) {
                JSONObject product = products.getJSONObject(index);
                yPosDraw += 12;
                // The first product gets a solid full-width line. Later products get a dashed line
                // inset 20 px. Once the dash effect is set, it stays on the paint for every later
                // line.
                if (isFirstPro) {
                    canvas.drawLine(0, yPosDraw, 575, yPosDraw, cusPaint);// 横線
                } else {
                    cusPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
                    canvas.drawLine(20, yPosDraw, 555, yPosDraw, cusPaint);// 横線
                }
                yPosDraw += 44;

                cusPaint.setTextAlign(Paint.Align.LEFT);
                cusPaint.setTextSize(38);
                String name = product.getString("name");
                if (product.has("printName") && !product.getString("printName").trim().isEmpty()) {
                    name = product.getString("printName");
                }
                float textWidth = cusPaint.measureText(name);

                int optionLength = 0;
                if(product.has("options")){
                    JSONArray options = product.getJSONArray("options");
                    optionLength = options.length();
                }

                // A quantity of -1 gets its own marker, with the value drawn white on a black box.
                if(product.getInt("quantity") == -1){
                    cusPaint.setTextSize(38);
                    canvas.drawText("消", 20, yPosDraw, cusPaint);
                    canvas.drawRect(80, yPosDraw - 37, 130, yPosDraw + 7, cusPaint);
                    cusPaint.setColor(Color.WHITE);
                    canvas.drawText(String.valueOf(product.getInt("quantity")), 80, yPosDraw, cusPaint);
                    cusPaint.setColor(Color.BLACK);
                }else if(product.has("old_quantity") && product.has("now_quantity")){
                    canvas.drawRect(10, yPosDraw - 37, 148, yPosDraw + 7, cusPaint);
                    cusPaint.setColor(Color.WHITE);
                    cusPaint.setTextSize(36);
                    canvas.drawText(product.getInt("old_quantity") + "→" + product.getInt("now_quantity"), 15, yPosDraw, cusPaint);
                    cusPaint.setColor(Color.BLACK);
                }else{
                    cusPaint.setTextSize(44);
                    canvas.drawText("⬚", 20, yPosDraw, cusPaint);
                    cusPaint.setTextSize(38);
                    canvas.drawText(String.valueOf(product.getInt("quantity")), 80, yPosDraw, cusPaint);
                }

                cusPaint.setTextSize(38);
                // The name is split by character count, not by width. For example, 9 characters
                // give 5 on the first line and 4 on the second. The second line takes the extra 40
                // px that the height pass reserved.
                if (textWidth > 450) {
                    int halfLength = name.length() / 2 + 1;
                    String text_line_first = name.substring(0, halfLength);
                    String text_line_second = name.substring(halfLength);
                    canvas.drawText(text_line_first, 150, yPosDraw, cusPaint);
                    yPosDraw += 40;
                    canvas.drawText(text_line_second, 150, yPosDraw, cusPaint);
                } else {
                    canvas.drawText(name, 150, yPosDraw, cusPaint);
                }

                if (product.has("options")) {
                    JSONArray options = product.getJSONArray("options");
                    String nameOp;

                    for (int j = 0; j < options.length(); j++) {
                        JSONObject op = options.getJSONObject(j);
                        if (op.has("type")) {
                            JSONArray types = op.getJSONArray("type");
                            int indexType = getOptionType(types);
                            // Options whose type index is -1 are skipped and take up no space.
                            if (indexType > -1) {
                                JSONObject option = types.getJSONObject(indexType);
                                yPosDraw += 38;

                                cusPaint.setTextSize(36);
                                nameOp = " " + option.getString("name");
                                canvas.drawText(nameOp, 140, yPosDraw, cusPaint);// 表示
                            }
                        }
                    }
                }

                if (product.has("toppings")) {
                    JSONArray toppings = getListToppings(product.getJSONArray("toppings"));

                    String nameTop;
                    for (int j = 0; j < toppings.length(); j++) {
                        JSONObject top = toppings.getJSONObject(j);
                        yPosDraw += 38;

                        cusPaint.setTextSize(36);
                        nameTop = " " + top.getInt("quantity") + "   " + top.getString("name");

                        canvas.drawText(nameTop, 140, yPosDraw, cusPaint);// 表示
                    }
                }
                isFirstPro = false;
            }

            // 文字設定
            cusPaint.setTextSize(28);
            // The gap between the last product line and the footer line with the date and order
            // number.
            yPosDraw += 65;

            String date = data.getString("updatedAt");
            canvas.drawText(date, 10, yPosDraw, cusPaint);

            cusPaint.setTextAlign(Paint.Align.RIGHT);
            String order_id_txt = "No." + data.getString("order_id");
            canvas.drawText(order_id_txt, 555, yPosDraw, cusPaint);


            Matrix matrix = new Matrix();
            // A -180 rotation keeps the size at 575 by heightPrint, so the printed slip comes out
            // turned half a turn.
            matrix.postRotate(-180);

            Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, 575, heightPrint, matrix, true);

            writeLog("End draw info" + deatailId);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            finalBitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
            // A connect timeout of 12000 ms. 9100 is the usual raw port for network receipt
            // printers.
            connection = new TcpConnection(ip, 9100, 12000);
            printer = startConnect(connection, true);

            // When startConnect returns null, the connection is closed and an error is returned
            // without printing.
            if (printer == null) {
                connection.disconnect();
                response.put("status", 1);
                response.put("err_message", "unconnected printer");
                return MapUtil.toWritableMap(response);
            }

            writeLog("Start Print info" + deatailId);
            printer.printImage(combinePrintAndCutPaper(finalBitmap));
            writeLog("End Print info" + deatailId);


            // Pauses 800 ms after sending the image, before both connections are closed.
            Thread.sleep(800);

            printer.disconnect();
            connection.disconnect();

            response.put("status", 0);
            response.put("err_message", "");
            return MapUtil.toWritableMap(response);
        } catch (EscPosConnectionException | JSONException | InterruptedException e) {
            e.printStackTrace();
            if (printer != null) {
                printer.disconnect();
            }
            if (connection != null) {
                connection.disconnect();
            }
            response.put("status", 1);
            response.put("err_message", e.getMessage());
            return MapUtil.toWritableMap(response);

        } catch (Exception e) {
            response.put("status", 1);
            response.put("err_message", e.getMessage());
            return MapUtil.toWritableMap(response);
        }
    }
}
