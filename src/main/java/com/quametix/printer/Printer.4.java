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
  private static ReactApplicationContext reactContext;
  /**
   * Renders the order as a receipt bitmap and prints it over TCP. It reports status 0 with an
   * empty err_message on success and status 1 with a message on any failure. It never throws, and
   * on every exit path it disconnects whatever connection was opened.
   */
  private WritableMap printBillOrder(ReadableMap order, String printerIP) {
    Map<String, Object> response = new HashMap<String, Object>();
    TcpConnection tcpConnection = null;
    EscPosPrinterCommands escPosPrinter = null;
    try {
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setAntiAlias(true);
      paint.setDither(true);
      Typeface typeface = Typeface.createFromAsset(
              reactContext.getAssets(),
              "fonts/msgothic.ttc");
      paint.setTypeface(typeface);
      paint.setTextSize(29);
      paint.setTextAlign(Paint.Align.LEFT);
      paint.setStrokeWidth(2);
      paint.setStyle(Paint.Style.FILL);
      // The typeface is read back from the paint to serve as the base for the bold variant and for
      // restoring normal weight.
      typeface = paint.getTypeface();
      JSONObject orderObj = MapUtil.toJSONObject(order);
      JSONArray details = orderObj.getJSONArray("detail");
      int height = 0;
      // usePreTax is required, so a missing key throws a JSONException and returns status 1.
      // isTakeAway is optional and defaults to false.
      boolean isPreTax = orderObj.getBoolean("usePreTax");

      boolean isTakeAwayBool = false;
      if(orderObj.has("isTakeAway")){
        isTakeAwayBool = orderObj.getBoolean("isTakeAway");
      }
      // Measure the height of the detail lines before drawing
      for (int i = 0; i < details.length(); i++) {
        height += 40;
        JSONObject detail = details.getJSONObject(i);
        if (
          paint.measureText(detail.getString("name") + detail.getLong("pricePostTax"))
            > 320
        ) {
          height += 32;
        }
        if (detail.has("options")) {
          JSONArray options = detail.getJSONArray("options");
          for (int j = 0; j < options.length(); j++) {
            JSONObject option = options.getJSONObject(j);
            if (option.has("type") ) {
              JSONArray types = option.getJSONArray("type");
              int typeIndex = getOptionType(types);
              if (typeIndex > -1) {
                JSONObject type = types.getJSONObject(typeIndex);
                height += 32;
                paint.setTextAlign(Paint.Align.LEFT);
                if (
                  paint.measureText(type.getString("name") + type.getLong("price")) > 300
                ) {
                  height += 32;
                }
              }
            }
          }
        }

        if (detail.has("toppings")) {
          JSONArray toppings = getListToppings(detail.getJSONArray("toppings"));
          for (int j = 0; j < toppings.length(); j++) {
            JSONObject topping = toppings.getJSONObject(j);
            height += 32;
            paint.setTextAlign(Paint.Align.LEFT);
            if (paint.measureText(topping.getString("name") + topping.getLong("pricePostTax")) > 300) {
              height += 32;
            }
          }
        }
      }
      long discountAmount = 0;
      if (orderObj.has("discount_amount")) {
        discountAmount = orderObj.getLong("discount_amount");
        height += discountAmount > 0 ? 40 : 0;
      }

      // This covers the header down to y=335 plus the fixed rows after the details:
      // 15+40+38+47+6+36+36+55 = 273. That puts the bottom baseline at 608 plus 36 per payment,
      // while 740 plus 40 per payment is reserved.
      height += 740;
      JSONArray payment_method = orderObj.getJSONArray("payment_method");
      height += 40 * payment_method.length();

      // The bitmap is 575 px wide. Text runs from x=20 to x=555, and centred text uses x=288.
      Bitmap image = Bitmap.createBitmap(575, height, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(image);

      c.drawColor(Color.WHITE);
      paint.setColor(Color.WHITE);
      c.drawRect(0, 0, 575, height, paint);
      paint.setColor(Color.BLACK);

      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(48);
      Typeface boldTypeface = Typeface.create(typeface, Typeface.BOLD);
      paint.setTypeface(boldTypeface);
      String title = orderObj.getString("restaurant_name");
      c.drawText(title, 288, 58, paint);
      paint.setTypeface(typeface);


      paint.setTextAlign(Paint.Align.LEFT);
      paint.setTextSize(29);
      String address1 = orderObj.getString("address1");
      c.drawText(address1, 20, 98, paint);
      String address2 = orderObj.getString("address2");
      c.drawText(address2, 20, 134, paint);
      paint.setTextAlign(Paint.Align.LEFT);
      c.drawText("入店時間:" + orderObj.getString("createdAt"), 20, 170, paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText("TEL." + orderObj.getString("phone"), 555, 170, paint);
      paint.setTextAlign(Paint.Align.LEFT);
      paint.setTypeface(boldTypeface);
      c.drawText("No." + orderObj.getString("order_id"), 20, 206, paint);
      paint.setTypeface(typeface);
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText("担当:" + orderObj.getString("staff_name"), 555, 206, paint);
      paint.setTextAlign(Paint.Align.LEFT);
      c.drawText("人数:" + orderObj.getLong("number_people"), 20, 242, paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText("テーブル:" + orderObj.getString("table_name"), 555, 242, paint);
      paint.setTextAlign(Paint.Align.LEFT);
      c.drawText(orderObj.getString("updatedAt"), 20, 278, paint);

      paint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 50));
      c.drawLine(20, 293, 555, 293, paint);

      c.drawText("名称", 20, 335, paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText("単価", 350, 335, paint);
      paint.setTextAlign(Paint.Align.CENTER);
      c.drawText("数量", 400, 335, paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText("金額", 555, 335, paint);
      int startY = 335;
      for (int i = 0; i < details.length(); i++) {
        startY += 38;
        JSONObject detail = details.getJSONObject(i);
        // In pre-tax mode the item uses "price", otherwise "pricePostTax"; the line total is that
        // price times quantity.
        long price = isPreTax ? detail.getLong("price") : detail.getLong("pricePostTax");
        long totalPrice = price * detail.getInt("quantity");
        paint.setTextAlign(Paint.Align.RIGHT);
        c.drawText("¥" + price, 350, startY, paint);
        c.drawText("¥" + totalPrice, 555, startY, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        c.drawText(String.valueOf(detail.getInt("quantity")), 400, startY, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        float lengthDetail = paint.measureText(detail.getString("name") + detail.getLong("pricePostTax"));
        if (lengthDetail > 320) {
          String detailName = detail.getString("name");
          // The returned string must be a prefix of detailName no longer than it, because
          // substring below relies on that. If it is the whole name, the second line is empty.
          String dName = countByteLengthName(detailName, "¥" + detail.getLong("pricePostTax"));
          c.drawText(dName, 20, startY, paint);
          startY += 31;
          c.drawText(detailName.substring(dName.length()), 20, startY, paint);
        } else {
          c.drawText(detail.getString("name"), 20, startY, paint);
        }

        if (detail.has("options")) {
          JSONArray options = detail.getJSONArray("options");
          for (int j = 0; j < options.length(); j++) {
            JSONObject option = options.getJSONObject(j);
            if (option.has("type")) {
              JSONArray types = option.getJSONArray("type");
              int typeIndex = getOptionType(types);
              if (typeIndex > -1) {
                JSONObject type = types.getJSONObject(typeIndex);
                startY += 31;
                paint.setTextAlign(Paint.Align.CENTER);
                // An option row repeats the item's quantity, since one option is applied per item.
                String quanityStr = String.valueOf(detail.getInt("quantity"));
                c.drawText(quanityStr, 400, startY, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                long typePrice;
                if (isPreTax) {
                  // Pre-tax price: 8% for take-away, 10% otherwise
                  if(isTakeAwayBool){
                    // The pre-tax option price is derived by dividing out the rate. For example,
                    // 1080 / 1.08 = 1000 and 100 / 1.1 = 90.9, which rounds to 91.
                    typePrice = Math.round(type.getLong("price") / 1.08);
                  }else{
                    typePrice = Math.round(type.getLong("price") / 1.1);
                  }
                  c.drawText("¥" + typePrice, 350, startY, paint);
                  c.drawText("¥" + (typePrice * detail.getInt("quantity")), 555, startY, paint);
                } else {
                  typePrice = type.getLong("price");
                  c.drawText("¥" + typePrice, 350, startY, paint);
                  c.drawText("¥" + (typePrice * detail.getInt("quantity")), 555, startY, paint);
                }
                paint.setTextAlign(Paint.Align.LEFT);
                float lengthOption = paint.measureText(type.getString("name") + type.getLong("price"));
                if (lengthOption > 300) {
                  String typeName = type.getString("name");
                  int nameLength = typeName.length();
                  // This passes a longer suffix than item names do, and the row is indented to
                  // x=40.
                  String tName = countByteLengthName(typeName, "¥¥¥¥" + type.getLong("price"));
                  c.drawText(tName, 40, startY, paint);
                  startY += 31;
                  // When the name fits entirely in the first part, no second line is drawn, but
                  // startY has still advanced one row.
                  if (tName.length() < nameLength) {
                    c.drawText(typeName.substring(tName.length()), 40, startY, paint);
                  }
                } else {
                  c.drawText(type.getString("name"), 40, startY, paint);
                }
              }
            }
          }
        }

        if (detail.has("toppings")) {
          JSONArray toppings = getListToppings(detail.getJSONArray("toppings"));
          for (int j = 0; j < toppings.length(); j++) {
            JSONObject topping = toppings.getJSONObject(j);
            startY += 31;
            paint.setTextAlign(Paint.Align.CENTER);
            // The topping count is per item, so 2 toppings on an item ordered 3 times prints 6.
            int quantity = topping.getInt("quantity") * detail.getInt("quantity");
            String quanityStr = String.valueOf(quantity);
            c.drawText(quanityStr, 400, startY, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            if (isPreTax) {
              c.drawText("¥" + topping.getLong("price"), 350, startY, paint);
              c.drawText("¥" + (topping.getLong("price") * quantity), 555, startY, paint);
            } else {
              c.drawText("¥" + topping.getLong("pricePostTax"), 350, startY, paint);
              c.drawText("¥" + (quantity * topping.getLong("pricePostTax")), 555, startY, paint);
            }
            paint.setTextAlign(Paint.Align.LEFT);
            float lengthTopping = paint.measureText(topping.getString("name") + topping.getLong("pricePostTax"));
            if (lengthTopping > 300) {
              String toppingName = topping.getString("name");
              int nameLength = toppingName.length();
              String tName = countByteLengthName(toppingName, "¥¥¥¥" + topping.getLong("pricePostTax"));
              c.drawText(tName, 40, startY, paint);
              startY += 31;
              if (tName.length() < nameLength) {
                c.drawText(toppingName.substring(tName.length()), 40, startY, paint);
              }
            } else {
              c.drawText(topping.getString("name"), 40, startY, paint);
            }
          }
        }
      }

      startY += 15;
      paint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 50));
      c.drawLine(20, startY, 555, startY, paint);
      startY += 40;
      String tax = isTakeAwayBool ? "8%" : "10%";
      if (isPreTax) {
        paint.setTextAlign(Paint.Align.LEFT);
        c.drawText("小計:", 275, startY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        // The pre-tax subtotal is total_amount minus tax_amount; for example, 1100 - 100 prints
        // ¥1000.
        c.drawText("¥" + (orderObj.getLong("total_amount") - orderObj.getLong("tax_amount")), 555, startY, paint);
        startY += 38;
        paint.setTextAlign(Paint.Align.LEFT);
        c.drawText("(" + tax + "対象" + orderObj.getLong("total_amount"), 20, startY, paint);
        c.drawText("消費税:", 275, startY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        c.drawText("¥" + orderObj.getLong("tax_amount") + ")", 555, startY, paint);
      } else {
        paint.setTextAlign(Paint.Align.LEFT);
        c.drawText("小計:", 275, startY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        c.drawText("¥" + orderObj.getLong("total_amount"), 555, startY, paint);
        startY += 38;
        paint.setTextAlign(Paint.Align.LEFT);
        c.drawText("(" + tax + "対象" + orderObj.getLong("total_amount"), 20, startY, paint);
        c.drawText("消費税:", 275, startY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        c.drawText("¥" + orderObj.getLong("tax_amount") + ")", 555, startY, paint);
      }

      if (discountAmount > 0) {
        startY += 38;
        paint.setTextAlign(Paint.Align.LEFT);
        c.drawText("割引:", 275, startY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        c.drawText("-¥" + orderObj.getLong("discount_amount"), 555, startY, paint);
      }

      startY += 47;
      paint.setTextSize(42);
      paint.setTextAlign(Paint.Align.LEFT);
      c.drawText("合計:", 275, startY, paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText("¥" + orderObj.getLong("final_cost"), 555, startY, paint);

      paint.setTextSize(29);
      startY += 6;
      long customerPaid = 0;
      for (int i = 0; i < payment_method.length(); i++) {
        JSONObject method = payment_method.getJSONObject(i);
        startY += 36;
        String methodName = method.getString("name");
        // Payment id "1" is always labelled 現金, whatever its name field says.
        if (method.getString("id").equals("1")) {
          methodName = "現金";
        }
        // お預り is the sum of all payment rows. The change printed below comes from refund_amount
        // and is not computed from this sum.
        customerPaid += method.getLong("customerPaid");
        paint.setTextAlign(Paint.Align.LEFT);
        c.drawText( methodName + ":", 275, startY, paint);
        paint.setTextAlign( Paint.Align.RIGHT);
        c.drawText( "¥" + method.getLong("customerPaid"), 555, startY, paint);
      }

      startY += 36;
      paint.setTextAlign(Paint.Align.LEFT);
      c.drawText("お預り:", 275, startY, paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText("¥" + customerPaid, 555, startY, paint);

      startY += 36;
      paint.setTextAlign(Paint.Align.LEFT);
      c.drawText("お　釣:", 275, startY, paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText("¥" +orderObj.getLong("refund_amount"), 555, startY, paint);

      paint.setTextSize(20);
      startY += 55;
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText( orderObj.getString("local_time"), 555, startY, paint);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      image.compress(Bitmap.CompressFormat.PNG, 80, stream);

      // This uses port 9100 with a 3000 ms timeout.
      tcpConnection = new TcpConnection(printerIP, 9100, 3000);
      escPosPrinter = startConnect(tcpConnection, false);
      // A null result means the printer could not be reached. The socket is closed before
      // returning status 1.
      if (escPosPrinter == null) {
        tcpConnection.disconnect();
        response.put("status", 1);
        response.put("err_message", "unconnected printer");
        return MapUtil.toWritableMap(response);
      }
      escPosPrinter.printImage(combinePrintAndCutPaperForOrder(image));
      escPosPrinter.disconnect();
      tcpConnection.disconnect();
      response.put("status", 0);
      response.put("err_message", "");
      return MapUtil.toWritableMap(response);
    } catch (EscPosConnectionException | JSONException e) {
      e.printStackTrace();
      if (escPosPrinter != null) {
        escPosPrinter.disconnect();
      }
      if (tcpConnection != null) {
        tcpConnection.disconnect();
      }
      response.put("status", 1);
      response.put("err_message", e.getMessage());
      return MapUtil.toWritableMap(response);
    } catch (Exception e) {
      if (escPosPrinter != null) {
        escPosPrinter.disconnect();
      }
      if (tcpConnection != null) {
        tcpConnection.disconnect();
      }
      response.put("status", 1);
      response.put("err_message", "exception" + e.getMessage());
      return MapUtil.toWritableMap(response);
    }
  }
}
