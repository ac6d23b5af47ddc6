/*
 * Renders restaurant tickets, receipts, order slips, a QR table card and daily close reports as
 * Android bitmaps, then sends the converted bitmaps to a network printer on port 9100. JavaScript
 * calls print with an address, a parameter map and a request code. print starts a thread that runs
 * one renderer and resolves the promise with the map that renderer returns, holding status and
 * err_message. Each renderer converts the map to JSON, sums a height, draws with Canvas and Paint,
 * connects through startConnect and sends bytes built by a combine helper. getOptionType,
 * getListToppings and countByteLengthName serve both the height pass and the drawing pass.
 */
package com.quametix.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.Log;

import com.quametix.util.MapUtil;
import com.dantsu.escposprinter.EscPosPrinterCommands;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A React Native bridge module. Its only method exposed to JavaScript is print, and getName
 * supplies the name it is registered under. The int fields are pixel anchors for a 575-pixel-wide
 * canvas and the request codes that print switches on. Apart from the static context, every field
 * is final.
 */
public class Printer extends ReactContextBaseJavaModule {
    /**
     * Shared by every instance and overwritten by each constructor call. The renderers use it only
     * to reach getAssets() for the bundled font, so it must be set before any job runs, which the
     * constructor ensures.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Canvas width for printBillProducts_1, the only method that reads this field. The other
     * renderers write 575 as a literal, and the two slicing helpers crop at a literal 575 columns,
     * so a change of paper width has to touch all of those places together.
     */
    final int maxWidth = 575;
    /**
     * These three fields are x anchors for left, centre and right aligned text: 20 px margins on
     * each side of the 575 px canvas (575 - 20 = 555) and 288 as the centre. leftText and
     * rightText are read only by printBillProducts_1, and centerText only by printAllBill; other
     * methods repeat the same numbers as literals.
     */
    final int leftText = 20;
    final int centerText = 288;
    final int rightText = 555;

