package com.quametix.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.quametix.util.MapUtil;
import com.dantsu.escposprinter.EscPosPrinterCommands;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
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

/**
 * reactContext must be set before printOrderDetail runs. Otherwise the asset lookup throws, and
 * the generic catch reports it as status 1.
 */
public class Printer extends ReactContextBaseJavaModule {
    private static ReactApplicationContext reactContext = null;

    private WritableMap printOrderDetail(ReadableMap order, String IP) {
        EscPosPrinterCommands printer = null;
        TcpConnection printerConnection = null;
        Map<String, Object> result = new HashMap<>();
        try {
            // Groups thousands with commas, so 1234567 prints as "1,234,567".
            NumberFormat formatter = new DecimalFormat("#,###");
            int height = 0;
            // 575 is also hard-coded in the background rect and the rotation crop, and 288 is its
            // centre for the titles. All must change together.
            int width = 575;
            int margin = 20;
            // Y stays 0. Every vertical position is Y plus a fixed offset, but the bitmap height
            // does not include Y.
            int Y = 0;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setDither(true);
            // If the font asset cannot be loaded, the exception lands in the generic catch below.
            Typeface tf = Typeface.createFromAsset(reactContext.getAssets(), "fonts/msgothic.ttc");
            // Set the typeface on the paint
            paint.setTypeface(tf);
            paint.setTextSize((float) 29);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStrokeWidth(2f);
            paint.setStyle(Paint.Style.FILL);
            // Holds the regular face so the text after the bold title block can switch back to it.
            Typeface typeface = paint.getTypeface();
            JSONObject orderJson = MapUtil.toJSONObject(order);
            JSONArray orderProducts = orderJson.getJSONArray("products");
            // measure the height of the product rows before drawing
            for (int i = 0; i < orderProducts.length(); i++) {
                // A drawn row advances 31 to the baseline plus 10 to its separator, so 41.
                // Counting 42 here leaves one spare pixel per row.
                height = height + 42;
                JSONObject product = orderProducts.getJSONObject(i);
                // The 240 px threshold must stay equal to the one at the product wrap below. A
                // name past it takes a second 31 px line, counted here as 32.
                if (paint.measureText(product.getString("name")) > 240) {
                    height = height + 32;
                }
                if (product.has("options")) {
                    JSONArray options = product.getJSONArray("options");
                    for (int j = 0; j < options.length(); j++) {
                        JSONObject option = options.getJSONObject(j);
                        if (option.has("type")) {
                            JSONArray items = option.getJSONArray("type");
                            // A row is added only when getOptionType gives an index other than -1.
                            // That is the same test the drawing loop applies.
                            int index = this.getOptionType(items);
                            if (index > -1) {
                                JSONObject item = items.getJSONObject(index);
                                height = height + 42;
                                paint.setTextAlign(Paint.Align.LEFT);
                                if (paint.measureText(item.getString("name")) > 220) {
                                    height = height + 32;
                                }
                            }
                        }
                    }
                }
                if (product.has("toppings")) {
                    JSONArray listToppingArr = product.getJSONArray("toppings");
                    // The list from getListToppings is the one the drawing loop iterates, so the
                    // row counts match.
                    JSONArray toppings = this.getListToppings(listToppingArr);
                    for (int k = 0; k < toppings.length(); k++) {
                        JSONObject topping = toppings.getJSONObject(k);
                        height = height + 42;
                        paint.setTextAlign(Paint.Align.LEFT);
                        if (paint.measureText(topping.getString("name")) > 220) {
                            height = height + 32;
                        }
                    }
                }
            }
            // 525 covers the fixed header, which ends at 437, and the footer, which adds 45 + 15 =
            // 60. For one short-named product with no extras, height = 42 + 525 = 567, while
            // drawing ends near 437 + 41 + 60 = 538.
            height = height + 525;
            Bitmap orderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas orderCanvas = new Canvas(orderBitmap);
            orderCanvas.drawColor(Color.WHITE);
            paint.setColor(Color.WHITE);
            orderCanvas.drawRect(0, 0, 575, height, paint);
            // set text
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize((float) 48);
            Typeface boldTypeface = Typeface.create(typeface, Typeface.BOLD);
            paint.setTypeface(boldTypeface);
            orderCanvas.drawText("会計伝票", (float) 288, (float) (Y + 250), paint);
            paint.setTextSize((float) 40);
            String restaurantName = orderJson.getString("restaurant_name");
            orderCanvas.drawText(restaurantName, (float) 288, (float) (Y + 298), paint);
            paint.setTypeface(typeface);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTextSize((float) 40);
            paint.setTextAlign(Paint.Align.LEFT);
            String table = orderJson.getString("table_name");
            orderCanvas.drawText(table, (float) margin, (float) (Y + 340), paint);
            // Rows are drawn at size 29, the same size used when measuring in the height pass. The
            // wrap decisions depend on it.
            paint.setTextSize((float) 29);
            paint.setTextAlign(Paint.Align.RIGHT);
            String orderID = "No." + orderJson.getString("order_id");
            orderCanvas.drawText(orderID, (float) (width - margin), (float) (Y + 340), paint);
            paint.setTextAlign(Paint.Align.LEFT);
            String NOG = orderJson.getLong("number_people") + "名";
            orderCanvas.drawText(NOG, (float) margin, (float) (Y + 382), paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            String updatedAt = orderJson.getString("updatedAt");
            orderCanvas.drawText(updatedAt, (float) (width - margin), (float) (Y + 382), paint);
            // Column edges are x = 20, 60, 340 (575−235), 400 (575−175) and 555. Every row below
            // redraws these same edges in 41 px segments.
            orderCanvas.drawLine((float) margin, (float) (Y + 397), (float) (width - margin), (float) (Y + 397), paint);
            orderCanvas.drawLine((float) margin, (float) (Y + 438), (float) margin, (float) (Y + 397), paint);
            orderCanvas.drawLine((float) (margin + 40), (float) (Y + 438), (float) (margin + 40), (float) (Y + 397), paint);
            orderCanvas.drawLine((float) (width - 235), (float) (Y + 438), (float) (width - 235), (float) (Y + 397), paint);
            orderCanvas.drawLine((float) (width - 175), (float) (Y + 438), (float) (width - 175), (float) (Y + 397), paint);
            orderCanvas.drawLine((float) (width - margin), (float) (Y + 438), (float) (width - margin), (float) (Y + 397), paint);
            paint.setTextAlign(Paint.Align.CENTER);
            orderCanvas.drawText("商品名", (float) 200, (float) (Y + 427), paint);
            paint.setTextAlign(Paint.Align.CENTER);
            // 575−205 = 370 is the midpoint of the quantity column, 340..400. Quantities below use
            // the same x.
            orderCanvas.drawText("数", (float) (width - 205), (float) (Y + 427), paint);
            paint.setTextAlign(Paint.Align.CENTER);
            // 575−100 = 475 sits roughly centred in the amount column, 400..555.
            orderCanvas.drawText("金額", (float) (width - 100), (float) (Y + 427), paint);
            orderCanvas.drawLine((float) margin, (float) (Y + 437), (float) (width - margin), (float) (Y + 437), paint);
            int lineYAxis = 0;
            long total = 0;

            for (int i = 0; i < orderProducts.length(); i++) {
                JSONObject product = orderProducts.getJSONObject(i);
                // Each row first draws its vertical grid segments from the current top to 41 px
                // down, then advances to the text baseline.
                orderCanvas.drawLine((float) margin, (float) (Y + 437 + lineYAxis + 41), (float) margin, (float) (Y + 437 + lineYAxis), paint);
                orderCanvas.drawLine((float) (margin + 40), (float) (Y + 437 + lineYAxis + 41), (float) (margin + 40), (float) (Y + 437 + lineYAxis), paint);
                orderCanvas.drawLine((float) (width - 235), (float) (Y + 437 + lineYAxis + 41), (float) (width - 235), (float) (Y + 437 + lineYAxis), paint);
                orderCanvas.drawLine((float) (width - 175), (float) (Y + 437 + lineYAxis + 41), (float) (width - 175), (float) (Y + 437 + lineYAxis), paint);
                orderCanvas.drawLine((float) (width - margin), (float) (Y + 437 + lineYAxis + 41), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);
                lineYAxis = lineYAxis + 31;
                long productPrice = product.getLong("pricePostTax");
                // The long price keeps the product in long arithmetic, so large quantity × price
                // does not wrap at int range.
                long productTotal = productPrice * product.getInt("quantity");
                paint.setTextAlign(Paint.Align.RIGHT);
                String productTotalStr = formatter.format(productTotal) + "円";
                orderCanvas.drawText(productTotalStr, (float) (width - margin - 10), (float) (Y + 437 + lineYAxis), paint);
                paint.setTextAlign(Paint.Align.CENTER);
                String productQuantity = String.valueOf(product.getInt("quantity"));
                orderCanvas.drawText(productQuantity, (float) (width - 205), (float) (Y + 437 + lineYAxis), paint);
                paint.setTextAlign(Paint.Align.LEFT);
                float productNameWidth = paint.measureText(product.getString("name"));
                if (productNameWidth > 240) {
                    String productNameStr = product.getString("name");
                    // The name is split by character count, not by measured width, and never into
                    // more than two lines. A 7-character name gives "4 chars" + "3 chars".
                    String name1 = productNameStr.substring(0, productNameStr.length() / 2 + 1);
                    orderCanvas.drawText(name1, (float) (margin + 50), (float) (Y + 437 + lineYAxis), paint);
                    // The second line of a wrapped name needs its own grid segments, or the column
                    // lines would break beside it.
                    orderCanvas.drawLine((float) margin, (float) (Y + 437 + lineYAxis + 41), (float) margin, (float) (Y + 437 + lineYAxis), paint);
                    orderCanvas.drawLine((float) (margin + 40), (float) (Y + 437 + lineYAxis + 41), (float) (margin + 40), (float) (Y + 437 + lineYAxis), paint);
                    orderCanvas.drawLine((float) (width - 235), (float) (Y + 437 + lineYAxis + 41), (float) (width - 235), (float) (Y + 437 + lineYAxis), paint);
                    orderCanvas.drawLine((float) (width - 175), (float) (Y + 437 + lineYAxis + 41), (float) (width - 175), (float) (Y + 437 + lineYAxis), paint);
                    orderCanvas.drawLine((float) (width - margin), (float) (Y + 437 + lineYAxis + 41), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);
                    lineYAxis = lineYAxis + 31;
                    String name2 = productNameStr.substring(name1.length());
                    orderCanvas.drawText(name2, (float) (margin + 50), (float) (Y + 437 + lineYAxis), paint);
                } else {
                    orderCanvas.drawText(product.getString("name"), (float) (margin + 50), (float) (Y + 437 + lineYAxis), paint);
                }
                lineYAxis = lineYAxis + 10;
                orderCanvas.drawLine((float) margin, (float) (Y + 437 + lineYAxis), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);

                total += productTotal;
                if (product.has("options")) {
                    JSONArray options = product.getJSONArray("options");
                    for (int index = 0; index < options.length(); index++) {
                        JSONObject option = options.getJSONObject(index);
                        if (option.has("type")) {
                            JSONArray items = option.getJSONArray("type");
                            int indexItem = this.getOptionType(items);
                            if (indexItem > -1) {
                                JSONObject optionItem = items.getJSONObject(indexItem);
                                orderCanvas.drawLine((float) margin, (float) (Y + 437 + lineYAxis + 41), (float) margin, (float) (Y + 437 + lineYAxis), paint);
                                orderCanvas.drawLine((float) (margin + 40), (float) (Y + 437 + lineYAxis + 41), (float) (margin + 40), (float) (Y + 437 + lineYAxis), paint);
                                orderCanvas.drawLine((float) (width - 235), (float) (Y + 437 + lineYAxis + 41), (float) (width - 235), (float) (Y + 437 + lineYAxis), paint);
                                orderCanvas.drawLine((float) (width - 175), (float) (Y + 437 + lineYAxis + 41), (float) (width - 175), (float) (Y + 437 + lineYAxis), paint);
                                orderCanvas.drawLine((float) (width - margin), (float) (Y + 437 + lineYAxis + 41), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);
                                lineYAxis = lineYAxis + 31;
                                // Option rows repeat the product's quantity. The amount is the
                                // option's "price" times that quantity, not a pricePostTax field.
                                int optionQuantity = product.getInt("quantity");
                                paint.setTextAlign(Paint.Align.CENTER);
                                String optionQuantityStr = String.valueOf(optionQuantity);
                                orderCanvas.drawText(optionQuantityStr, (float) (width - 205), (float) (Y + 437 + lineYAxis), paint);
                                paint.setTextAlign(Paint.Align.RIGHT);
                                long optionPrice = optionItem.getLong("price");
                                long optionTotal = optionPrice * product.getInt("quantity");
                                String optionTotalStr = formatter.format(optionTotal) + "円";
                                orderCanvas.drawText(optionTotalStr, (float) (width - margin - 10), (float) (Y + 437 + lineYAxis), paint);
                                total += optionTotal;
                                paint.setTextAlign(Paint.Align.LEFT);
                                // This wrap test measures the option name with its price digits
                                // appended, but only the name is drawn.
                                float optionItemNameWidth = paint.measureText(optionItem.getString("name") + optionItem.getLong("price"));
                                if (optionItemNameWidth > 220) {
                                    String optionItemNameStr = optionItem.getString("name");
                                    String name1 = optionItemNameStr.substring(0, optionItemNameStr.length() / 2 + 1);
                                    orderCanvas.drawText(name1, (float) (margin + 80), (float) (Y + 437 + lineYAxis), paint);
                                    orderCanvas.drawLine((float) margin, (float) (Y + 437 + lineYAxis + 41), (float) margin, (float) (Y + 437 + lineYAxis), paint);
                                    orderCanvas.drawLine((float) (margin + 40), (float) (Y + 437 + lineYAxis + 41), (float) (margin + 40), (float) (Y + 437 + lineYAxis), paint);
                                    orderCanvas.drawLine((float) (width - 235), (float) (Y + 437 + lineYAxis + 41), (float) (width - 235), (float) (Y + 437 + lineYAxis), paint);
                                    orderCanvas.drawLine((float) (width - 175), (float) (Y + 437 + lineYAxis + 41), (float) (width - 175), (float) (Y + 437 + lineYAxis), paint);
                                    orderCanvas.drawLine((float) (width - margin), (float) (Y + 437 + lineYAxis + 41), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);
                                    String name2 = optionItemNameStr.substring(name1.length());
                                    lineYAxis = lineYAxis + 31;
                                    orderCanvas.drawText(name2, (float) (margin + 80), (float) (Y + 437 + lineYAxis), paint);
                                } else {
                                    orderCanvas.drawText(optionItem.getString("name"), (float) (margin + 80), (float) (Y + 437 + lineYAxis), paint);
                                }
                                lineYAxis = lineYAxis + 10;
                                orderCanvas.drawLine((float) margin, (float) (Y + 437 + lineYAxis), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);
                            }
                        }
                    }
                }
                if (product.has("toppings")) {
                    JSONArray toppingArr = product.getJSONArray("toppings");
                    JSONArray toppings = this.getListToppings(toppingArr);
                    for (int index = 0; index < toppings.length(); index++) {
                        JSONObject item = toppings.getJSONObject(index);
                        orderCanvas.drawLine((float) margin, (float) (Y + 437 + lineYAxis + 41), (float) margin, (float) (Y + 437 + lineYAxis), paint);
                        orderCanvas.drawLine((float) (margin + 40), (float) (Y + 437 + lineYAxis + 41), (float) (margin + 40), (float) (Y + 437 + lineYAxis), paint);
                        orderCanvas.drawLine((float) (width - 235), (float) (Y + 437 + lineYAxis + 41), (float) (width - 235), (float) (Y + 437 + lineYAxis), paint);
                        orderCanvas.drawLine((float) (width - 175), (float) (Y + 437 + lineYAxis + 41), (float) (width - 175), (float) (Y + 437 + lineYAxis), paint);
                        orderCanvas.drawLine((float) (width - margin), (float) (Y + 437 + lineYAxis + 41), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);
                        lineYAxis = lineYAxis + 31;
                        paint.setTextAlign(Paint.Align.CENTER);
                        // The printed topping count is per-item count times product quantity. For
                        // example, 2 per item × 3 items = 6, priced at 6 × pricePostTax. The long
                        // price promotes the product to long.
                        int toppingQuantity = item.getInt("quantity") * product.getInt("quantity");
                        String quantityStr = String.valueOf(toppingQuantity);
                        orderCanvas.drawText(quantityStr, (float) (width - 205), (float) (Y + 437 + lineYAxis), paint);
                        paint.setTextAlign(Paint.Align.RIGHT);
                        long toppingPrice = item.getLong("pricePostTax");
                        long toppingTotal = toppingQuantity * toppingPrice;
                        String toppingTotalStr = formatter.format(toppingTotal) + "円";
                        orderCanvas.drawText(toppingTotalStr, (float) (width - margin - 10), (float) (Y + 437 + lineYAxis), paint);
                        total += toppingTotal;
                        paint.setTextAlign(Paint.Align.LEFT);
                        float itemNameWidth = paint.measureText(item.getString("name"));
                        if (itemNameWidth > 220) {
                            String itemNameStr = item.getString("name");
                            String name1 = itemNameStr.substring(0, itemNameStr.length() / 2 + 1);
                            orderCanvas.drawText(name1, (float) (margin + 80), (float) (Y + 437 + lineYAxis), paint);
                            orderCanvas.drawLine((float) margin, (float) (Y + 437 + lineYAxis + 41), (float) margin, (float) (Y + 437 + lineYAxis), paint);
                            orderCanvas.drawLine((float) (margin + 40), (float) (Y + 437 + lineYAxis + 41), (float) (margin + 40), (float) (Y + 437 + lineYAxis), paint);
                            orderCanvas.drawLine((float) (width - 235), (float) (Y + 437 + lineYAxis + 41), (float) (width - 235), (float) (Y + 437 + lineYAxis), paint);
                            orderCanvas.drawLine((float) (width - 175), (float) (Y + 437 + lineYAxis + 41), (float) (width - 175), (float) (Y + 437 + lineYAxis), paint);
                            orderCanvas.drawLine((float) (width - margin), (float) (Y + 437 + lineYAxis + 41), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);
                            String name2 = itemNameStr.substring(name1.length());
                            lineYAxis = lineYAxis + 31;
                            orderCanvas.drawText(name2, (float) (margin + 80), (float) (Y + 437 + lineYAxis), paint);
                        } else {
                            orderCanvas.drawText(item.getString("name"), (float) (margin + 80), (float) (Y + 437 + lineYAxis), paint);
                        }
                        lineYAxis = lineYAxis + 10;
                        orderCanvas.drawLine((float) margin, (float) (Y + 437 + lineYAxis), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);
                    }
                }
            }

            // The footer box spans x = 248 (575−327) to 555 and is 60 px tall, the 45 + 15
            // advanced below.
            orderCanvas.drawLine((float) (width - 327), (float) (Y + 437 + lineYAxis + 60), (float) (width - 327), (float) (Y + 437 + lineYAxis), paint);
            orderCanvas.drawLine((float) (width - 175), (float) (Y + 437 + lineYAxis + 60), (float) (width - 175), (float) (Y + 437 + lineYAxis), paint);
            orderCanvas.drawLine((float) (width - margin), (float) (Y + 437 + lineYAxis + 60), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);
            paint.setTextSize((float) 35);
            paint.setTypeface(boldTypeface);
            lineYAxis += 45;
            paint.setTextAlign(Paint.Align.LEFT);
            // When isFirst is absent or false, the text reads "追加". Only true draws the inverted
            // badge.
            if (orderJson.has("isFirst")) {
                if (orderJson.getBoolean("isFirst")) {
                    // The badge is a black box with white text over it. The colour must go back to
                    // black afterwards, or the total and later text would print invisibly.
                    orderCanvas.drawRect((float) 134, (float) (Y + 437 + lineYAxis - 39), (float) 54, (float) (Y + 437 + lineYAxis + 9), paint);
                    paint.setColor(Color.WHITE);
                    orderCanvas.drawText("新規", (float) 58, (float) (Y + 437 + lineYAxis), paint);
                    paint.setColor(Color.BLACK);
                } else {
                    orderCanvas.drawText("追加", (float) 58, (float) (Y + 437 + lineYAxis), paint);
                }
            } else {
                orderCanvas.drawText("追加", (float) 58, (float) (Y + 437 + lineYAxis), paint);
            }
            paint.setTextAlign(Paint.Align.RIGHT);
            // The total is printed without the "#,###" grouping used for row amounts, so 12345
            // shows as "12345円", not "12,345円".
            String totalStr = total + "円";
            orderCanvas.drawText(totalStr, (float) (width - margin - 10), (float) (Y + 437 + lineYAxis), paint);
            paint.setTextAlign(Paint.Align.LEFT);
            orderCanvas.drawText("合計", (float) (width - 317), (float) (Y + 437 + lineYAxis), paint);
            paint.setTextSize((float) 22);
            orderCanvas.drawText("(税込)", (float) (width - 247), (float) (Y + 437 + lineYAxis), paint);
            lineYAxis += 15;
            orderCanvas.drawLine((float) (width - 327), (float) (Y + 437 + lineYAxis), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);

            // rotate the bitmap by 180 degrees
            Matrix matrix = new Matrix();
            // A −180° turn is a half turn, so the width and height stay 575 × height and the same
            // crop can be used.
            matrix.postRotate(-180);
            orderBitmap = Bitmap.createBitmap(orderBitmap, 0, 0, 575, height, matrix, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            orderBitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
            // This opens a raw TCP print stream to port 9100, with a 3000 ms timeout.
            printerConnection = new TcpConnection(IP, 9100, 3000);
            printer = this.startConnect(printerConnection, false);
            // A null result means no usable printer. The connection is still closed and status 1
            // is returned.
            if (printer != null) {
                printer.printImage(this.combinePrintAndCutPaperForOrder(orderBitmap));
                printer.disconnect();
                printerConnection.disconnect();
                result.put("status", 0);
                result.put("err_message", "");
            } else {
                printerConnection.disconnect();
                result.put("status", 1);
                result.put("err_message", "unconnected printer");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (printer != null) printer.disconnect();
            if (printerConnection != null) printerConnection.disconnect();
            result.put("status", 1);
            result.put("err_message", e.getMessage());
        } catch (final Exception e) {
            if (printer != null) printer.disconnect();
            if (printerConnection != null) printerConnection.disconnect();
            result.put("status", 1);
            result.put("err_message", "exception" + e.getMessage());
        }

        // The status is 0 only when the printer accepted the image. Every failure path gives 1
        // with err_message set.
        return MapUtil.toWritableMap(result);
    }
}
