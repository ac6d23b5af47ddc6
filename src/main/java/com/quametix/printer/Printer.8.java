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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Printer extends ReactContextBaseJavaModule {
  private static ReactApplicationContext reactContext;

  /**
   * Renders one printable image holding an optional daily report header followed by every order in
   * "listOrder", sends it to the printer at ipPrinter, and returns a map whose "status" is 0 on
   * success and 1 on any failure, with the reason in "err_message".
   */
  private WritableMap printAllBill(ReadableMap infor, String ipPrinter) {
    Map<String, Object> listarray = new HashMap<String, Object>();
    JSONArray listOrder;
    EscPosPrinterCommands printerInstance = null;
    TcpConnection tcpConnection = null;
    Bitmap bitmap = null;
    try {
      JSONObject bill = MapUtil.toJSONObject(infor);
      DecimalFormat formatter = new DecimalFormat("#,###");
      JSONArray list_detail;
      // The image height is computed in this first pass, before anything is drawn. Each row added
      // here must be at least as tall as the matching y step in the drawing loop below, or the
      // bottom of the receipt is cut off. The starting 80 is a margin.
      int count_order_next = 80;
      Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mPaint.setAntiAlias(true);
      mPaint.setDither(true);
      // reactContext is static and read here. If it has not been set, the failure lands in the
      // generic catch and comes back as status 1 with an "exception: " message.
      Typeface msgothic_font = Typeface.createFromAsset(reactContext.getAssets(), "fonts/msgothic.ttc");
      mPaint.setTypeface(msgothic_font);
      mPaint.setTextSize(40);
      mPaint.setStrokeWidth(2);
      mPaint.setStyle(Paint.Style.FILL);
      Typeface normalType = mPaint.getTypeface();
      Typeface boldfont = Typeface.create(normalType, Typeface.BOLD);
      // Height of the daily report header, only drawn when printing everything
      int h = 0, head = 0;
      if (bill.has("isPrintAll") && bill.getBoolean("isPrintAll")) {
        // This is 35 px per extra payment method, matching the y += 35 per row in the payment loop
        // of the header.
        h = (bill.has("list_other_payment") ? (bill.getJSONArray("list_other_payment").length() * 35) : 0);
        // 1388 is the fixed height of the report header when every name and address fits on one
        // line. Each line that has to wrap adds its own line height.
        head = 1388;
        mPaint.setTypeface(boldfont);
        mPaint.setTextSize(40);
        // A width over 545 px means the text is drawn as two halves further down, so room for a
        // second line is reserved here. The typeface and size must match the ones used when
        // drawing, or the wrap decision differs between the two passes.
        if (mPaint.measureText(bill.getString("restaurant_name")) > 545) {
          head += 42;
        }
        mPaint.setTypeface(normalType);
        mPaint.setTextSize(29);
        if (mPaint.measureText(bill.getString("address1")) > 545) {
          head += 35;
        }
        if (mPaint.measureText(bill.getString("address2")) > 545) {
          head += 35;
        }
      }
      // Height of every order block
      listOrder = bill.getJSONArray("listOrder");
      for (int i = 0; i < listOrder.length(); i++) {
        JSONObject order = listOrder.getJSONObject(i);
        // This reserves room for the discount row, which is drawn only when discount_amount > 0.
        int discountPadding = (order.getLong("discount_amount") > 0 ? 38 : 0);
        list_detail = order.getJSONArray("detail");
        int product_discount_amount = 0;
        for (int j = 0; j < list_detail.length(); j++) {
          JSONObject product = list_detail.getJSONObject(j);
          product_discount_amount += 39;
          // The name is measured together with its price digits, the same test the drawing pass
          // uses to decide whether the name wraps. Each row here reserves 39 px and each wrap 32
          // px; the drawing pass uses 38 px and 31 px.
          if (mPaint.measureText(product.getString("name") + product.getLong("pricePostTax")) > 320) {
            product_discount_amount += 32;
          }
          if (product.has("options")) {
            JSONArray listOptions = product.getJSONArray("options");
            for (int k = 0; k < listOptions.length(); k++) {
              JSONObject option = listOptions.getJSONObject(k);
              if (option.has("type")) {
                JSONArray listTypes = option.getJSONArray("type");
                // Only the option type picked by getOptionType is printed. An index of -1 means no
                // line, so no height is reserved for it.
                int index = getOptionType(listTypes);
                if (index > -1) {
                  JSONObject type = listTypes.getJSONObject(index);
                  product_discount_amount += 32;
                  mPaint.setTextAlign(Paint.Align.LEFT);
                  if (mPaint.measureText(type.getString("name") + type.getLong("price")) > 300) {
                    product_discount_amount += 32;
                  }
                }
              }
            }
          }
          if (product.has("toppings")) {
            // The toppings list is filtered the same way here as when drawing, so the row count
            // matches.
            JSONArray listToppings = getListToppings(product.getJSONArray("toppings"));
            for (int p = 0; p < listToppings.length(); p++) {
              JSONObject topping = listToppings.getJSONObject(p);
              product_discount_amount += 32;
              mPaint.setTextAlign(Paint.Align.LEFT);
              if (mPaint.measureText(topping.getString("name") + topping.getLong("pricePostTax")) > 300) {
                product_discount_amount += 32;
              }
            }
          }
        }
        // 352 covers the fixed rows of an order block: separator, id, times, totals, tax, total,
        // paid and change. It also includes the 36 px gap drawn before every order after the
        // first. Payment rows reserve 40 px each, against 36 px when drawn.
        product_discount_amount += (352 + discountPadding + (order.getJSONArray("payment_method").length() * 40));
        count_order_next += product_discount_amount;
      }
      // The width 575 px is the printable image width. Every right-aligned value below uses x =
      // 575 - 20, which gives a 20 px right margin.
      bitmap = Bitmap.createBitmap(575, (h + head + count_order_next), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // 背景色で塗りつぶします
      canvas.drawColor(Color.WHITE);
      mPaint.setColor(Color.WHITE);
      canvas.drawRect(0f, 0f, (float) 575, (float) (h + head + count_order_next), mPaint);
      // mPaint is shared by every draw call, so color, alignment, size, typeface and dash effect
      // persist between calls. Each block sets what it needs before drawing.
      mPaint.setColor(Color.BLACK);
      // This is the baseline of the first text line. Text y values are baselines, not tops.
      int fst_pixel = 40;
      int y = fst_pixel;
      // This is the horizontal center of the 575 px image, used for centered text.
      float width = 288;
      if (bill.has("isPrintAll") && bill.getBoolean("isPrintAll")) {
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(boldfont);
        mPaint.setTextSize(40);
        int lineHeight = 0;
        String nameRes = bill.getString("restaurant_name");
        if (mPaint.measureText(bill.getString("restaurant_name")) > 545) {
          lineHeight = 46;
          // The long name is split by characters, not pixels. For a length of 10, the first line
          // gets 6 characters and the second line gets 4.
          String nameRes1 = nameRes.substring(0, nameRes.length() / 2 + 1);
          String nameRes2 = nameRes.substring(nameRes.length() / 2 + 1);
          canvas.drawText(nameRes1,width, fst_pixel, mPaint);
          canvas.drawText(nameRes2,width, fst_pixel + lineHeight, mPaint);
        } else {
          canvas.drawText(nameRes, width, fst_pixel, mPaint);
        }
        mPaint.setTypeface(normalType);
        mPaint.setTextSize(29);
        y = fst_pixel + 44 + lineHeight;
        String address1 = bill.getString("address1");
        if (mPaint.measureText(bill.getString("address1")) > 545) {
          String address_line1 = address1.substring(0, address1.length() / 2 + 1);
          String address_line2 = address1.substring(address1.length() / 2 + 1);
          canvas.drawText(address_line1, width, y, mPaint);
          y += 35;
          canvas.drawText(address_line2, width, y, mPaint);
        } else {
          canvas.drawText(address1, width, y, mPaint);
        }
        String address2 = bill.getString("address2");
        y += 35;
        if (mPaint.measureText(bill.getString("address2")) > 545) {
          String address_line1 = address2.substring(0, address2.length() / 2 + 1);
          String address_line2 = address2.substring(address2.length() / 2 + 1);
          canvas.drawText(address_line1, width, y, mPaint);
          y += 35;
          canvas.drawText(address_line2, width, y, mPaint);
        } else {
          canvas.drawText(address2, width, y, mPaint);
        }
        y += 35;
        canvas.drawText("電話番号:" + bill.getString("tel"), width, y, mPaint);
        // dashed separator
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(normalType);
        mPaint.setTextSize(40);
        y += 45;
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        // The two dashed segments leave a gap in the middle for the centered title. The title is
        // drawn at y + 10 so it sits across the line.
        canvas.drawLine(20, y, (575 - 427), y, mPaint);
        canvas.drawLine((575 - 147), y, (575 - 20), y, mPaint);
        // 日計精算レポート;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(29);
        canvas.drawText("日計精算レポート", width, y + 10, mPaint);
        // 営業日
        y += 60;
        mPaint.setTextSize(40);
        canvas.drawText("営業日 - " + bill.getString("date"), width, y, mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
        y += 55;
        mPaint.setTextSize(29);
        canvas.drawText("営業日時", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(bill.getString("open_time"), (575 - 20), y, mPaint);
        y += 35;
        canvas.drawText("～" + bill.getString("close_time"), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("担当者:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(bill.getString("staff_name"), (575 - 20), y, mPaint);
        // horizontal separator
        y += 25;
        canvas.drawLine(20, y, (575 - 367), y, mPaint);
        canvas.drawLine((575 - 207), y, (575 - 20), y, mPaint);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("営業記録", width, y + 10, mPaint);
        y += 45;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("総品数:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        // A missing key makes getInt throw JSONException, so the whole print fails with status 1.
        // The optional keys below fall back to 0 instead.
        canvas.drawText(String.valueOf(bill.getInt("total_product")) + "点", (575 - 20), y, mPaint);
        // sales and tax totals
        long amount_food = 0;
        if (bill.has("amount"))
          amount_food = bill.getLong("amount");
        long amount_take = 0;
        if (bill.has("amount_takeAway"))
          amount_take = bill.getLong("amount_takeAway");
        long amount_tax_food = 0;
        if (bill.has("tax_amount"))
          amount_tax_food = bill.getLong("tax_amount");
        long amount_tax_take = 0;
        if (bill.has("tax_takeAway"))
          amount_tax_take = bill.getLong("tax_takeAway");
        long amount_pre_tax = 0;
        if (bill.has("pre_tax_amount"))
          amount_pre_tax = bill.getLong("pre_tax_amount");
        // The total sales figure is dine-in (10%) plus take-away (8%). Tax is summed the same way
        // from the two tax fields.
        long total4Sale = amount_food + amount_take;
        long tax_8_10 = amount_tax_food + amount_tax_take;
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("総売上:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(total4Sale), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("消費税:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(tax_8_10), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("10%対象:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(amount_food) + "(内消費税¥" + formatter.format(amount_tax_food) + ")", (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("8%対象:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(amount_take) + "(内消費税¥" + formatter.format(amount_tax_take) + ")", (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("純売上:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(amount_pre_tax), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("組数:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(bill.getInt("total_bill") + "組", (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("客数:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(bill.getInt("total_guests") + "客", (575 - 20), y, mPaint);
        // average spend per guest, avoiding division by zero
        long guests = (bill.getInt("total_guests") == 0 ? 1 : bill.getInt("total_guests"));
        long guest_price = total4Sale / guests;
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("客単価:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(guest_price), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("キャンセル組:", 20, y, mPaint);
        long amount_cancel_count = 0;
        if (bill.has("cancel_count"))
          amount_cancel_count = bill.getLong("cancel_count");
        long amount_cancel_amount = 0;
        if (bill.has("cancel_amount"))
          amount_cancel_amount = bill.getLong("cancel_amount");
        canvas.drawText(amount_cancel_count + "件", 308, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(amount_cancel_amount), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("オーダーメニュー取消:", 20, y, mPaint);
        long total_amount_product_cancel = 0;
        if (bill.has("total_amount_product_cancel"))
          total_amount_product_cancel = bill.getLong("total_amount_product_cancel");
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(total_amount_product_cancel), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("割引:", 20, y, mPaint);
        long discount_amount_count = 0;
        if (bill.has("discount_amount_count"))
          discount_amount_count = bill.getLong("discount_amount_count");
        long discount_amount = 0;
        if (bill.has("discount_amount"))
          discount_amount = bill.getLong("discount_amount");
        canvas.drawText(discount_amount_count + "件", (575 - 267), y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(discount_amount), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        canvas.drawLine(20, y, (575 - 367), y, mPaint);
        canvas.drawLine((575 - 207), y, (575 - 20), y, mPaint);
        // 支払状況
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("支払状況", width, y + 10, mPaint);
        y += 60;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("現計:", 20, y, mPaint);
        canvas.drawText("合計", 213, y, mPaint);
        canvas.drawText(bill.getInt("amount_cash_count") + "件", 308, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        // Cash takings are net of change given. For example, 25,000 received minus 3,000 change
        // prints ¥22,000.
        long total_cash_payment = bill.getLong("amount_cash") - bill.getLong("amount_refund");
        canvas.drawText("¥" + formatter.format(total_cash_payment), (575 - 20), y, mPaint);
        JSONArray pay_other_payment = bill.getJSONArray("list_other_payment");
        for (int m = 0; m < pay_other_payment.length(); m++) {
          JSONObject pay_other = pay_other_payment.getJSONObject(m);
          y += 35;
          mPaint.setTextAlign(Paint.Align.LEFT);
          String other_name = pay_other.getString("name");
          canvas.drawText(other_name, 20, y, mPaint);
          canvas.drawText("合計", 213, y, mPaint);
          canvas.drawText(pay_other.getInt("count") + "件", 308, y, mPaint);
          mPaint.setTextAlign(Paint.Align.RIGHT);
          canvas.drawText("¥" + formatter.format(pay_other.getLong("total")), (575 - 20), y, mPaint);
        }
        y += 35;
        canvas.drawLine(20, y, (575 - 427), y, mPaint);
        canvas.drawLine((575 - 147), y, (575 - 20), y, mPaint);
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("キャッシュドロア", width, y + 10, mPaint);
        y += 60;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("準備金:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(bill.getLong("amount_entered")), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("受取金額:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(bill.getLong("amount_cash")), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("お釣り:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(bill.getLong("amount_refund")), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("出金:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥0", (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("入金:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥0", (575 - 20), y, mPaint);
        y += 35;
        // This is the remaining drawer balance: float + cash received - change. For example,
        // 10,000 + 25,000 - 3,000 = ¥32,000.
        long total_cash = bill.getLong("amount_entered") + bill.getLong("amount_cash") - bill.getLong("amount_refund");
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("残額:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(total_cash), (575 - 20), y, mPaint);
        y += 66;
        mPaint.setTextAlign(Paint.Align.RIGHT);
        mPaint.setTextSize(20);
        canvas.drawText(bill.getString("local_time"), (575 - 20), y, mPaint);
        // This gap separates the report from the first order block. It is not included in the
        // height pass beyond the fixed 1388.
        y += 80;
      }
      // ループ領域
      for (int i = 0; i < listOrder.length(); i++) {
        JSONArray listProducts;
        JSONObject order = listOrder.getJSONObject(i);
        listProducts = order.getJSONArray("detail");
        // usePreTax switches every unit price and line total in this order between the "price" and
        // "pricePostTax" fields. The wrap test always measures with pricePostTax.
        boolean usePreTax = order.getBoolean("usePreTax");
        boolean isTakeAway = (order.has("isTakeAway") && order.getBoolean("isTakeAway"));
        mPaint.setTypeface(normalType);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(29);
        // The first order starts directly at the current y. Later orders get a 36 px gap, which is
        // part of the 352 reserved per order.
        if (i > 0) {
          y += 36;
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        canvas.drawLine(20, y, (575 - 332), y, mPaint);
        canvas.drawLine((575 - 242), y, (575 - 20), y, mPaint);
        canvas.drawText("#" + order.getLong("no"), width, y + 10, mPaint);
        // order id and table
        y += 45;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("No." + order.getString("order_id"), 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(order.getString("table_name"), (575 - 20), y, mPaint);
        // created and updated times
        y += 36;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(order.getString("createdAt"), 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(order.getString("updatedAt"), (575 - 20), y, mPaint);
        y += 20;
        // A phase of 50 shifts where the dash pattern starts along the line.
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 50));
        canvas.drawLine(20, y, (575 - 20), y, mPaint);
        y += 10;
        for (int p = 0; p < listProducts.length(); p++) {
          JSONObject product_info = listProducts.getJSONObject(p);
          y += 38;
          long price;
          if (usePreTax) {
            price = product_info.getLong("price");
          } else {
            price = product_info.getLong("pricePostTax");
          }
          int quantity = product_info.getInt("quantity");
          mPaint.setTextAlign(Paint.Align.RIGHT);
          canvas.drawText("¥" + price, 350, y, mPaint);
          // The line total is quantity * unit price in long arithmetic. For example, 3 x ¥450
          // prints ¥1350, with no thousands separator in the order blocks.
          canvas.drawText("¥" + (quantity * price), (575 - 20), y, mPaint);
          mPaint.setTextAlign(Paint.Align.CENTER);
          canvas.drawText(String.valueOf(product_info.getInt("quantity")), 400, y, mPaint);
          mPaint.setTextAlign(Paint.Align.LEFT);
          if (mPaint.measureText(product_info.getString("name") + product_info.getLong("pricePostTax")) > 320) {
            String name = product_info.getString("name");
            String name1 = countByteLengthName(name, "¥" + product_info.getLong("pricePostTax"));
            canvas.drawText(name1, 20, y, mPaint);
            y += 31;
            // The first line is whatever prefix countByteLengthName returns. The rest of the name
            // goes on the next line, which is the extra 31 px reserved as 32 in the height pass.
            name1 = name.substring(name1.length());
            canvas.drawText(name1, 20, y, mPaint);
          } else {
            canvas.drawText(product_info.getString("name"), 20, y, mPaint);
          }
          if (product_info.has("options")) {
            JSONArray listOptions = product_info.getJSONArray("options");
            for (int k = 0; k < listOptions.length(); k++) {
              JSONObject option = listOptions.getJSONObject(k);
              if (option.has("type")) {
                JSONArray listTypes = option.getJSONArray("type");
                int index = getOptionType(listTypes);
                if (index > -1) {
                  JSONObject opt = listTypes.getJSONObject(index);
                  y += 31;
                  mPaint.setTextAlign(Paint.Align.CENTER);
                  // An option line repeats the product quantity, because one option is charged per
                  // item.
                  canvas.drawText(String.valueOf(product_info.getInt("quantity")), 400, y, mPaint);
                  mPaint.setTextAlign(Paint.Align.RIGHT);
                  // option prices include tax; strip 8% (take-away) or 10% when showing pre-tax prices
                  if (usePreTax) {
                    long optionSum1;
                    if (isTakeAway) {
                      // Option prices are tax-inclusive. Math.round of the division gives the
                      // nearest whole yen, for example 108 / 1.08 = 100 and 110 / 1.1 = 100.
                      optionSum1 = Math.round(opt.getLong("price") / 1.08);
                    } else {
                      optionSum1 = Math.round(opt.getLong("price") / 1.1);
                    }
                    canvas.drawText("¥" + optionSum1, 350, y, mPaint);
                    canvas.drawText("¥" + (optionSum1 * product_info.getInt("quantity")), (575 - 20), y, mPaint);
                  } else {
                    canvas.drawText("¥" + opt.getLong("price"), 350, y, mPaint);
                    canvas.drawText("¥" + (opt.getLong("price") * product_info.getInt("quantity")), (575 - 20), y, mPaint);
                  }
                  mPaint.setTextAlign(Paint.Align.LEFT);
                  if (mPaint.measureText(opt.getString("name") + opt.getLong("price")) > 300) {
                    String name = opt.getString("name");
                    String name1 = countByteLengthName(name, "¥¥¥¥" + opt.getLong("price"));
                    canvas.drawText(name1, 40, y, mPaint);
                    y += 31;
                    int len = name1.length();
                    // The tail is drawn only if the prefix is shorter than the name, so substring
                    // is never given an index past the end. The 31 px step is taken either way.
                    if (len < name.length()) {
                      canvas.drawText(name.substring(len), 40, y, mPaint);
                    }
                  } else {
                    canvas.drawText(opt.getString("name"), 40, y, mPaint);
                  }
                }
              }
            }
          }
          if (product_info.has("toppings")) {
            JSONArray selectedToppings = product_info.getJSONArray("toppings");
            JSONArray listToppings = getListToppings(selectedToppings);
            for (int k = 0; k < listToppings.length(); k++) {
              JSONObject topping = listToppings.getJSONObject(k);
              y += 31;
              mPaint.setTextAlign(Paint.Align.CENTER);
              // The printed count is per-topping quantity times product quantity. For example, 2
              // toppings on each of 3 items prints 6.
              int number = topping.getInt("quantity") * product_info.getInt("quantity");
              canvas.drawText(String.valueOf(number), 400, y, mPaint);
              mPaint.setTextAlign(Paint.Align.RIGHT);
              if (usePreTax) {
                canvas.drawText("¥" + topping.getLong("price"), 350, y, mPaint);
                canvas.drawText("¥" + (topping.getLong("price") * number), (575 - 20), y, mPaint);
              } else {
                canvas.drawText("¥" + topping.getLong("pricePostTax"), 350, y, mPaint);
                canvas.drawText("¥" + (topping.getLong("pricePostTax") * number), (575 - 20), y, mPaint);
              }
              mPaint.setTextAlign(Paint.Align.LEFT);
              if (mPaint.measureText(topping.getString("name") + topping.getLong("pricePostTax")) > 300) {
                String name = topping.getString("name");
                String name1 = countByteLengthName(name, "¥¥¥¥" + topping.getLong("pricePostTax"));
                canvas.drawText(name1, 40, y, mPaint);
                y += 31;
                int len = name1.length();
                if (len < name.length()) {
                  canvas.drawText(name.substring(len), 40, y, mPaint);
                }
              } else {
                canvas.drawText(topping.getString("name"), 40, y, mPaint);
              }
            }
          }
        }
        y += 40;
        long total_amount = 0;
        if (usePreTax) {
          // The pre-tax order total is total_amount minus tax_amount. For example, 1,100 - 100
          // prints ¥1000.
          total_amount = order.getLong("total_amount") - order.getLong("tax_amount");
        } else {
          total_amount = order.getLong("total_amount");
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("税込:", 275, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + total_amount, (575 - 20), y, mPaint);
        y += 38;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("(内税　¥" + order.getLong("tax_amount") + ")", 275, y, mPaint);
        if (order.getLong("discount_amount") > 0) {
          y += 38;
          mPaint.setTextAlign(Paint.Align.LEFT);
          canvas.drawText("割引:", 275, y, mPaint);
          mPaint.setTextAlign(Paint.Align.RIGHT);
          canvas.drawText("-¥" + order.getLong("discount_amount"), (575 - 20), y, mPaint);
        }
        y += 47;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("合計:", 275, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + order.getLong("final_cost"), (575 - 20), y, mPaint);
        y += 6;
        mPaint.setTextSize(29);
        JSONArray listPaymentMethods = order.getJSONArray("payment_method");
        long customerPaid = 0;
        for (int k = 0; k < listPaymentMethods.length(); k++) {
          JSONObject payment = listPaymentMethods.getJSONObject(k);
          y += 36;
          String paymentName = payment.getString("name");
          // A payment whose id is the string "1" is always labelled 現金, whatever its name.
          if (payment.getString("id").equals("1")) {
            paymentName = "現金";
          }
          // customerPaid accumulates across all payment methods of this order.
          customerPaid += payment.getLong("customerPaid");
          mPaint.setTextAlign(Paint.Align.LEFT);
          canvas.drawText(paymentName + ":", 275, y, mPaint);
          mPaint.setTextAlign(Paint.Align.RIGHT);
          canvas.drawText("¥" + payment.getLong("customerPaid"), (575 - 20), y, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.RIGHT);
        // This is drawn at the y of the last payment row, not on a new line.
        canvas.drawText("¥" + customerPaid, (575 - 20), y, mPaint);
        y += 36;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("おつり:", 275, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + order.getLong("refund_amount"), (575 - 20), y, mPaint);
        y += 38;
      }
      ByteArrayOutputStream bs = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
      // Raw TCP port 9100 with a 3000 ms timeout.
      tcpConnection = new TcpConnection(ipPrinter, 9100, 3000);
      // A null result here is reported as "unconnected printer". The connection is still closed
      // first.
      printerInstance = startConnect(tcpConnection, false);
      if (printerInstance != null) {
        // Only the image flagged isLast ends with a paper cut, so several calls can print onto one
        // continuous strip. A missing "isLast" key throws and leads to status 1.
        printerInstance.printImage(bill.getBoolean("isLast") ? combinePrintAndCutPaperForOrder(bitmap) : combinePrintForOrder(bitmap));
        printerInstance.disconnect();
        tcpConnection.disconnect();
        listarray.put("status", 0);
        listarray.put("err_message", "");
      } else {
        tcpConnection.disconnect();
        listarray.put("status", 1);
        listarray.put("err_message", "unconnected printer");
      }
    } catch (EscPosConnectionException | JSONException e) {
      // Both the printer and the socket are released on failure before the status is written, so a
      // failed print does not leave the connection open.
      if (printerInstance != null) printerInstance.disconnect();
      if (tcpConnection != null) tcpConnection.disconnect();
      listarray.put("status", 1);
      listarray.put("err_message", e.getMessage());
    } catch (Exception e) {
      if (printerInstance != null) printerInstance.disconnect();
      if (tcpConnection != null) tcpConnection.disconnect();
      listarray.put("status", 1);
      listarray.put("err_message", "exception: " + e.getMessage());
    }
    return MapUtil.toWritableMap(listarray);
  }
}
