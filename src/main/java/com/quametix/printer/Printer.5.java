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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Printer extends ReactContextBaseJavaModule {
    /**
     * This context is read for the font asset in printBillCheck.
     */
    private static ReactApplicationContext reactContext;

    /**
     * This renders the bill for orderMap into one bitmap, then prints it on the printer at
     * ipAddress. The result map always carries "status" and "err_message", on both success and
     * failure.
     */
    private WritableMap printBillCheck(ReadableMap orderMap, String ipAddress) {
        Map<String, Object> data = new HashMap();
        EscPosPrinterCommands printerCommands = null;
        TcpConnection connect = null;
        try {
            // Initialize paint
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true); // Enable smooth edges
            paint.setDither(true); // Enable dithering for color accuracy
            // Customize the style and appearance of the text using Paint
            Typeface typeface = Typeface.createFromAsset(reactContext.getAssets(), "fonts/msgothic.ttc");
            paint.setTypeface(typeface);
            paint.setTextSize(29); // Set text size
            paint.setTextAlign(Paint.Align.LEFT); // Set text alignment

            paint.setStrokeWidth(2); // Set line width
            paint.setStyle(Paint.Style.FILL); // Set paint style

            //Get typeFace
            typeface = paint.getTypeface();
            // Every getString, getLong and getBoolean below throws JSONException on a missing key.
            // That exception is caught at the end and returned as status 1 with its message.
            JSONObject data_response = MapUtil.toJSONObject(orderMap);

            //Get order items
            JSONArray arrayDetail = data_response.getJSONArray("detail");

            //Get tax status
            boolean isPreTax = data_response.getBoolean("usePreTax");
            //Current is Takeaway
            boolean isTakeAwayOrder = data_response.has("isTakeAway");

            // The reduced rate applies only when "isTakeAway" is present and true. An absent key
            // means the 10% rate.
            boolean isReduceTax = false;
            if (isTakeAwayOrder) {
                isReduceTax = data_response.getBoolean("isTakeAway");
            }
            // Create bitmap for the printer
            int image_h = 0;//Begin

            //Measure detail height
            for (int i = 0; i < arrayDetail.length(); i++) {
                // The height budget here must cover every row the render loop draws. This pass
                // reserves 40 px per item and 32 px per wrap, while rendering advances 38 and 31.
                // That leaves a few spare pixels per row instead of a shortfall.
                image_h +=  40; //item name height
                JSONObject item = arrayDetail.getJSONObject(i);
                // This wrap test must stay identical to the one in the render loop. The measured
                // text is the name plus the post-tax price digits, without the "¥", and the limit
                // is 320 px for item rows. If the two tests differ, the bitmap gets too short and
                // the lower rows are clipped.
                if (paint.measureText(item.getString("name") + item.getLong("pricePostTax")) > 320) {
                    image_h +=  32; //name wraps to a second line
                }
                //Measure Options
                if (item.has("options")) {
                    JSONArray arrayOptions = item.getJSONArray("options");
                    for (int j = 0; j < arrayOptions.length(); j++) {
                        JSONObject jo = arrayOptions.getJSONObject(j);

                        if (jo.has("type")) {
                            JSONArray jsonArrayType = jo.getJSONArray("type");
                            int radio_option = getOptionType(jsonArrayType);
                            if (radio_option > -1) {
                                JSONObject jsonRadio = jsonArrayType.getJSONObject(radio_option);

                                //Radio Option Name
                                image_h +=  32;
                                paint.setTextAlign(Paint.Align.LEFT); // Set text alignment
                                // Options and toppings wrap at 300 px rather than 320 because they
                                // are drawn indented at x=40.
                                if (paint.measureText(jsonRadio.getString("name") + jsonRadio.getLong("price")) > 300) {
                                    image_h +=  32; //name wraps to a second line
                                }
                            }
                        }
                    }
                }
                if (item.has("toppings")) {
                    //Measure Toppings
                    JSONArray displayToppings = getListToppings(item.getJSONArray("toppings"));
                    for (int j = 0; j < displayToppings.length(); j++) {
                        JSONObject joTopping = displayToppings.getJSONObject(j);
                        image_h +=  32;
                        paint.setTextAlign(Paint.Align.LEFT); // Set text alignment
                        if (paint.measureText(joTopping.getString("name") + joTopping.getLong("pricePostTax")) > 300) {
                            image_h +=  32; //name wraps to a second line
                        }
                    }
                }
            }

            // This is a fixed 740 px for the header, the column titles, the totals block and the
            // local time line. Raise it if any of those sections gain rows.
            image_h += 740; //receipt header and total section render
            // The canvas is 575 px wide. Text is laid out between x=20 and x=555, and centred text
            // uses x=288.
            int image_w = 575;
            Bitmap receiptRender = Bitmap.createBitmap(image_w, image_h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(receiptRender);
            canvas.drawColor(Color.WHITE);
            paint.setColor(Color.WHITE);
            canvas.drawRect(0,0,image_w,image_h,paint);

            //render heading
            paint.setColor(Color.BLACK);
            //Render Heading Title
            paint.setTextAlign(Paint.Align.CENTER); // Set text alignment
            paint.setTextSize(48);
            // This is a bold variant of the loaded font, used for the title, restaurant name and
            // order number. It is swapped back to the regular face after each of those.
            Typeface _typeface = Typeface.create(typeface, Typeface.BOLD);
            paint.setTypeface(_typeface);

            int topMargin = 58;
            int headerMargin = 8;
            int row1Margin = 36;
            int row2Margin = 40;
            int row3Margin = 36;
            int row4Margin = 36;
            int row5Margin = 36;
            int row6Margin = 36;
            int row7Margin = 36;
            int row8Margin = 38;
            // Draw text on the canvas
            canvas.drawText("会計伝票", 288, topMargin, paint);

            //Render restaurant name
            topMargin += headerMargin;
            topMargin += row1Margin;
            paint.setTextSize(40);
            canvas.drawText(data_response.getString("restaurant_name"), 288, topMargin, paint);
            paint.setTypeface(typeface);

            //Render restaurant address
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize(29);
            topMargin += row2Margin; //next line
            canvas.drawText(data_response.getString("address1"), 20, topMargin, paint);
            topMargin += row3Margin; //next line
            canvas.drawText(data_response.getString("address2"), 20, topMargin, paint);

            topMargin += row4Margin;
            paint.setTextAlign(Paint.Align.LEFT); // Set text alignment
            canvas.drawText("入店時間:" + data_response.getString("createdAt"), 20, topMargin, paint);
            paint.setTextAlign(Paint.Align.RIGHT); // Set text alignment
            canvas.drawText("TEL." + data_response.getString("phone"), 555, topMargin, paint);

            // Render receipt number
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(_typeface);
            topMargin += row5Margin;
            canvas.drawText("No." + data_response.getString("order_id"), 20, topMargin, paint); //No.
            paint.setTypeface(typeface);
            paint.setTextAlign(Paint.Align.RIGHT); // Set text alignment
            canvas.drawText("担当:" + data_response.getString("staff_name"), 555, topMargin, paint);

            //Guest people number, table name
            paint.setTextAlign(Paint.Align.LEFT);

            topMargin += row6Margin;
            canvas.drawText("人数:" + data_response.getLong("number_people"), 20, topMargin, paint);
            paint.setTextAlign(Paint.Align.RIGHT); // Set text alignment
            canvas.drawText("テーブル:" + data_response.getString("table_name"), 555, topMargin, paint);

            //Middle
            paint.setTextAlign(Paint.Align.LEFT);
            topMargin += row7Margin;
            canvas.drawText(data_response.getString("updatedAt"), 20, topMargin, paint);

            // Middle Section : Product Detail display.
            topMargin += 15; //next line
            paint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 50));
            canvas.drawLine(20, topMargin, 555, topMargin, paint);

            // Item Name title
            int centerTopMargin  = topMargin + 42;
            canvas.drawText("名称", 20,  centerTopMargin, paint);

            //Unit title
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("単価", 350, centerTopMargin, paint);

            //Quantity title
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("数量", 400, centerTopMargin, paint);

            //Total Amount title
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("金額", 555, centerTopMargin, paint);

            // Print products detail
            for (int i = 0; i < arrayDetail.length(); i++) {
                JSONObject item = arrayDetail.getJSONObject(i);
                // In pre-tax mode the item uses its own "price" field. Otherwise it uses
                // "pricePostTax". The line total is unit price times quantity.
                long itemPrice = isPreTax?item.getLong("price"):item.getLong("pricePostTax");
                int itemQuantity = item.getInt("quantity"); //Get item quantity

                // Display unit price
                centerTopMargin += row8Margin;
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText("¥" + itemPrice, 350, centerTopMargin, paint);
                //Display item price
                canvas.drawText("¥" + (itemPrice * itemQuantity), 555, centerTopMargin, paint);
                // Display quantity
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(String.valueOf(item.getInt("quantity")), 400, centerTopMargin, paint);


                //Display item name
                paint.setTextAlign(Paint.Align.LEFT);
                //Check whether the name needs a second line
                if (paint.measureText(item.getString("name") + item.getLong("pricePostTax")) > 320) {
                    String itemName = item.getString("name");
                    String firstLine = countByteLengthName(itemName, "¥" + item.getLong("pricePostTax"));
                    canvas.drawText(firstLine, 20, centerTopMargin, paint);

                    //Draw second line
                    centerTopMargin += 31;
                    // This assumes the first line is a prefix of the name. Unlike the option and
                    // topping rows, the second line is always drawn and advanced, even when it is
                    // empty.
                    canvas.drawText(itemName.substring(firstLine.length()), 20, centerTopMargin, paint);

                } else {
                    canvas.drawText(item.getString("name"), 20, centerTopMargin, paint);
                }

                if (item.has("options")) {
                    //Render options
                    JSONArray arrayOptions = item.getJSONArray("options");
                    for (int j = 0; j < arrayOptions.length(); j++) {
                        JSONObject jo = arrayOptions.getJSONObject(j);

                        if (jo.has("type")) {
                            JSONArray jsonArrayType = jo.getJSONArray("type");
                            //Get radio active number from options list
                            int radio_option = getOptionType(jsonArrayType);
                            if (radio_option > -1) {
                                JSONObject jsonRadio = jsonArrayType.getJSONObject(radio_option);
                                //Render Radio Option Name
                                centerTopMargin += 31;
                                paint.setTextAlign(Paint.Align.CENTER); // Set text alignment
                                // An option row repeats the parent item's quantity.
                                canvas.drawText(String.valueOf(item.getInt("quantity")), 400, centerTopMargin, paint);
                                paint.setTextAlign(Paint.Align.RIGHT); // Set text alignment
                                if (isPreTax) {
                                    long radioItemPrice;
                                    // Pre-tax option prices are derived from the stored
                                    // tax-inclusive price and rounded to the nearest yen. For
                                    // example, 550 / 1.1 = 500 at 10%, and 540 / 1.08 = 500 at the
                                    // 8% takeaway rate.
                                    if (isReduceTax) {
                                        radioItemPrice = Math.round((double) jsonRadio.getLong("price") / 1.08);
                                    }
                                    else {
                                        radioItemPrice = Math.round((double) jsonRadio.getLong("price") / 1.1);
                                    }

                                    canvas.drawText("¥" + radioItemPrice, 350, centerTopMargin, paint);
                                    canvas.drawText("¥" + (radioItemPrice * item.getInt("quantity")), 555, centerTopMargin, paint);
                                }
                                else {
                                    canvas.drawText("¥" + jsonRadio.getLong("price"), 350, centerTopMargin, paint);
                                    canvas.drawText("¥" + (jsonRadio.getLong("price") * item.getInt("quantity")), 555, centerTopMargin, paint);
                                }

                                paint.setTextAlign(Paint.Align.LEFT); // Set text alignment
                                //Check whether the name needs a second line
                                if (paint.measureText(jsonRadio.getString("name") + jsonRadio.getLong("price")) > 300) {
                                    String optionName = jsonRadio.getString("name");
                                    String firstLine = countByteLengthName(optionName, "   ¥" + jsonRadio.getLong("price"));
                                    canvas.drawText(firstLine, 40, centerTopMargin, paint);
                                    centerTopMargin += 31;
                                    // The second line is drawn only when the first line did not
                                    // hold the whole name. The row still advances 31 px either
                                    // way, matching the measured 32.
                                    if (firstLine.length() < optionName.length()) { //encounters missing characters
                                        //Draw second line
                                        canvas.drawText(optionName.substring(firstLine.length()), 40, centerTopMargin, paint);
                                    }
                                } else {
                                    canvas.drawText(jsonRadio.getString("name"), 40, centerTopMargin, paint);
                                }
                            }
                        }
                    }
                }

                if (item.has("toppings")) {
                    //Render Toppings
                    JSONArray displayToppings = getListToppings(item.getJSONArray("toppings"));
                    for (int j = 0; j < displayToppings.length(); j++) {
                        JSONObject jo = displayToppings.getJSONObject(j);
                        centerTopMargin += 31;
                        paint.setTextAlign(Paint.Align.CENTER); // Set text alignment
                        // The topping count is per item, so it is multiplied by the item quantity.
                        // For example, 2 toppings on 3 items prints 6.
                        int totalToppingItem = jo.getInt("quantity") * item.getInt("quantity");
                        canvas.drawText(String.valueOf(totalToppingItem), 400, centerTopMargin, paint);
                        paint.setTextAlign(Paint.Align.RIGHT); // Set text alignment
                        // Toppings use their "price" field directly in pre-tax mode, unlike
                        // options, which divide out the tax.
                        if (isPreTax) {
                            canvas.drawText("¥" + jo.getLong("price"), 350, centerTopMargin, paint);
                            canvas.drawText("¥" + (jo.getLong("price") * totalToppingItem), 555, centerTopMargin, paint);
                        } else {
                            canvas.drawText("¥" + jo.getLong("pricePostTax"), 350, centerTopMargin, paint);
                            canvas.drawText("¥" + (jo.getLong("pricePostTax") * totalToppingItem), 555, centerTopMargin, paint);
                        }

                        paint.setTextAlign(Paint.Align.LEFT); // Set text alignment
                        //Check whether the name needs a second line
                        if (paint.measureText(jo.getString("name") + jo.getLong("pricePostTax")) > 300) {
                            String toppingName = jo.getString("name");
                            String firstLine = countByteLengthName(toppingName, "   ¥" + jo.getLong("pricePostTax"));
                            canvas.drawText(firstLine, 40, centerTopMargin, paint);
                            centerTopMargin += 31;
                            if (firstLine.length() < toppingName.length()) {
                                //Draw second line
                                canvas.drawText(toppingName.substring(firstLine.length()), 40, centerTopMargin, paint);
                            }
                        }
                        else {
                            canvas.drawText(jo.getString("name"), 40, centerTopMargin, paint);
                        }
                    }
                }
            }

            centerTopMargin += 15;
            //Middle Section : Product Detail display.
            paint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 50));
            canvas.drawLine(20, centerTopMargin, 555,  centerTopMargin, paint);

            // Lower Section : Total table display
            centerTopMargin += 40;
            String tax = (isReduceTax) ? "8%" : "10%";

            long total;
            if (!isPreTax) {
                total = data_response.getLong("total_amount");
            } else {
                // In pre-tax mode the subtotal excludes tax. For example, total_amount 1100 with
                // tax_amount 100 gives 1000.
                total = data_response.getLong("total_amount") - data_response.getLong("tax_amount");
            }
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("小計:", 275, centerTopMargin, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + total, 555, centerTopMargin, paint);
            centerTopMargin += 38;
            paint.setTextAlign(Paint.Align.LEFT);
            // The opening parenthesis here is closed by the ")" appended to the tax amount at the
            // right edge of the same row.
            String message = "(" + tax + "対象" +data_response.getLong("total_amount");
            canvas.drawText(message, 20, centerTopMargin, paint);
            canvas.drawText("消費税:", 275, centerTopMargin, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + data_response.getLong("tax_amount") + ")", 555, centerTopMargin, paint);
            centerTopMargin += 47;
            paint.setTextSize(42);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("合計:", 275, centerTopMargin, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + data_response.getLong("final_cost"), 555, centerTopMargin, paint);
            // The local time is drawn 66 px below the total line in small text, within the fixed
            // 740 px allowance.
            paint.setTextSize(20);
            canvas.drawText(data_response.getString("local_time"), 555, centerTopMargin + 66, paint);

            // Convert Bitmap to byte array
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            receiptRender.compress(Bitmap.CompressFormat.PNG, 80, outputStream);

            // Connect to printer
            connect = new TcpConnection(ipAddress, 9100, 3000);
            // A null result is treated as an unreachable printer and reported as status 1.
            printerCommands = startConnect(connect, false);
            if (printerCommands != null) {
                printerCommands.printImage(combinePrintAndCutPaperForOrder(receiptRender));
                // Disconnect from the printer
                printerCommands.disconnect();
                connect.disconnect();

                // Status 0 with an empty message means the image was sent. Every other path
                // returns status 1.
                data.put("status", 0);
                data.put("err_message","");

                return MapUtil.toWritableMap(data);
            } else {
                connect.disconnect();
                data.put("status", 1);
                data.put("err_message", "unconnected printer");
                return MapUtil.toWritableMap(data);
            }
        } catch (EscPosConnectionException | JSONException e) {
            e.printStackTrace();
            // Either handle may still be null, depending on how far the try block got before
            // failing.
            if (printerCommands != null) { printerCommands.disconnect();}
            if (connect != null) {connect.disconnect();}

            data.put("status", 1);
            data.put("err_message", e.getMessage());
            return MapUtil.toWritableMap(data);
        } catch (Exception ex) {
            if (printerCommands != null) { printerCommands.disconnect();}
            if (connect != null) {connect.disconnect();}

            data.put("status", 1);
            // Unexpected failures are prefixed with "exception" so they can be told apart from
            // connection and JSON errors.
            data.put("err_message", "exception" + ex.getMessage());
            return MapUtil.toWritableMap(data);
        }
    }
}