    /**
     * Package-private, so the module is created from within this package. The context goes to the
     * base class and is also kept in the static field for asset access.
     */
    Printer(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /**
     * Request codes that JavaScript passes as req to print. Code 8 is declared separately below.
     * Any value without a case, such as 11, resolves with the default map.
     */
    final int PRINT_PRODUCT_1 = 0;
    final int PRINT_PRODUCT_2 = 1;
    final int PRINT_BILL_ORDER = 2;
    final int PRINT_BILL_CHECK = 3;
    final int PRINT_INVOICE = 4;
    final int PRINT_SHIFT_CARD = 5;
    final int PRINT_QR_CODE = 6;
    final int OPEN_CASH_BOX = 7;
    final int PRINT_ALL_BILL = 9;
    final int PRINT_ORDER_DETAIL = 10;

    final int CHECK_CONNECT_PRINTER = 8;

    /**
     * Entry point for every job. The work runs on a fresh thread per call because the renderers
     * block on sockets and on Thread.sleep during retries, which would otherwise stall the calling
     * bridge thread. The promise is resolved with whatever map the chosen method returns and is
     * never rejected here. Calls are not queued, so two jobs to the same printer can run at the
     * same time.
     */
    @ReactMethod
    public void print(String ipPrinter, ReadableMap params, int req, final Promise promise) {
        new Thread(() -> {
            // Each case hands the raw ReadableMap and the address to one renderer. OPEN_CASH_BOX
            // and CHECK_CONNECT_PRINTER ignore params, so callers may pass an empty map for them.
            switch (req) {
                case PRINT_PRODUCT_1:
                    promise.resolve(printBillProducts_1(params, ipPrinter));
                    break;
                case PRINT_PRODUCT_2:
                    promise.resolve(printBillProducts_2(params, ipPrinter));
                    break;
                case PRINT_BILL_ORDER:
                    promise.resolve(printBillOrder(params, ipPrinter));
                    break;
                case PRINT_BILL_CHECK:
                    promise.resolve(printBillCheck(params, ipPrinter));
                    break;
                case PRINT_INVOICE:
                    promise.resolve(printInvoice(params, ipPrinter));
                    break;
                case PRINT_SHIFT_CARD:
                    promise.resolve(printShiftCard(params, ipPrinter));
                    break;
                case PRINT_QR_CODE:
                    promise.resolve(printQrCode(params, ipPrinter));
                    break;
                case OPEN_CASH_BOX:
                    promise.resolve(openCashBox(ipPrinter));
                    break;
                case CHECK_CONNECT_PRINTER:
                    promise.resolve(checkConnectPrinter(ipPrinter));
                    break;
                case PRINT_ALL_BILL:
                    promise.resolve(printAllBill(params, ipPrinter));
                    break;
                case PRINT_ORDER_DETAIL:
                    promise.resolve(printOrderDetail(params,ipPrinter));
                    break;
                // Unknown codes still resolve with status 0, carrying the text "no value". The
                // caller has to check err_message to tell this apart from a completed print.
                default:
                    Map<String, Object> result = new HashMap<>();
                    result.put("status", 0);
                    result.put("err_message", "no value");
                    promise.resolve(MapUtil.toWritableMap(result));
            }
        }).start();
    }

    // Tries to connect up to three times; returns null if every attempt fails.
    private EscPosPrinterCommands startConnect(TcpConnection tcpConnection, Boolean isPrint) throws InterruptedException {
        // Each attempt builds a new EscPosPrinterCommands over the same TcpConnection and calls
        // connect, then reset. isPrint picks the pause after a failed attempt: 3000 ms when true,
        // 1000 ms when false. The pause also follows the third failure, so an unreachable printer
        // costs 9 s or 3 s of sleeping on top of the connection timeouts. Only
        // EscPosConnectionException is retried; an interrupt during the sleep leaves as
        // InterruptedException.
        int count = 0;
        while (count < 3) {
            try {
                EscPosPrinterCommands startConnect = new EscPosPrinterCommands(tcpConnection);
                startConnect.connect();
                startConnect.reset();
                return startConnect;
            } catch (EscPosConnectionException e) {
                // isPrint is a boxed Boolean that is unboxed here; every caller in this class
                // passes a literal true or false.
                if (isPrint) {
                    Thread.sleep(3000);
                } else {
                    Thread.sleep(1000);
                }

                count++;
            }
        }
        // A null result tells the caller to disconnect the TcpConnection itself, because this
        // method never closes it.
        return null;
    }

    /**
     * Prints kitchen tickets, one per product. Each product is drawn onto its own bitmap with the
     * shared order header and footer, rotated and collected. Only after every bitmap exists does
     * the method connect once and print them in order, each with the cutPaper and buzzer bytes
     * appended. Params must hold id, products, table_name, number_people, updatedAt, order_id and
     * a quantity per product; isFirst, printName, options, toppings, old_quantity and now_quantity
     * are optional. The start and end of drawing and of each print go to writeLog.
     */
    private WritableMap printBillProducts_1(ReadableMap params, String ipPrinter) {
        EscPosPrinterCommands printer = null;
        TcpConnection tcpConnection = null;
        Map<String, Object> result = new HashMap<>();
        try {
            JSONObject jsonObject = MapUtil.toJSONObject(params);
            // One Paint serves every product. Its typeface, size, alignment and colour are reset
            // at the top of each loop pass because the previous pass leaves it right-aligned at
            // size 36.
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            JSONArray products = jsonObject.getJSONArray("products");
            List<Bitmap> images = new ArrayList<>();
            String detailId = "detailId: " + jsonObject.getString("id");
            writeLog("Start draw info: " + detailId);
            // Collects every product name followed by "##", for example "A##B##" for two products.
            // It is used only in the closing log line.
            StringBuilder food = new StringBuilder();
            for (int index = 0; index < products.length(); index++) {
                paint.setTypeface(Typeface.DEFAULT_BOLD);
                paint.setTextSize(38);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(2);
                paint.setStyle(Paint.Style.FILL);
                JSONObject product = products.getJSONObject(index);
                food.append(product.getString("name"));
                food.append("##");
                String namePrinter = product.getString("name");
                // printName replaces name for printing only when it is present and not blank after
                // trimming; the log string above still records name.
                if (product.has("printName") && !product.getString("printName").trim().isEmpty()) {
                    namePrinter = product.getString("printName");
                }
                // Measured at bold 38 px after the reset above. widthText is reused for the split
                // test further down, so the height budget and the drawing agree on whether a
                // second name line exists.
                float widthText = paint.measureText(namePrinter);
                // Height budget: 350 base, plus 46 when the name needs a second line, plus 42 per
                // option and 38 per topping, the steps the drawing below takes. For example, a
                // short name with 2 options and 1 topping gives 0 + 84 + 38 + 350 = 472 pixels.
                int bitRequire = widthText > 450 ? 46 : 0;
                // The budget counts every entry in options, while the drawing below adds a row
                // only when an entry has a selected type. An option without one therefore leaves
                // 42 px of white space.
                if (product.has("options")) {
                    JSONArray options = product.getJSONArray("options");
                    bitRequire += options.length() * 42;
                }
                if (product.has("toppings")) {
                    // Toppings are counted after getListToppings filtering, which is the same list
                    // the drawing loop walks, so only entries with a quantity above zero take
                    // space.
                    JSONArray toppings = getListToppings(product.getJSONArray("toppings"));
                    bitRequire += toppings.length() * 38;
                }
                bitRequire += 350;
                // The bitmap starts transparent. Filling it white gives every pixel that is not
                // drawn on a defined white value before conversion.
                Bitmap bitmap = Bitmap.createBitmap(maxWidth, bitRequire, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                paint.setColor(Color.WHITE);
                canvas.drawRect(0, 0, maxWidth, bitRequire, paint);
                paint.setColor(Color.BLACK);
                // The header baseline sits at 180 px, leaving the band above it empty. After the
                // half turn at the end, that band lies at the bottom of the image sent to the
                // printer.
                int height = 180;
                canvas.drawText(jsonObject.getString("table_name"), leftText, height, paint);

                paint.setTextAlign(Paint.Align.CENTER);
                // Guest count with the suffix 名, centred at x 388 between the table name and the
                // status label.
                canvas.drawText(jsonObject.getLong("number_people") + "名", 388, height, paint);

                paint.setTextAlign(Paint.Align.RIGHT);

                // A missing isFirst counts as false. When it is true, the label is drawn in white
                // inside a filled black box spanning x 465 to 560, from 37 px above to 7 px below
                // the baseline. Otherwise 追加 is drawn plainly at the right edge.
                if (jsonObject.has("isFirst") && jsonObject.getBoolean("isFirst")) {
                    canvas.drawRect(465, height - 37, 560, height + 7, paint);
                    paint.setColor(Color.WHITE);
                    canvas.drawText("新規", 550, height, paint);
                    paint.setColor(Color.BLACK);
                } else {
                    canvas.drawText("追加", rightText, height, paint);
                }

                height += 17;
                canvas.drawLine(leftText, height, rightText, height, paint);
                paint.setTextAlign(Paint.Align.LEFT);
                int quantity = product.getInt("quantity");
                height += 44;
                // There are three quantity displays. A quantity of -1 draws 消 and the value in
                // white on a black box. A product carrying both old_quantity and now_quantity
                // shows "old→now" (for example "2→3") reversed out at size 36. Anything else draws
                // an outline box glyph at size 44, followed by the quantity at size 38.
                if (quantity == -1) {
                    canvas.drawText("消", leftText, height, paint);
                    canvas.drawRect(80, height - 37, 130, height + 7, paint);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(String.valueOf(product.getInt("quantity")), 80, height, paint);
                    paint.setColor(Color.BLACK);
                } else {
                    if (product.has("old_quantity") && product.has("now_quantity")) {
                        canvas.drawRect(10, height - 37, 148, height + 7, paint);
                        paint.setColor(Color.WHITE);
                        paint.setTextSize(36);
                        canvas.drawText(product.getInt("old_quantity") + "→" + product.getInt("now_quantity"), 15, height, paint);
                        paint.setColor(Color.BLACK);
                    } else {
                        paint.setTextSize(44);
                        canvas.drawText("⬚", leftText, height, paint);
                        paint.setTextSize(38);
                        canvas.drawText(String.valueOf(product.getInt("quantity")), 80, height, paint);
                    }
                }
                // The branches above leave the size at 36 or 38, so it is forced back to 38 before
                // the name is drawn.
                paint.setTextSize(38);
                if (widthText > 450) {
                    // The split is by character count, not by width. A 9-character name gives 9 /
                    // 2 + 1 = 5 characters on the first line and 4 on the second, placed 46 px
                    // lower, which matches the 46 px the budget reserved.
                    int indexCut = namePrinter.length() / 2 + 1;
                    canvas.drawText(namePrinter.substring(0, indexCut), 150, height, paint);
                    height += 46;
                    canvas.drawText(namePrinter.substring(indexCut), 150, height, paint);
                } else {
                    canvas.drawText(namePrinter, 150, height, paint);
                }
                // Only the selected entry of each option's type list is printed (see
                // getOptionType). It is indented to x 140 with a leading space, at 42 px per row.
                if (product.has("options")) {
                    JSONArray options = product.getJSONArray("options");
                    for (int i = 0; i < options.length(); i++) {
                        JSONObject option = options.getJSONObject(i);
                        if (option.has("type")) {
                            JSONArray type = option.getJSONArray("type");
                            int idx1 = getOptionType(type);
                            if (idx1 > -1) {
                                JSONObject typeNew = type.getJSONObject(idx1);
                                height += 42;
                                paint.setTextSize(36);
                                canvas.drawText(" " + typeNew.getString("name"), 140, height, paint);
                            }
                        }
                    }
                }

                // Toppings print as quantity, then name, for example " 2   Cheese", at 38 px per
                // row. Zero-quantity entries were already dropped by getListToppings.
                if (product.has("toppings")) {
                    JSONArray toppings = product.getJSONArray("toppings");
                    JSONArray newToppings = getListToppings(toppings);
                    for (int i = 0; i < newToppings.length(); i++) {
                        JSONObject topping = newToppings.getJSONObject(i);
                        height += 38;
                        paint.setTextSize(36);
                        canvas.drawText(" " + topping.getInt("quantity") + "   " + topping.getString("name"), 140, height, paint);
                    }
                }

                // The footer sits 72 px below the last row: updatedAt on the left and "No." plus
                // order_id right-aligned at 555.
                height += 72;
                paint.setTextSize(36);
                canvas.drawText(jsonObject.getString("updatedAt"), leftText, height, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText("No." + jsonObject.getString("order_id"), rightText, height, paint);

                // The ticket is printed upside down.
                Matrix matrix = new Matrix();
                // A -180° rotation is a half turn, so the new bitmap keeps the same width and
                // height, and createBitmap can take the full bitmap bounds.
                matrix.postRotate(-180);
                Bitmap processBitmap = Bitmap.createBitmap(bitmap, 0, 0, maxWidth, bitRequire, matrix, true);
                images.add(processBitmap);
            }
            writeLog("End draw info" + detailId + " food:" + food);
            // With an empty products array no bitmap exists, so no connection is opened and the
            // result is still status 0.
            if (images.size() > 0) {
                // Uses port 9100 with 3000 passed as the timeout argument; printBillProducts_2
                // passes 12000 for the same call.
                tcpConnection = new TcpConnection(ipPrinter, 9100, 3000);
                printer = startConnect(tcpConnection, true);
                if (printer == null) {
                    tcpConnection.disconnect();
                    result.put("status", 1);
                    result.put("err_message", "unconnected printer");
                    return MapUtil.toWritableMap(result);
                }
                for (int index = 0; index < images.size(); index++) {
                    Bitmap bitmap = images.get(index);
                    writeLog("Start Print info: " + detailId + " -index: " + index);
                    // Each ticket is converted separately and gets its own trailing cutPaper and
                    // buzzer bytes, so every product comes out as its own slip. The 800 ms sleep
                    // spaces the writes.
                    printer.printImage(combinePrintAndCutPaper(bitmap));
                    writeLog("End Print info: " + detailId + " -index: " + index);
                    Thread.sleep(800);
                }
                printer.disconnect();
                tcpConnection.disconnect();
            }
            result.put("status", 0);
            result.put("err_message", "");
            return MapUtil.toWritableMap(result);
        } catch (EscPosConnectionException | JSONException | InterruptedException e) {
            e.printStackTrace();
            if (printer != null) {
                printer.disconnect();
            }
            if (tcpConnection != null) {
                tcpConnection.disconnect();
            }
            result.put("status", 1);
            result.put("err_message", e.getMessage());
            return MapUtil.toWritableMap(result);
        } catch (Exception e) {
            result.put("status", 1);
            result.put("err_message", e.getMessage());
            return MapUtil.toWritableMap(result);
        }
    }

    /**
     * Prints all products on one slip. A first pass sums heightPrint over the product list. Then
     * the header, every product block with its separator, and the footer are drawn onto one
     * bitmap, which is rotated and printed once with the cut bytes. Takes the same keys as
     * printBillProducts_1 and logs only the drawing and printing steps.
     */
    private WritableMap printBillProducts_2(ReadableMap data_r, String ip) {
        TcpConnection connection = null;
        EscPosPrinterCommands printer = null;
        Map<String, Object> response = new HashMap();
        try {
            // Size 40 set here is the size the height pass below measures names with; the drawing
            // pass sets its own sizes later.
            Paint cusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cusPaint.setTypeface(Typeface.DEFAULT_BOLD);
            cusPaint.setTextSize(40);
            cusPaint.setTextAlign(Paint.Align.LEFT);
            cusPaint.setStrokeWidth(2f);
            cusPaint.setStyle(Paint.Style.FILL);

            JSONObject data = MapUtil.toJSONObject(data_r);
            JSONArray products = data.getJSONArray("products");

            String detailId = "detailId: " + data.getString("id");

            writeLog("Start draw info: " + detailId);

            // 各商品記載行
            int heightPrint = 0;
            for (int index = 0; index < products.length(); index++) {
                JSONObject product = products.getJSONObject(index);
                String name = product.getString("name");
                if (product.has("printName") && !product.getString("printName").trim().isEmpty()) {
                    name = product.getString("printName");
                }

                // A name wider than 450 px reserves 40 px for a second line, matching the 40 px
                // step the drawing pass takes after the first half.
                float textWidth = cusPaint.measureText(name);
                if(textWidth > 450){
                    heightPrint += 40;
                }

                if(product.has("options")){
                    JSONArray options = product.getJSONArray("options");
                    heightPrint += options.length() * 38;
                }

                if(product.has("toppings")){
                    JSONArray toppings = getListToppings(product.getJSONArray("toppings"));
                    heightPrint += toppings.length() * 38;
                }

                // Reserves 71 px per product on top of its wrapped line, options and toppings.
                // Drawing advances 12 + 44 = 56 px per product, so the difference stays as white
                // margin.
                heightPrint += 71;
            }

            // Adds 310 px for the header and footer. One short product with no extras gives 71 +
            // 310 = 381 px, while drawing puts the footer baseline at 180 + 56 + 65 = 301.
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
            // The guest count starts at x 273 (275 - 2), left-aligned, on the same 180 px baseline
            // as the table name.
            canvas.drawText(String.valueOf(data.getLong("number_people")) + "名", 275.0f - 2.0f, 180, cusPaint);

            cusPaint.setTextAlign(Paint.Align.RIGHT);

            // The same new/added label as printBillProducts_1, but with a box from x 445 to 560
            // and a fixed top of 132 and bottom of 189. An absent isFirst draws 追加.
            if (data.has("isFirst")) {
                boolean isFirst = data.getBoolean("isFirst");
                if (isFirst) {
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
            // The first product is preceded by a solid line across the full 575 px, and every
            // later one by a dashed line from 20 to 555. Once set, the dash effect remains on
            // cusPaint for the rest of the method.
            boolean isFirstPro = true;
            for (int index = 0; index < products.length(); index++) {
                JSONObject product = products.getJSONObject(index);
                yPosDraw += 12;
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

                // The same three quantity displays as printBillProducts_1, with -1 taking
                // precedence over the old/now pair.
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
                // textWidth was measured at 38 after the size reset above, so this split uses the
                // drawing size. The second half goes 40 px lower; for example, 11 characters split
                // into 6 and 5.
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

                // Selected option rows and positive-quantity topping rows each move down 38 px and
                // draw at size 36 from x 140. They leave the size at 36 until the next product
                // resets it to 38.
                if (product.has("options")) {
                    JSONArray options = product.getJSONArray("options");
                    String nameOp;

                    for (int j = 0; j < options.length(); j++) {
                        JSONObject op = options.getJSONObject(j);
                        if (op.has("type")) {
                            JSONArray types = op.getJSONArray("type");
                            int indexType = getOptionType(types);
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
            // The footer sits 65 px below the last row at size 28: updatedAt at x 10 and the order
            // number right-aligned at 555.
            yPosDraw += 65;

            String date = data.getString("updatedAt");
            canvas.drawText(date, 10, yPosDraw, cusPaint);

            cusPaint.setTextAlign(Paint.Align.RIGHT);
            String order_id_txt = "No." + data.getString("order_id");
            canvas.drawText(order_id_txt, 555, yPosDraw, cusPaint);


            Matrix matrix = new Matrix();
            matrix.postRotate(-180);

            // Makes a half-turn copy of the whole slip; heightPrint is passed again because the
            // bitmap was created with that height.
            Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, 575, heightPrint, matrix, true);

            writeLog("End draw info" + detailId);
            // Uses port 9100 with 12000 as the timeout argument, four times the value the other
            // renderers pass.
            connection = new TcpConnection(ip, 9100, 12000);
            printer = startConnect(connection, true);

            if (printer == null) {
                connection.disconnect();
                response.put("status", 1);
                response.put("err_message", "unconnected printer");
                return MapUtil.toWritableMap(response);
            }

            writeLog("Start Print info" + detailId);
            printer.printImage(combinePrintAndCutPaper(finalBitmap));
            writeLog("End Print info" + detailId);


            // Waits 800 ms after sending before closing the connection.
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

    /**
     * Prints a table-style order slip titled 会計伝票. A height pass sums the row heights. Then the
     * title, restaurant, table, order number, guests and time are drawn, followed by a ruled table
     * of product, option and topping rows with quantity and amount columns, and a tax-inclusive
     * total. The slip is rotated by a half turn and sent through the slicing helper with the cut
     * bytes. Product and topping amounts use pricePostTax; option amounts use price. Apart from
     * options, toppings, type and isFirst, every key read must be present, or a JSONException ends
     * the job with status 1.
     */
    private WritableMap printOrderDetail(ReadableMap order, String IP) {
        EscPosPrinterCommands printer = null;
        TcpConnection printerConnection = null;
        Map<String, Object> result = new HashMap<>();
        try {
            // Groups amounts by thousands using the default locale's grouping symbol. The same
            // instance formats every row and the total.
            NumberFormat formatter = new DecimalFormat("#,###");
            int height = 0;
            int width = 575;
            int margin = 20;
            // Y is a vertical offset added to every coordinate. It stays 0, so all positions below
            // are absolute pixels.
            int Y = 0;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setDither(true);
            // The font is loaded from the app assets on every call. Bold text is later made from
            // it with Typeface.create rather than from a second font file.
            Typeface tf = Typeface.createFromAsset(reactContext.getAssets(), "fonts/msgothic.ttc");
            // Set the typeface on the paint
            paint.setTypeface(tf);
            paint.setTextSize((float) 29);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setStrokeWidth(2f);
            paint.setStyle(Paint.Style.FILL);
            // Keeps the regular face so the code can switch back after drawing bold titles.
            Typeface typeface = paint.getTypeface();
            JSONObject orderJson = MapUtil.toJSONObject(order);
            JSONArray orderProducts = orderJson.getJSONArray("products");
            // measure the height of the product rows before drawing
            for (int i = 0; i < orderProducts.length(); i++) {
                // Each product reserves 42 px, plus 32 when its name measures over 240 px at size
                // 29. Options and toppings use the same 42/32 pair with a 220 px limit. Drawing
                // spends 41 px per row and 31 more per wrapped line, so every row has a pixel or
                // more to spare.
                height = height + 42;
                JSONObject product = orderProducts.getJSONObject(i);
                if (paint.measureText(product.getString("name")) > 240) {
                    height = height + 32;
                }
                if (product.has("options")) {
                    JSONArray options = product.getJSONArray("options");
                    for (int j = 0; j < options.length(); j++) {
                        JSONObject option = options.getJSONObject(j);
                        if (option.has("type")) {
                            JSONArray items = option.getJSONArray("type");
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
            // The 525 px covers the title area, the table header ending at 437, and the total
            // block. One short product with no extras gives 42 + 525 = 567 px, and drawing ends
            // with the underline at 437 + 41 + 45 + 15 = 538.
            height = height + 525;
            Bitmap orderBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas orderCanvas = new Canvas(orderBitmap);
            orderCanvas.drawColor(Color.WHITE);
            paint.setColor(Color.WHITE);
            orderCanvas.drawRect(0, 0, 575, height, paint);
            // set text
            paint.setColor(Color.BLACK);
            // The title 会計伝票 and the restaurant name are centred at x 288 in bold, at y 250 and
            // 298; the band above 250 stays empty.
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
            paint.setTextSize((float) 29);
            paint.setTextAlign(Paint.Align.RIGHT);
            String orderID = "No." + orderJson.getString("order_id");
            orderCanvas.drawText(orderID, (float) (width - margin), (float) (Y + 340), paint);
            paint.setTextAlign(Paint.Align.LEFT);
            String numberPeople = orderJson.getLong("number_people") + "名";
            orderCanvas.drawText(numberPeople, (float) margin, (float) (Y + 382), paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            String updatedAt = orderJson.getString("updatedAt");
            orderCanvas.drawText(updatedAt, (float) (width - margin), (float) (Y + 382), paint);
            // Draws the table header box: a rule at 397 and vertical dividers at x 20, 60, 340
            // (575 - 235), 400 (575 - 175) and 555. This gives a narrow first column, a name
            // column from 60 to 340, a quantity column from 340 to 400 and an amount column from
            // 400 to 555. The header labels are centred at 200, 370 and 475.
            orderCanvas.drawLine((float) margin, (float) (Y + 397), (float) (width - margin), (float) (Y + 397), paint);
            orderCanvas.drawLine((float) margin, (float) (Y + 438), (float) margin, (float) (Y + 397), paint);
            orderCanvas.drawLine((float) (margin + 40), (float) (Y + 438), (float) (margin + 40), (float) (Y + 397), paint);
            orderCanvas.drawLine((float) (width - 235), (float) (Y + 438), (float) (width - 235), (float) (Y + 397), paint);
            orderCanvas.drawLine((float) (width - 175), (float) (Y + 438), (float) (width - 175), (float) (Y + 397), paint);
            orderCanvas.drawLine((float) (width - margin), (float) (Y + 438), (float) (width - margin), (float) (Y + 397), paint);
            paint.setTextAlign(Paint.Align.CENTER);
            orderCanvas.drawText("商品名", (float) 200, (float) (Y + 427), paint);
            paint.setTextAlign(Paint.Align.CENTER);
            orderCanvas.drawText("数", (float) (width - 205), (float) (Y + 427), paint);
            paint.setTextAlign(Paint.Align.CENTER);
            orderCanvas.drawText("金額", (float) (width - 100), (float) (Y + 427), paint);
            orderCanvas.drawLine((float) margin, (float) (Y + 437), (float) (width - margin), (float) (Y + 437), paint);
            // lineYAxis is the offset of the current row top below 437. Each row draws its
            // dividers 41 px down from the top, moves 31 px to the text baseline, draws, then
            // moves 10 px and rules a line, so a row is 41 px tall. A wrapped name adds another 31
            // px with its own dividers.
            int lineYAxis = 0;
            long total = 0;

            for (int i = 0; i < orderProducts.length(); i++) {
                JSONObject product = orderProducts.getJSONObject(i);
                orderCanvas.drawLine((float) margin, (float) (Y + 437 + lineYAxis + 41), (float) margin, (float) (Y + 437 + lineYAxis), paint);
                orderCanvas.drawLine((float) (margin + 40), (float) (Y + 437 + lineYAxis + 41), (float) (margin + 40), (float) (Y + 437 + lineYAxis), paint);
                orderCanvas.drawLine((float) (width - 235), (float) (Y + 437 + lineYAxis + 41), (float) (width - 235), (float) (Y + 437 + lineYAxis), paint);
                orderCanvas.drawLine((float) (width - 175), (float) (Y + 437 + lineYAxis + 41), (float) (width - 175), (float) (Y + 437 + lineYAxis), paint);
                orderCanvas.drawLine((float) (width - margin), (float) (Y + 437 + lineYAxis + 41), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);
                lineYAxis = lineYAxis + 31;
                long productPrice = product.getLong("pricePostTax");
                // The row amount is pricePostTax times quantity in long arithmetic, for example
                // 480 × 3 = 1440. It is printed right-aligned at x 545 with the 円 suffix.
                long productTotal = productPrice * product.getInt("quantity");
                paint.setTextAlign(Paint.Align.RIGHT);
                String productTotalStr = formatter.format(productTotal) + "円";
                orderCanvas.drawText(productTotalStr, (float) (width - margin - 10), (float) (Y + 437 + lineYAxis), paint);
                paint.setTextAlign(Paint.Align.CENTER);
                String productQuantity = String.valueOf(product.getInt("quantity"));
                orderCanvas.drawText(productQuantity, (float) (width - 205), (float) (Y + 437 + lineYAxis), paint);
                paint.setTextAlign(Paint.Align.LEFT);
                float productNameWidth = paint.measureText(product.getString("name"));
                // Names over 240 px split at length / 2 + 1 characters. The second part is taken
                // from where the first ends, so no character is lost or repeated.
                if (productNameWidth > 240) {
                    String productNameStr = product.getString("name");
                    String name1 = productNameStr.substring(0, productNameStr.length() / 2 + 1);
                    orderCanvas.drawText(name1, (float) (margin + 50), (float) (Y + 437 + lineYAxis), paint);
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

                // total collects the product, option and topping amounts as they are drawn, so the
                // printed total is the sum of the printed rows rather than a value from the input.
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
                                // Option rows repeat the product's quantity and charge the
                                // selected type's price per unit: a price of 100 with quantity 3
                                // prints 3 and an amount of 300.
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
                                float optionItemNameWidth = paint.measureText(optionItem.getString("name"));
                                // Option and topping names start at x 100, 30 px to the right of
                                // product names, and wrap above 220 px instead of 240.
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
                        // The topping quantity is the per-unit quantity times the product
                        // quantity. For example, 2 per item on an order of 3 prints 6, and the
                        // amount is 6 × pricePostTax.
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

            // The total block's dividers stand at x 248 (575 - 327), 400 and 555, each running 60
            // px down from the last row.
            orderCanvas.drawLine((float) (width - 327), (float) (Y + 437 + lineYAxis + 60), (float) (width - 327), (float) (Y + 437 + lineYAxis), paint);
            orderCanvas.drawLine((float) (width - 175), (float) (Y + 437 + lineYAxis + 60), (float) (width - 175), (float) (Y + 437 + lineYAxis), paint);
            orderCanvas.drawLine((float) (width - margin), (float) (Y + 437 + lineYAxis + 60), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);
            paint.setTextSize((float) 35);
            paint.setTypeface(boldTypeface);
            lineYAxis += 45;
            paint.setTextAlign(Paint.Align.LEFT);
            // An absent or false isFirst draws 追加 at x 58. A true value draws 新規 in white over a
            // filled rectangle, then restores black.
            if (orderJson.has("isFirst")) {
                if (orderJson.getBoolean("isFirst")) {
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
            // The total takes the same "#,###" grouping as the row amounts, so 12345 shows as
            // "12,345円".
            String totalStr = formatter.format(total) + "円";
            orderCanvas.drawText(totalStr, (float) (width - margin - 10), (float) (Y + 437 + lineYAxis), paint);
            paint.setTextAlign(Paint.Align.LEFT);
            // 合計 at x 258 in bold 35 and the smaller (税込) at x 328 share the total's baseline; the
            // size is left at 22 afterwards.
            orderCanvas.drawText("合計", (float) (width - 317), (float) (Y + 437 + lineYAxis), paint);
            paint.setTextSize((float) 22);
            orderCanvas.drawText("(税込)", (float) (width - 247), (float) (Y + 437 + lineYAxis), paint);
            // The underline sits 15 px below the total baseline and spans the total block from 248
            // to 555.
            lineYAxis += 15;
            orderCanvas.drawLine((float) (width - 327), (float) (Y + 437 + lineYAxis), (float) (width - margin), (float) (Y + 437 + lineYAxis), paint);

            // rotate the bitmap by 180 degrees
            Matrix matrix = new Matrix();
            matrix.postRotate(-180);
            // The rotated copy replaces orderBitmap; 575 and height are the dimensions it was
            // created with.
            orderBitmap = Bitmap.createBitmap(orderBitmap, 0, 0, 575, height, matrix, true);
            printerConnection = new TcpConnection(IP, 9100, 3000);
            // isPrint is false, so failed attempts pause 1 s instead of 3 s.
            printer = this.startConnect(printerConnection, false);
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

        // Every path above only fills result, so this single return covers success, a failed
        // connection and both failure kinds.
        return MapUtil.toWritableMap(result);
    }

  /**
   * Prints a customer receipt. The header shows the restaurant, address, entry time, phone, order
   * number, staff, guests, table and time. A table follows with the name, unit price, quantity and
   * amount of each detail, its selected options and its positive toppings. Then come the subtotal
   * and tax, an optional discount, the final cost, one line per payment method, the amount
   * received and the change. Heights are summed first; the bitmap is drawn upright without
   * rotation and printed through the slicing helper with the cut bytes.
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
      typeface = paint.getTypeface();
      JSONObject orderObj = MapUtil.toJSONObject(order);
      JSONArray details = orderObj.getJSONArray("detail");
      int height = 0;
      // usePreTax is required and switches every unit price. When true, price is shown, with
      // option prices divided back by 1.08 or 1.1; when false, pricePostTax is shown.
      boolean isPreTax = orderObj.getBoolean("usePreTax");

      // isTakeAway is optional and defaults to false; it picks the 8% or 10% divisor and label.
      boolean isTakeAwayBool = false;
      if(orderObj.has("isTakeAway")){
        isTakeAwayBool = orderObj.getBoolean("isTakeAway");
      }
      // Measure the height of the detail lines before drawing
      for (int i = 0; i < details.length(); i++) {
        height += 40;
        JSONObject detail = details.getJSONObject(i);
        // The name and the price digits are measured as one string at size 29 against 320 px. For
        // example, "Ramen" and 980 are measured as "Ramen980". The drawing pass uses the same test
        // to decide on a second line.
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
      // A positive discount reserves 40 px; the row drawn later moves 38 px.
      long discountAmount = 0;
      if (orderObj.has("discount_amount")) {
        discountAmount = orderObj.getLong("discount_amount");
        height += discountAmount > 0 ? 40 : 0;
      }

      // Adds 740 px for the header, the column titles, the subtotal, tax, total, received and
      // change rows, and the local time.
      height += 740;
      JSONArray payment_method = orderObj.getJSONArray("payment_method");
      // Reserves 40 px per payment method, against 36 px per line when drawn.
      height += 40 * payment_method.length();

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

      // Draws a dashed rule (5 px on, 5 off, phase 50) under the header; the effect remains on the
      // paint for later lines.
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
        // The row amount is the unit price times the quantity in long arithmetic: 350 × 4 prints
        // "¥350" and "¥1400", with no digit grouping.
        long price = isPreTax ? detail.getLong("price") : detail.getLong("pricePostTax");
        long totalPrice = price * detail.getInt("quantity");
        paint.setTextAlign(Paint.Align.RIGHT);
        c.drawText("¥" + price, 350, startY, paint);
        c.drawText("¥" + totalPrice, 555, startY, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        c.drawText(String.valueOf(detail.getInt("quantity")), 400, startY, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        // A wrapped name puts the prefix that fits the byte budget from countByteLengthName on the
        // first line and the rest 31 px lower. When the whole name fits, the second drawText gets
        // an empty string, but the row still advances 31 px.
        float lengthDetail = paint.measureText(detail.getString("name") + detail.getLong("pricePostTax"));
        if (lengthDetail > 320) {
          String detailName = detail.getString("name");
          // The price text passed in is "¥" plus the post-tax price. For "¥1200" that is 6 UTF-8
          // bytes, leaving 19 for the name, so six 3-byte characters fit.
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
                // Option rows show the parent detail's quantity in the centre column.
                String quantityStr = String.valueOf(detail.getInt("quantity"));
                c.drawText(quantityStr, 400, startY, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                long typePrice;
                if (isPreTax) {
                  // Pre-tax price: 8% for take-away, 10% otherwise
                  if(isTakeAwayBool){
                    // Math.round on the quotient gives the nearest whole yen: 330 / 1.08 = 305.6
                    // becomes 306, and 550 / 1.1 rounds to 500.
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
                // Option names wrap when the name plus the price digits exceed 300 px, 20 px less
                // than for details. They are drawn indented at x 40.
                float lengthOption = paint.measureText(type.getString("name") + type.getLong("price"));
                if (lengthOption > 300) {
                  String typeName = type.getString("name");
                  int nameLength = typeName.length();
                  // The price text is "¥¥¥¥" plus the price, so four 2-byte yen signs count
                  // against the budget. A price of 100 gives 8 + 3 = 11 bytes and leaves 14,
                  // enough for four 3-byte characters.
                  String tName = countByteLengthName(typeName, "¥¥¥¥" + type.getLong("price"));
                  c.drawText(tName, 40, startY, paint);
                  startY += 31;
                  // When the prefix is already the whole name, the second line is skipped, though
                  // startY has already moved 31 px.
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
            // The topping quantity is the per-unit quantity times the detail quantity, for example
            // 2 × 3 = 6.
            int quantity = topping.getInt("quantity") * detail.getInt("quantity");
            String quantityStr = String.valueOf(quantity);
            c.drawText(quantityStr, 400, startY, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            // Unlike option prices, topping prices are not divided here: pre-tax rows use the
            // topping's price field, and other rows use pricePostTax.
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

      // A closing rule is drawn 15 px below the last row, and the totals start 40 px lower.
      startY += 15;
      paint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 50));
      c.drawLine(20, startY, 555, startY, paint);
      startY += 40;
      String tax = isTakeAwayBool ? "8%" : "10%";
      // Both branches draw the same two lines; only the subtotal differs. Pre-tax orders show
      // total_amount minus tax_amount, for example 1100 - 100 = ¥1000; other orders show
      // total_amount itself. The second line opens a parenthesis with the rate and the total, for
      // example "(10%対象1100", and the tax amount drawn at the right closes it.
      if (isPreTax) {
        paint.setTextAlign(Paint.Align.LEFT);
        c.drawText("小計:", 275, startY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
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

      // The discount row appears only for a positive discount_amount; zero or a missing key skips
      // it.
      if (discountAmount > 0) {
        startY += 38;
        paint.setTextAlign(Paint.Align.LEFT);
        c.drawText("割引:", 275, startY, paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        c.drawText("-¥" + orderObj.getLong("discount_amount"), 555, startY, paint);
      }

      // The total line sits 47 px lower at size 42. final_cost is printed as given, not computed
      // from the rows.
      startY += 47;
      paint.setTextSize(42);
      paint.setTextAlign(Paint.Align.LEFT);
      c.drawText("合計:", 275, startY, paint);
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText("¥" + orderObj.getLong("final_cost"), 555, startY, paint);

      paint.setTextSize(29);
      startY += 6;
      long customerPaid = 0;
      // Each payment method adds a 36 px line and adds its customerPaid to the running sum shown
      // under お預り. A method whose id string equals "1" is labelled 現金 instead of its own name.
      for (int i = 0; i < payment_method.length(); i++) {
        JSONObject method = payment_method.getJSONObject(i);
        startY += 36;
        String methodName = method.getString("name");
        if (method.getString("id").equals("1")) {
          methodName = "現金";
        }
        customerPaid += method.getLong("customerPaid");
        paint.setTextAlign(Paint.Align.LEFT);
        c.drawText( methodName + ":", 275, startY, paint);
        paint.setTextAlign( Paint.Align.RIGHT);
        c.drawText( "¥" + method.getLong("customerPaid"), 555, startY, paint);
      }

      // The received amount is the sum of all customerPaid values, for example 1000 + 500 = ¥1500.
      // The change below is refund_amount from the input, not derived from that sum.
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
      // local_time closes the receipt, 55 px lower at size 20, right-aligned.
      startY += 55;
      paint.setTextAlign(Paint.Align.RIGHT);
      c.drawText( orderObj.getString("local_time"), 555, startY, paint);

      // The connection uses port 9100 with 3000 as the timeout argument; isPrint false means 1 s
      // pauses between attempts.
      tcpConnection = new TcpConnection(printerIP, 9100, 3000);
      escPosPrinter = startConnect(tcpConnection, false);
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

    /**
     * Prints a bill check slip. It has the same header and item table as printBillOrder under the
     * title 会計伝票, followed by the subtotal, tax, total and local time, with no discount or payment
     * lines. The height pass reserves nothing for payments and 740 px for the fixed parts. The
     * bitmap is not rotated and goes through the slicing helper with the cut bytes.
     */
    private WritableMap printBillCheck(ReadableMap orderMap, String ipAddress) {
        Map<String, Object> result = new HashMap<>();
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
            JSONObject data_response = MapUtil.toJSONObject(orderMap);

            //Get order items
            JSONArray arrayDetail = data_response.getJSONArray("detail");

            //Get tax status
            boolean isPreTax = data_response.getBoolean("usePreTax");
            //Current is Takeaway
            boolean isTakeAwayOrder = data_response.has("isTakeAway");

            // The tax choice needs isTakeAway to be both present and true; isTakeAwayOrder only
            // records that the key exists.
            boolean isReduceTax = false;
            if (isTakeAwayOrder) {
                isReduceTax = data_response.getBoolean("isTakeAway");
            }
            // Create bitmap for the printer
            int image_h = 0;//Begin

            //Measure detail height
            for (int i = 0; i < arrayDetail.length(); i++) {
                // Uses the same reservations as printBillOrder: 40 px per detail, 32 px per option
                // or topping, and 32 px more for each wrapped line.
                image_h +=  40; //item name height
                JSONObject item = arrayDetail.getJSONObject(i);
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

            // For example, one detail with no options, no toppings and no wrapping gives 40 + 740
            // = 780 px.
            image_h += 740; //receipt header and total section render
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
            Typeface _typeface = Typeface.create(typeface, Typeface.BOLD);
            paint.setTypeface(_typeface);

            // These margins give the running baselines. The title is at 58, the restaurant at 102
            // (58 + 8 + 36), the address lines at 142 and 178, the entry time at 214, the order
            // number at 250, the guests at 286 and updatedAt at 322. The dashed rule follows at
            // 337 and the column titles at 379. Each detail then adds row8Margin, 38 px.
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
                // usePreTax picks price or pricePostTax. The row amount is that price times the
                // quantity, for example ¥500 × 2 = ¥1000.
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
                    // The first line is the name prefix that fits 25 bytes minus the bytes of "¥"
                    // and the price. The rest goes 31 px lower, even when it is empty.
                    String firstLine = countByteLengthName(itemName, "¥" + item.getLong("pricePostTax"));
                    canvas.drawText(firstLine, 20, centerTopMargin, paint);

                    //Draw second line
                    centerTopMargin += 31;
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
                                canvas.drawText(String.valueOf(item.getInt("quantity")), 400, centerTopMargin, paint);
                                paint.setTextAlign(Paint.Align.RIGHT); // Set text alignment
                                // Pre-tax option prices are divided by 1.08 for take-away and by
                                // 1.1 otherwise, then rounded; for example, 220 / 1.1 rounds to
                                // ¥200. The unit price times the quantity is printed as the
                                // amount.
                                if (isPreTax) {
                                    long radioItemPrice;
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
                                    // The price text here is three spaces, a yen sign and the
                                    // price. A price of 100 costs 3 + 2 + 3 = 8 bytes and leaves
                                    // 17, room for five 3-byte characters. printBillOrder uses
                                    // four yen signs instead, which leaves less room.
                                    String firstLine = countByteLengthName(optionName, "   ¥" + jsonRadio.getLong("price"));
                                    canvas.drawText(firstLine, 40, centerTopMargin, paint);
                                    centerTopMargin += 31;
                                    // Nothing is drawn on the second line when the prefix is the
                                    // whole name, but the offset still moves 31 px.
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
                        // The topping quantity multiplies the per-unit quantity by the item
                        // quantity. Pre-tax rows use price undivided; other rows use pricePostTax.
                        int totalToppingItem = jo.getInt("quantity") * item.getInt("quantity");
                        canvas.drawText(String.valueOf(totalToppingItem), 400, centerTopMargin, paint);
                        paint.setTextAlign(Paint.Align.RIGHT); // Set text alignment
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

            // A closing rule is drawn 15 px below the last row, and the totals start 40 px further
            // down.
            centerTopMargin += 15;
            //Middle Section : Product Detail display.
            paint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 50));
            canvas.drawLine(20, centerTopMargin, 555,  centerTopMargin, paint);

            // Lower Section : Total table display
            centerTopMargin += 40;
            String tax = (isReduceTax) ? "8%" : "10%";

            // The pre-tax subtotal is total_amount minus tax_amount; otherwise it is total_amount.
            // The tax line and final_cost come from the input unchanged.
            long total;
            if (!isPreTax) {
                total = data_response.getLong("total_amount");
            } else {
                total = data_response.getLong("total_amount") - data_response.getLong("tax_amount");
            }
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("小計:", 275, centerTopMargin, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + total, 555, centerTopMargin, paint);
            centerTopMargin += 38;
            paint.setTextAlign(Paint.Align.LEFT);
            // Opens a parenthesis, for example "(8%対象1080", which the tax amount on the right
            // closes with ")".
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
            paint.setTextSize(20);
            // local_time sits 66 px below the total baseline at size 20, keeping the right
            // alignment set for the total.
            canvas.drawText(data_response.getString("local_time"), 555, centerTopMargin + 66, paint);

            // Connect to printer
            connect = new TcpConnection(ipAddress, 9100, 3000);
            printerCommands = startConnect(connect, false);
            if (printerCommands != null) {
                printerCommands.printImage(combinePrintAndCutPaperForOrder(receiptRender));
                // Disconnect from the printer
                printerCommands.disconnect();
                connect.disconnect();

                result.put("status", 0);
                result.put("err_message","");

                return MapUtil.toWritableMap(result);
            } else {
                connect.disconnect();
                result.put("status", 1);
                result.put("err_message", "unconnected printer");
                return MapUtil.toWritableMap(result);
            }
        } catch (EscPosConnectionException | JSONException e) {
            e.printStackTrace();
            if (printerCommands != null) { printerCommands.disconnect();}
            if (connect != null) {connect.disconnect();}

            result.put("status", 1);
            result.put("err_message", e.getMessage());
            return MapUtil.toWritableMap(result);
        } catch (Exception ex) {
            if (printerCommands != null) { printerCommands.disconnect();}
            if (connect != null) {connect.disconnect();}

            result.put("status", 1);
            result.put("err_message", "exception" + ex.getMessage());
            return MapUtil.toWritableMap(result);
        }
    }

    /**
     * Prints a table QR card. It decodes a base64 image from qrImage and scales it to 350 × 350.
     * It then draws the restaurant name, the code, table_name, a fixed instruction line and
     * qrCode_text on a 575 px wide bitmap. The card is printed upright, without slicing, with the
     * cut bytes.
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
            // The preceding decode uses flag 0, which is Base64.DEFAULT. If the bytes do not
            // decode to an image, decodeByteArray returns null and the scaling call throws. The
            // generic catch turns that into status 1 with an "exception" message.
            Bitmap qrBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length), 350, 350, true);
            // Always 350 after the scaling above, whatever size the source image had.
            int qrSizeHeight = qrBitmap.getHeight();

            // calculate canvas height
            int newLinePosition = qrCodeText.indexOf("\n");
            // Sets the extra height for the text below the code: 460 when qrCode_text has a line
            // break, else 430, giving 810 or 780 px in total.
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
            // The restaurant name is bold 50, centred at 288; the table name is drawn later with
            // the same settings.
            canvas.drawText(dataObj.getString("restaurant_name"), 288, 80, paint);

            // draw qr image
            canvas.drawBitmap(qrBitmap, 110, 95, paint);

            // draw table_name
            canvas.drawText(dataObj.getString("table_name"), 288, qrSizeHeight + 200, paint);

            // draw QRを読み取りから
            paint.setTypeface(defaultFont);
            paint.setTextSize(31);
            // The text below the code uses the regular face: the instruction line at 350 + 245 =
            // 595, then qrCode_text from 627.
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

            // call thermal printer
            connection = new TcpConnection(ip, 9100, 3000);

            printer = startConnect(connection, false);

            if(printer == null){
                connection.disconnect();
                result.put("status", 1);
                result.put("err_message", "unconnected printer");
                return MapUtil.toWritableMap(result);
            }

            // The card is a single image, so the unsliced helper is used; the bitmap is not
            // rotated.
            printer.printImage(combinePrintAndCutPaper(bitmap));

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

    /**
     * Prints a receipt titled 領収証, laid out sideways on a 1460 × 570 canvas. It holds a title and
     * date, a blank name line, the final cost, the tax included, the restaurant details, a note
     * and the order number. The canvas is then turned 90° so it prints as an image 570 px wide and
     * 1460 px tall, through the unsliced helper with the cut bytes.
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
            // Fixed layout constants. CANVAS_WIDTH and CANVAS_HEIGHT repeat the sizes passed to
            // createBitmap above and must change with them.
            final int CANVAS_WIDTH = 1460;
            final int TITLE_CENTER_X = 605;
            final int CANVAS_HEIGHT = 570;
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
            // full_date is centred at x 905 on the title's baseline, to the right of the title.
            canvas.drawText(dataObj.getString("full_date"), 905,currentY, paint);

            // draw 　　　　様
            currentY += 70;
            paint.setTypeface(boldFont);
            paint.setTextSize(50);
            // The centred name field is full-width spaces followed by 様, left blank for writing
            // in.
            canvas.drawText("　　　　様", TITLE_CENTER_X, currentY, paint);

            //draw line under 　　　　様
            currentY += 15;
            canvas.drawLine(
                    FULL_NAME_LINE_START,
                    currentY,
                    FULL_NAME_LINE_END,
                    currentY,
                    paint
            );

            // draw final_cost
            currentY += 70;
            // The cost is shown as "¥" + final_cost + "-", for example "¥3300-", still in bold 50
            // and centred.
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
            // The sentence starts at x 20, and the tax amount continues it at x 670, ending with
            // を含みます）.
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
            // address1 and address2 are joined on one line, with no wrapping or width check.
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

            // A 90° postRotate swaps the dimensions, so the rotated bitmap is 570 wide and 1460
            // tall.
            matrix.postRotate(90);

            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);

            connection = new TcpConnection(ip, 9100, 3000);

            printer = startConnect(connection, false);

            if(printer == null){
                connection.disconnect();
                result.put("status", 1);
                result.put("err_message", "unconnected printer");
                return MapUtil.toWritableMap(result);
            }

            // The unsliced helper accepts the 570 px width. The slicing helpers crop a fixed 575
            // columns, and Bitmap.createBitmap would throw on this narrower source.
            printer.printImage(combinePrintAndCutPaper(rotatedBitmap));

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

    /**
     * Prints the daily close report. It first measures whether the restaurant name and the two
     * address lines need wrapping, and sizes the bitmap from a fixed 1388 px plus those extras and
     * 35 px per other payment. It then draws the header, business date and hours, sales figures,
     * payment totals and cash drawer figures, and prints the report unrotated through the slicing
     * helper with the cut bytes. Most sales keys are optional and default to 0. The counts and the
     * cash keys are required.
     */
    private WritableMap printShiftCard(ReadableMap dataMap, String address){
        Map<String, Object> result = new HashMap<>();
        TcpConnection printerConnection = null;
        EscPosPrinterCommands printerCommands = null;
        try {
            NumberFormat formatter = new DecimalFormat("#,###");
            JSONObject dataJSONObject = MapUtil.toJSONObject(dataMap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setAntiAlias(true);
            paint.setDither(true);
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
            // pix first accumulates the bitmap height. Once the bitmap exists, it is reused as the
            // drawing baseline.
            float pix = 0;
            int hBitmapPayment = 0;
            // Reserves 35 px per entry of the optional list_other_payment; the drawing loop below
            // adds one 35 px line for each.
            if(dataJSONObject.has("list_other_payment")){
                int countOtherPayment = dataJSONObject.getJSONArray("list_other_payment").length();
                hBitmapPayment += 35 * countOtherPayment;
            }

            // Each width is measured with the face and size used when that text is drawn: bold 40
            // for the name and regular 29 for the addresses. The drawing pass reuses these widths,
            // so every wrap it performs had its 42 or 35 px reserved here.
            paint.setTypeface(tf);
            paint.setTextSize(40);
            widthRestaurant1 = paint.measureText(dataJSONObject.getString("restaurant_name"));
            pix += 1388;
            if(widthRestaurant1 > 545){
                pix = pix + 42;
            }
            paint.setTypeface(typefaceComMain);
            paint.setTextSize(29);
            widthAddress1 = paint.measureText(dataJSONObject.getString("address1"));
            if(widthAddress1 > 545){
                pix = pix + 35;
            }
            widthAddress2 = paint.measureText(dataJSONObject.getString("address2"));
            if(widthAddress2 > 545){
                pix = pix + 35;
            }

            // For example, no wrapping and two other payments give 1388 + 70 = 1458 px.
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
            // A wrapped name is split at length / 2 + 1 characters, with its second half drawn at
            // 86; otherwise the name sits at 40. The addresses start 40 px below whichever line
            // came last.
            if(widthRestaurant1 > 545){
                int index1 = restaurantName.length() / 2 + 1;
                String s1 = restaurantName.substring(0, index1);
                String s2 = restaurantName.substring(index1);
                canvas.drawText(s1, 288, 40, paint);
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
            // The addresses and the phone line are centred at 288, 35 px apart; a wrapped address
            // takes one extra 35 px line.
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
            // Lines are dashed from here on. Each section title is centred at 288 and dropped 10
            // px below a rule drawn in two pieces, leaving a gap for the text: 148 to 428 for this
            // title and the drawer title, 208 to 368 for the narrower ones.
            paint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
            canvas.drawLine(20,pix,148f,pix,paint);
            canvas.drawLine(428f,pix,555f,pix,paint);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(29);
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
            // Missing sales keys count as 0, but a present key whose value is not numeric still
            // throws.
            amount = dataJSONObject.has("amount") ? dataJSONObject.getLong("amount") : 0;
            amount_takeAway = dataJSONObject.has("amount_takeAway") ? dataJSONObject.getLong("amount_takeAway") : 0;
            tax_amount = dataJSONObject.has("tax_amount") ? dataJSONObject.getLong("tax_amount") : 0;
            tax_takeAway = dataJSONObject.has("tax_takeAway") ? dataJSONObject.getLong("tax_takeAway") : 0;
            pre_tax_amount = dataJSONObject.has("pre_tax_amount") ? dataJSONObject.getLong("pre_tax_amount") : 0;

            // Gross sales add the dine-in and take-away amounts, and tax adds the two tax amounts.
            // For example, 10000 + 2000 gives 12000.
            long total_amount = amount + amount_takeAway;
            long total_tax = tax_amount + tax_takeAway;
            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("総売上:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + formatter.format(total_amount), 555, pix, paint);
            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("消費税:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + formatter.format(total_tax), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("10%対象:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + formatter.format(amount) + "(内消費税¥" + formatter.format(tax_amount) + ")", 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("8%対象:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + formatter.format(amount_takeAway) + "(内消費税¥" + formatter.format(tax_takeAway) + ")", 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("純売上:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + formatter.format(pre_tax_amount), 555, pix, paint);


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

            // The average per guest uses integer division, so 10000 / 3 prints 3333 before
            // grouping. Zero guests divides by 1 and prints the total.
            long total_item_avg = total_amount / (dataJSONObject.getInt("total_guests") == 0 ? 1 : dataJSONObject.getInt("total_guests"));
            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("客単価:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + formatter.format(total_item_avg), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("キャンセル組:", 20, pix, paint);
            cancel_count = dataJSONObject.has("cancel_count") ? dataJSONObject.getLong("cancel_count") : 0;
            cancel_amount = dataJSONObject.has("cancel_amount") ? dataJSONObject.getLong("cancel_amount") : 0;
            // Counts are left-aligned at x 308, between the label and the right-aligned amount.
            canvas.drawText(cancel_count + "件", 308f, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + formatter.format(cancel_amount), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("オーダーメニュー取消:", 20, pix, paint);
            total_amount_product_cancel = dataJSONObject.has("total_amount_product_cancel") ? dataJSONObject.getLong("total_amount_product_cancel") : 0;
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + formatter.format(total_amount_product_cancel), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("割引:", 20, pix, paint);
            discount_amount_count = dataJSONObject.has("discount_amount_count") ? dataJSONObject.getLong("discount_amount_count") : 0;
            discount_amount = dataJSONObject.has("discount_amount") ? dataJSONObject.getLong("discount_amount") : 0;
            canvas.drawText(discount_amount_count + "件", 308f, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + formatter.format(discount_amount), 555, pix, paint);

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
            // The cash line shows amount_cash minus amount_refund, for example 50000 - 8000 =
            // 42000; both keys are required.
            canvas.drawText("¥" + formatter.format(dataJSONObject.getLong("amount_cash") - dataJSONObject.getLong("amount_refund")), 555, pix, paint);


            // A missing list_other_payment becomes an empty array, matching the zero height
            // reserved for it.
            JSONArray arrayOtherPayment = dataJSONObject.has("list_other_payment") ? dataJSONObject.getJSONArray("list_other_payment") : new JSONArray();
            for (int i = 0; i < arrayOtherPayment.length(); i++) {
                JSONObject otherJSONObject = arrayOtherPayment.getJSONObject(i);
                pix = pix + 35;
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(otherJSONObject.getString("name") , 20, pix, paint);
                canvas.drawText("合計", 213, pix, paint);
                canvas.drawText(otherJSONObject.getInt("count") + "件", 308f, pix, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText("¥" + formatter.format(otherJSONObject.getLong("total")), 555, pix, paint);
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
            canvas.drawText("¥" + formatter.format(dataJSONObject.getLong("amount_entered")), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("受取金額:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + formatter.format(dataJSONObject.getLong("amount_cash")), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("お釣り:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + formatter.format(dataJSONObject.getLong("amount_refund")), 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("出金:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            // The withdrawal and deposit lines always print ¥0 and read no input.
            canvas.drawText("¥" + 0, 555, pix, paint);

            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("入金:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + 0, 555, pix, paint);

            // The drawer balance is the float plus the cash received minus the change: 30000 +
            // 50000 - 8000 = 72000.
            long amount_remaining = (dataJSONObject.getLong("amount_entered")) + (dataJSONObject.getLong("amount_cash")) - (dataJSONObject.getLong("amount_refund"));
            pix = pix + 35;
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("残額:", 20, pix, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("¥" + formatter.format(amount_remaining), 555, pix, paint);

            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTextSize(20);
            // local_time sits 66 px below the balance line at size 20.
            canvas.drawText(dataJSONObject.getString("local_time"), 555, pix + 66, paint);

            printerConnection = new TcpConnection(address, 9100, 3000);
            printerCommands = startConnect(printerConnection, false);
            if (printerCommands == null) {
                printerConnection.disconnect();
                result.put("status", 1);
                result.put("err_message", "unconnected printer");
            } else {
                // The slicing helper splits the image only once it passes 1800 rows. Without
                // wrapping, that takes twelve or more other payments (1388 + 12 × 35 = 1808).
                printerCommands.printImage(combinePrintAndCutPaperForOrder(bitmap));
                printerCommands.disconnect();
                printerConnection.disconnect();
                result.put("status", 0);
                result.put("err_message", "");
            }
        } catch (EscPosConnectionException | JSONException ex) {
            ex.printStackTrace();
            if(printerCommands != null)
                printerCommands.disconnect();
            if(printerConnection != null)
                printerConnection.disconnect();
            result.put("status", 1);
            result.put("err_message", ex.getMessage());
        } catch (Exception ex) {
            if(printerCommands != null)
                printerCommands.disconnect();
            if(printerConnection != null)
                printerConnection.disconnect();
            result.put("status", 1);
            result.put("err_message", "exception" + ex.getMessage());
        }

        return MapUtil.toWritableMap(result);
    }

  /**
   * Prints a run of order receipts, preceded by the same daily close report layout as
   * printShiftCard when isPrintAll is true. Heights for the report and for every order block are
   * summed first, and everything is drawn onto one bitmap. isLast decides whether the bytes end
   * with the cut bytes. Calls with isLast false print without them, so several calls can feed one
   * continuous strip.
   */
  private WritableMap printAllBill(ReadableMap params, String ipPrinter) {
    Map<String, Object> result = new HashMap<String, Object>();
    JSONArray listOrder;
    EscPosPrinterCommands printerInstance = null;
    TcpConnection tcpConnection = null;
    Bitmap bitmap = null;
    try {
      JSONObject bill = MapUtil.toJSONObject(params);
      DecimalFormat formatter = new DecimalFormat("#,###");
      JSONArray list_detail;
      // Starts with 80 px of margin outside the report and the order blocks.
      int ordersHeight = 80;
      Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      mPaint.setAntiAlias(true);
      mPaint.setDither(true);
      Typeface msgothic_font = Typeface.createFromAsset(reactContext.getAssets(), "fonts/msgothic.ttc");
      mPaint.setTypeface(msgothic_font);
      mPaint.setTextSize(40);
      mPaint.setStrokeWidth(2);
      mPaint.setStyle(Paint.Style.FILL);
      Typeface normalType = mPaint.getTypeface();
      Typeface boldfont = Typeface.create(normalType, Typeface.BOLD);
      // Height of the daily report header, only drawn when printing everything
      int otherPaymentsHeight = 0, reportHeight = 0;
      // The report height uses the same 1388 px base, wrap checks and 35 px per other payment as
      // printShiftCard. Without isPrintAll, both parts stay 0.
      if (bill.has("isPrintAll") && bill.getBoolean("isPrintAll")) {
        otherPaymentsHeight = (bill.has("list_other_payment") ? (bill.getJSONArray("list_other_payment").length() * 35) : 0);
        reportHeight = 1388;
        mPaint.setTypeface(boldfont);
        mPaint.setTextSize(40);
        if (mPaint.measureText(bill.getString("restaurant_name")) > 545) {
          reportHeight += 42;
        }
        mPaint.setTypeface(normalType);
        mPaint.setTextSize(29);
        if (mPaint.measureText(bill.getString("address1")) > 545) {
          reportHeight += 35;
        }
        if (mPaint.measureText(bill.getString("address2")) > 545) {
          reportHeight += 35;
        }
      }
      // Height of every order block
      listOrder = bill.getJSONArray("listOrder");
      for (int i = 0; i < listOrder.length(); i++) {
        JSONObject order = listOrder.getJSONObject(i);
        // Here discount_amount is required on every order. A positive one reserves 38 px, the step
        // its row takes.
        int discountPadding = (order.getLong("discount_amount") > 0 ? 38 : 0);
        list_detail = order.getJSONArray("detail");
        int orderHeight = 0;
        for (int j = 0; j < list_detail.length(); j++) {
          JSONObject product = list_detail.getJSONObject(j);
          // Reserves 39 px per detail against 38 drawn, and 32 px per option, topping or wrap
          // against 31 drawn.
          orderHeight += 39;
          if (mPaint.measureText(product.getString("name") + product.getLong("pricePostTax")) > 320) {
            orderHeight += 32;
          }
          if (product.has("options")) {
            JSONArray listOptions = product.getJSONArray("options");
            for (int k = 0; k < listOptions.length(); k++) {
              JSONObject option = listOptions.getJSONObject(k);
              if (option.has("type")) {
                JSONArray listTypes = option.getJSONArray("type");
                int index = getOptionType(listTypes);
                if (index > -1) {
                  JSONObject type = listTypes.getJSONObject(index);
                  orderHeight += 32;
                  mPaint.setTextAlign(Paint.Align.LEFT);
                  if (mPaint.measureText(type.getString("name") + type.getLong("price")) > 300) {
                    orderHeight += 32;
                  }
                }
              }
            }
          }
          if (product.has("toppings")) {
            JSONArray listToppings = getListToppings(product.getJSONArray("toppings"));
            for (int p = 0; p < listToppings.length(); p++) {
              JSONObject topping = listToppings.getJSONObject(p);
              orderHeight += 32;
              mPaint.setTextAlign(Paint.Align.LEFT);
              if (mPaint.measureText(topping.getString("name") + topping.getLong("pricePostTax")) > 300) {
                orderHeight += 32;
              }
            }
          }
        }
        // 388 covers the fixed rows of an order block: separator, id, times, totals, tax, total,
        // paid and change. It also includes the 36 px gap drawn before every order after the
        // first. Payment rows reserve 40 px each, against 36 px when drawn.
        orderHeight += (388 + discountPadding + (order.getJSONArray("payment_method").length() * 40));
        ordersHeight += orderHeight;
      }
      // For example, no report and one order with one plain detail, no discount and one payment
      // give 80 + 39 + 388 + 40 = 547 px.
      bitmap = Bitmap.createBitmap(575, otherPaymentsHeight + reportHeight + ordersHeight, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // 背景色で塗りつぶします
      canvas.drawColor(Color.WHITE);
      mPaint.setColor(Color.WHITE);
      canvas.drawRect(0, 0, 575, otherPaymentsHeight + reportHeight + ordersHeight, mPaint);
      mPaint.setColor(Color.BLACK);
      // y starts at 40. The report moves it down and ends with an 80 px gap before the orders.
      int fst_pixel = 40;
      int y = fst_pixel;
      if (bill.has("isPrintAll") && bill.getBoolean("isPrintAll")) {
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(boldfont);
        mPaint.setTextSize(40);
        int lineHeight = 0;
        String nameRes = bill.getString("restaurant_name");
        if (mPaint.measureText(bill.getString("restaurant_name")) > 545) {
          lineHeight = 46;
          String nameRes1 = nameRes.substring(0, nameRes.length() / 2 + 1);
          String nameRes2 = nameRes.substring(nameRes.length() / 2 + 1);
          canvas.drawText(nameRes1,centerText, fst_pixel, mPaint);
          canvas.drawText(nameRes2,centerText, fst_pixel + lineHeight, mPaint);
        } else {
          canvas.drawText(nameRes, centerText, fst_pixel, mPaint);
        }
        mPaint.setTypeface(normalType);
        mPaint.setTextSize(29);
        y = fst_pixel + 44 + lineHeight;
        String address1 = bill.getString("address1");
        if (mPaint.measureText(bill.getString("address1")) > 545) {
          String address_line1 = address1.substring(0, address1.length() / 2 + 1);
          String address_line2 = address1.substring(address1.length() / 2 + 1);
          canvas.drawText(address_line1, centerText, y, mPaint);
          y += 35;
          canvas.drawText(address_line2, centerText, y, mPaint);
        } else {
          canvas.drawText(address1, centerText, y, mPaint);
        }
        String address2 = bill.getString("address2");
        y += 35;
        if (mPaint.measureText(bill.getString("address2")) > 545) {
          String address_line1 = address2.substring(0, address2.length() / 2 + 1);
          String address_line2 = address2.substring(address2.length() / 2 + 1);
          canvas.drawText(address_line1, centerText, y, mPaint);
          y += 35;
          canvas.drawText(address_line2, centerText, y, mPaint);
        } else {
          canvas.drawText(address2, centerText, y, mPaint);
        }
        y += 35;
        canvas.drawText("電話番号:" + bill.getString("tel"), centerText, y, mPaint);
        // dashed separator
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(normalType);
        mPaint.setTextSize(40);
        y += 45;
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        // 575 - 427 and 575 - 147 give the same 148–428 gap as printShiftCard, and 575 - 367 and
        // 575 - 207 further down give 208–368.
        canvas.drawLine(20, y, (575 - 427), y, mPaint);
        canvas.drawLine((575 - 147), y, (575 - 20), y, mPaint);
        // 日計精算レポート;
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(29);
        canvas.drawText("日計精算レポート", centerText, y + 10, mPaint);
        // 営業日
        y += 60;
        mPaint.setTextSize(40);
        canvas.drawText("営業日 - " + bill.getString("date"), centerText, y, mPaint);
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
        canvas.drawText("営業記録", centerText, y + 10, mPaint);
        y += 45;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("総品数:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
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
        long totalSales = amount_food + amount_take;
        long totalTax = amount_tax_food + amount_tax_take;
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("総売上:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(totalSales), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("消費税:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(totalTax), (575 - 20), y, mPaint);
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
        // Integer average per guest; a guest count of 0 is treated as 1.
        long guest_price = totalSales / guests;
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
        // 575 - 267 = 308, the same x as the other count columns.
        canvas.drawText(discount_amount_count + "件", (575 - 267), y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(discount_amount), (575 - 20), y, mPaint);
        y += 35;
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        canvas.drawLine(20, y, (575 - 367), y, mPaint);
        canvas.drawLine((575 - 207), y, (575 - 20), y, mPaint);
        // 支払状況
        mPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("支払状況", centerText, y + 10, mPaint);
        y += 60;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("現計:", 20, y, mPaint);
        canvas.drawText("合計", 213, y, mPaint);
        canvas.drawText(bill.getInt("amount_cash_count") + "件", 308, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        // Cash net of change, for example 50000 - 8000 = 42000.
        long total_cash_payment = bill.getLong("amount_cash") - bill.getLong("amount_refund");
        canvas.drawText("¥" + formatter.format(total_cash_payment), (575 - 20), y, mPaint);
        JSONArray pay_other_payment = bill.has("list_other_payment") ? bill.getJSONArray("list_other_payment") : new JSONArray();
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
        canvas.drawText("キャッシュドロア", centerText, y + 10, mPaint);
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
        // The drawer balance: the float plus the cash received minus the change.
        long total_cash = bill.getLong("amount_entered") + bill.getLong("amount_cash") - bill.getLong("amount_refund");
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("残額:", 20, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + formatter.format(total_cash), (575 - 20), y, mPaint);
        y += 66;
        mPaint.setTextAlign(Paint.Align.RIGHT);
        mPaint.setTextSize(20);
        canvas.drawText(bill.getString("local_time"), (575 - 20), y, mPaint);
        // Leaves an 80 px gap after the report's local time, before the first order.
        y += 80;
      }
      // ループ領域
      for (int i = 0; i < listOrder.length(); i++) {
        JSONArray listProducts;
        JSONObject order = listOrder.getJSONObject(i);
        listProducts = order.getJSONArray("detail");
        // usePreTax is required per order. Take-away pricing needs the key to be both present and
        // true.
        boolean usePreTax = order.getBoolean("usePreTax");
        boolean isTakeAway = (order.has("isTakeAway") && order.getBoolean("isTakeAway"));
        mPaint.setTypeface(normalType);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(29);
        // The first order starts directly at the current y. Later orders get a 36 px gap, which is
        // part of the 388 reserved per order.
        if (i > 0) {
          y += 36;
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        // Each order opens with a dashed rule broken from 243 to 333, with "#" and the order's no
        // centred in the gap 10 px below.
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        canvas.drawLine(20, y, (575 - 332), y, mPaint);
        canvas.drawLine((575 - 242), y, (575 - 20), y, mPaint);
        canvas.drawText("#" + order.getLong("no"), centerText, y + 10, mPaint);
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
        // Phase 50 shifts the dash pattern of the line under the order header; y then moves 10 px
        // before the first detail.
        mPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 50));
        canvas.drawLine(20, y, (575 - 20), y, mPaint);
        y += 10;
        for (int p = 0; p < listProducts.length(); p++) {
          JSONObject product_info = listProducts.getJSONObject(p);
          y += 38;
          long price;
          // The unit price is price when usePreTax is set, else pricePostTax. The amount is
          // quantity × price, for example 2 × 450 = ¥900.
          if (usePreTax) {
            price = product_info.getLong("price");
          } else {
            price = product_info.getLong("pricePostTax");
          }
          int quantity = product_info.getInt("quantity");
          mPaint.setTextAlign(Paint.Align.RIGHT);
          canvas.drawText("¥" + price, 350, y, mPaint);
          canvas.drawText("¥" + (quantity * price), (575 - 20), y, mPaint);
          mPaint.setTextAlign(Paint.Align.CENTER);
          canvas.drawText(String.valueOf(product_info.getInt("quantity")), 400, y, mPaint);
          mPaint.setTextAlign(Paint.Align.LEFT);
          if (mPaint.measureText(product_info.getString("name") + product_info.getLong("pricePostTax")) > 320) {
            String name = product_info.getString("name");
            // The first line takes the byte-limited prefix, with "¥" plus pricePostTax as the
            // price text, and the remainder goes 31 px lower.
            String name1 = countByteLengthName(name, "¥" + product_info.getLong("pricePostTax"));
            canvas.drawText(name1, 20, y, mPaint);
            y += 31;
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
                  canvas.drawText(String.valueOf(product_info.getInt("quantity")), 400, y, mPaint);
                  mPaint.setTextAlign(Paint.Align.RIGHT);
                  // option prices include tax; strip 8% (take-away) or 10% when showing pre-tax prices
                  if (usePreTax) {
                    long optionPrice;
                    // For example, 216 / 1.08 rounds to 200 for take-away, and 330 / 1.1 rounds to
                    // 300 otherwise.
                    if (isTakeAway) {
                      optionPrice = Math.round(opt.getLong("price") / 1.08);
                    } else {
                      optionPrice = Math.round(opt.getLong("price") / 1.1);
                    }
                    canvas.drawText("¥" + optionPrice, 350, y, mPaint);
                    canvas.drawText("¥" + (optionPrice * product_info.getInt("quantity")), (575 - 20), y, mPaint);
                  } else {
                    canvas.drawText("¥" + opt.getLong("price"), 350, y, mPaint);
                    canvas.drawText("¥" + (opt.getLong("price") * product_info.getInt("quantity")), (575 - 20), y, mPaint);
                  }
                  mPaint.setTextAlign(Paint.Align.LEFT);
                  if (mPaint.measureText(opt.getString("name") + opt.getLong("price")) > 300) {
                    String name = opt.getString("name");
                    // Uses four yen signs plus the price as the price text, as printBillOrder
                    // does. A remainder line is drawn only when something is left over.
                    String name1 = countByteLengthName(name, "¥¥¥¥" + opt.getLong("price"));
                    canvas.drawText(name1, 40, y, mPaint);
                    y += 31;
                    int len = name1.length();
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
              // The topping quantity is the per-unit quantity times the product quantity; pre-tax
              // rows show the topping's price undivided.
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
        // The totals start 40 px below the last detail. Pre-tax orders show total_amount minus
        // tax_amount, other orders show total_amount, and the tax amount follows in parentheses 38
        // px lower.
        y += 40;
        long total_amount = 0;
        if (usePreTax) {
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
        // The discount row is drawn only for a positive amount, matching the 38 px reserved by
        // discountPadding.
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
        // The same payment listing as printBillOrder: 36 px per method, id "1" shown as 現金, and
        // customerPaid summed into the お預り line. The change line uses refund_amount.
        for (int k = 0; k < listPaymentMethods.length(); k++) {
          JSONObject payment = listPaymentMethods.getJSONObject(k);
          y += 36;
          String paymentName = payment.getString("name");
          if (payment.getString("id").equals("1")) {
            paymentName = "現金";
          }
          customerPaid += payment.getLong("customerPaid");
          mPaint.setTextAlign(Paint.Align.LEFT);
          canvas.drawText(paymentName + ":", 275, y, mPaint);
          mPaint.setTextAlign(Paint.Align.RIGHT);
          canvas.drawText("¥" + payment.getLong("customerPaid"), (575 - 20), y, mPaint);
        }
        y += 36;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("お預り:", 275, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + customerPaid, (575 - 20), y, mPaint);
        y += 36;
        mPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("おつり:", 275, y, mPaint);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText("¥" + order.getLong("refund_amount"), (575 - 20), y, mPaint);
        // Moves 38 px after the change line; together with the next order's 36 px gap, this spaces
        // consecutive orders.
        y += 38;
      }
      tcpConnection = new TcpConnection(ipPrinter, 9100, 3000);
      printerInstance = startConnect(tcpConnection, false);
      if (printerInstance != null) {
        // isLast is read only after connecting and is required. When it is missing, the
        // JSONException is caught, the connection is closed and nothing is printed.
        printerInstance.printImage(bill.getBoolean("isLast") ? combinePrintAndCutPaperForOrder(bitmap) : combinePrintForOrder(bitmap));
        printerInstance.disconnect();
        tcpConnection.disconnect();
        result.put("status", 0);
        result.put("err_message", "");
      } else {
        tcpConnection.disconnect();
        result.put("status", 1);
        result.put("err_message", "unconnected printer");
      }
    } catch (EscPosConnectionException | JSONException e) {
      if (printerInstance != null) printerInstance.disconnect();
      if (tcpConnection != null) tcpConnection.disconnect();
      result.put("status", 1);
      result.put("err_message", e.getMessage());
    } catch (Exception e) {
      if (printerInstance != null) printerInstance.disconnect();
      if (tcpConnection != null) tcpConnection.disconnect();
      result.put("status", 1);
      result.put("err_message", "exception: " + e.getMessage());
    }
    return MapUtil.toWritableMap(result);
  }

  /**
   * The name the module is registered under on the JavaScript side.
   */
  @Override
  @Nonnull
  public String getName() {
      return "Printer";
  }  

  /**
   * A single connection test with no retry: connect, reset and disconnect on port 9100, with 12000
   * as the timeout argument. Success returns status 0. Any exception gives status 1 with
   * "exception" and the message.
   */
  private WritableMap checkConnectPrinter (String ip) {
    TcpConnection printer = null;
    EscPosPrinterCommands printerCommands = null;
    try {
      printer = new TcpConnection(ip, 9100, 12000);
      printerCommands = new EscPosPrinterCommands(printer);
      printerCommands.connect();
      printerCommands.reset();
      printerCommands.disconnect();
      printer.disconnect();

      Map<String, Object> errMap = new HashMap<String, Object>();
      errMap.put("status", 0);
      errMap.put("err_message", "");
      return MapUtil.toWritableMap(errMap);
    } catch(Exception e) {
      if (printerCommands != null) {
        printerCommands.disconnect();
      }

      if (printer != null) {
        printer.disconnect();
      }
      Map<String, Object> errMap = new HashMap<String, Object>();
      errMap.put("status", 1);
      errMap.put("err_message", "exception" + e.getMessage());
      return MapUtil.toWritableMap(errMap);
    }
  }

  /**
   * Opens the cash drawer through the library's openCashBox command after connect and reset. It
   * makes one attempt without startConnect's retries, then closes the connection.
   */
  private WritableMap openCashBox(String ip) {
    TcpConnection printer = null;
    EscPosPrinterCommands printerCommands = null;
    try {
      printer = new TcpConnection(ip, 9100, 12000);
      printerCommands = new EscPosPrinterCommands(printer);
      printerCommands.connect();
      printerCommands.reset();
      printerCommands.openCashBox();
      printerCommands.disconnect();
      printer.disconnect();

      Map<String, Object> errMap = new HashMap<String, Object>();
      errMap.put("status", 0);
      errMap.put("err_message", "");
      return MapUtil.toWritableMap(errMap);
    } catch (EscPosConnectionException e) {
      printerCommands.disconnect();
      printer.disconnect();

      Map<String, Object> errMap = new HashMap<String, Object>();
      errMap.put("status", 1);
      errMap.put("err_message", e.getMessage());
      return MapUtil.toWritableMap(errMap);
    } catch (Exception e) {
      Map<String, Object> errMap = new HashMap<String, Object>();
      errMap.put("status", 1);
      errMap.put("err_message", e.getMessage());
      return MapUtil.toWritableMap(errMap);
    }
  }

  /**
   * Splits a bitmap into strips of at most 1800 rows at a fixed width of 575 and converts each
   * with EscPosPrinterCommands.bitmapToBytes. The strips are joined in order, followed by cutPaper
   * and buzzer. A 4000-row bitmap becomes strips of 1800, 1800 and 400. The source must be at
   * least 575 px wide, or Bitmap.createBitmap throws.
   */
  private byte[] combinePrintAndCutPaperForOrder(
      Bitmap original
  ){

      List<Bitmap> imgList = new ArrayList<Bitmap>();

      int loopLimit = 1800;
      int currentY = 0;

      int totalHeight = original.getHeight();

      while(totalHeight - currentY > 0){
          // Takes the remainder once it fits, else a full 1800 rows. At currentY 3600 of 4000,
          // 3600 + 1800 ≥ 4000, so y = 400.
          int y = currentY + loopLimit >= totalHeight ? totalHeight - currentY : loopLimit;
          imgList.add(Bitmap.createBitmap(original, 0, currentY, 575, y));
          currentY += y;
      }

      byte[] cutPaper = { 0x1d, 0x56, 0x01 };
      byte[] buzzer = { 0x1b,0x42,0x03,0x02 };
      // Only the last strip can be shorter than 1800 rows, so it is converted here to learn its
      // length; the loop below converts it again while copying.
      byte[] bitmapNative2 = EscPosPrinterCommands.bitmapToBytes(imgList.get(imgList.size() - 1),false);

      // every full 575x1800 slice encodes to 129608 bytes
      byte[] finalBytes = new byte[
        (129608 * (imgList.size() - 1)) + bitmapNative2.length + cutPaper.length + buzzer.length
      ]  ;

      // lastIndex ends at the total image length, which is where the two trailing arrays are
      // placed.
      int lastIndex = 0;
      for (int i = 0; i < imgList.size(); i++) {
          byte[] bitmapNative = EscPosPrinterCommands.bitmapToBytes(imgList.get(i),false);
          System.arraycopy(bitmapNative, 0, finalBytes, lastIndex, bitmapNative.length);
          lastIndex += bitmapNative.length;
      }
      // cutPaper goes first, with buzzer immediately after it.
      System.arraycopy(cutPaper, 0, finalBytes, lastIndex, cutPaper.length);
      System.arraycopy(buzzer, 0, finalBytes, lastIndex + cutPaper.length, buzzer.length);
      return finalBytes;
  }

  /**
   * The same strip splitting and conversion as combinePrintAndCutPaperForOrder, but without the
   * trailing cutPaper and buzzer bytes. printAllBill uses it when isLast is false.
   */
  private byte[] combinePrintForOrder(
      Bitmap original
  ){

      List<Bitmap> imgList = new ArrayList<Bitmap>();

      int loopLimit = 1800;
      int currentY = 0;

      int totalHeight = original.getHeight();

      while(totalHeight - currentY > 0){
          int y = currentY + loopLimit >= totalHeight ? totalHeight - currentY : loopLimit;
          imgList.add(Bitmap.createBitmap(original, 0, currentY, 575, y));
          currentY += y;
      }

      byte[] bitmapNative2 = EscPosPrinterCommands.bitmapToBytes(imgList.get(imgList.size() - 1),false);

      byte[] finalBytes = new byte[
        (129608 * (imgList.size() - 1)) + bitmapNative2.length
      ]  ;

      int lastIndex = 0;
      for (int i = 0; i < imgList.size(); i++) {
          byte[] bitmapNative = EscPosPrinterCommands.bitmapToBytes(imgList.get(i),false);
          System.arraycopy(bitmapNative, 0, finalBytes, lastIndex, bitmapNative.length);
          lastIndex += bitmapNative.length;
      }
      return finalBytes;
  }

  /**
   * Converts the whole bitmap in one piece, of any width or height, and appends cutPaper, then
   * buzzer. It is used for the per-product tickets, the single product slip, the QR card and the
   * sideways receipt.
   */
  private byte[] combinePrintAndCutPaper(
     Bitmap bmp
  ){
    byte[] bitmapNative2 = EscPosPrinterCommands.bitmapToBytes(bmp,false);
    byte[] cutPaper = { 0x1d, 0x56, 0x01 };
    byte[] buzzer = { 0x1b,0x42,0x03,0x02 };
    byte[] finalBytes = new byte[bitmapNative2.length + cutPaper.length + buzzer.length];
    System.arraycopy(bitmapNative2, 0, finalBytes, 0, bitmapNative2.length);
    System.arraycopy(cutPaper, 0, finalBytes, bitmapNative2.length, cutPaper.length);
    System.arraycopy(buzzer, 0, finalBytes, bitmapNative2.length + cutPaper.length, buzzer.length);
    return finalBytes;
  }

  /**
   * Returns the index of the first group whose isSelect is true. Groups without the key are
   * skipped. -1 means none is selected, and callers then skip that option when drawing. For
   * example, [{}, {isSelect:false}, {isSelect:true}] gives 2.
   */
  private int getOptionType(JSONArray optionGroups) throws JSONException{
    for (int j = 0; j < optionGroups.length(); j++) {
      JSONObject optionGroup = optionGroups.getJSONObject(j);
      if(!optionGroup.has("isSelect")){
        continue;
      }
      if(optionGroup.getBoolean("isSelect")){
        return j;
      }
    }
    return -1;
  }

  /**
   * Flattens topping groups into one array. In input order, it holds each entry of every group's
   * type list whose quantity is above zero. A group without a type array, or an entry without a
   * quantity, throws JSONException. For example, groups [[q 0, q 2], [q 1]] yield the q 2 entry,
   * then the q 1 entry; an empty input yields an empty array.
   */
  private JSONArray getListToppings(JSONArray toppings) throws JSONException {
    JSONArray result = new JSONArray();
    for (int j = 0; j < toppings.length(); j++) {
      JSONObject topping = toppings.getJSONObject(j);
      JSONArray type = topping.getJSONArray("type");
      for(int k = 0; k < type.length(); k++){
        JSONObject detailTopping = type.getJSONObject(k);
        if(detailTopping.getInt("quantity") > 0){
          result.put(detailTopping);
        }
      }
    }
    return result;
  }

  /**
   * Sends the message to the callable function loggerApi in region asia-northeast1, with logType
   * INFO. The call is asynchronous and its task is not awaited, so printing continues whatever the
   * outcome. The continuation only casts the returned data to String.
   */
  private void callLogApi(String detailLog) throws MalformedURLException {
      FirebaseFunctions mFunctions = FirebaseFunctions.getInstance("asia-northeast1");
      Map<String, Object> data = new HashMap<>();
      data.put("logType", "INFO");
      data.put("logMsg", detailLog);
      mFunctions
        .getHttpsCallable("loggerApi")
        .call(data)
        .continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, String>() {
          @Override
          public String then(@Nonnull com.google.android.gms.tasks.Task<HttpsCallableResult> task) throws Exception {
            return (String) task.getResult().getData();
          }
      });
  }

  /**
   * Prefixes the text with "Native Print: " and hands it to callLogApi. Only MalformedURLException
   * is caught and written to the Android log, so any unchecked exception from the call reaches the
   * print method's own catch.
   */
  private void writeLog(String detailInfo){
    try {
      callLogApi("Native Print: " + detailInfo);
    } catch (MalformedURLException e) {
      Log.e("infoLog1", "Interrupt1 occurred: " + e);
    }
  }

  /**
   * Returns the longest prefix of namePrinter whose byte length fits in 25 minus the byte length
   * of priceText. Callers draw the prefix and put the rest on the next line.
   */
  private String countByteLengthName(String namePrinter,String priceText){
    // Android encodes with UTF-8 by default. With a 5-byte price text the budget is 20 bytes, so
    // six 3-byte characters (18) fit and a seventh (21) is cut off. A price text of 25 bytes or
    // more yields an empty name.
    int maxByteName = 25 - priceText.getBytes().length;
    int nameSize = namePrinter.length();
    int nameResultSize = 0;
    for (int i=0; i<nameSize; i++) {
      // Counts bytes one char at a time, so the running total can be compared after every
      // character.
      nameResultSize += String.valueOf(namePrinter.charAt(i)).getBytes().length;
      // The char that pushes the total over the budget is excluded. With a budget of 7 and the
      // ASCII name "ABCDEFGHIJ", the check fails at index 7 and "ABCDEFG" is returned.
      if(nameResultSize > maxByteName){
        return namePrinter.substring(0 , i);
      }
    }
    // Reached when every character fits, so the whole name comes back and the callers' second line
    // is empty.
    return namePrinter;
  }
}
