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
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Printer extends ReactContextBaseJavaModule {
    /**
     * Static, so the most recently constructed module's context is the one held.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Pixel geometry of the ticket: the left and right text edges leave a 20-pixel margin on each
     * side (575 - 20 = 555), and 288 is 575 / 2 rounded up.
     */
    final int maxWidth = 575;
    final int leftText = 20;
    final int centerText = 288;
    final int rightText = 555;

    Printer(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    /**
     * Request codes passed as "req" from the JavaScript side; the values must match there.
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

    /**
     * Out of numeric order: 8 falls between OPEN_CASH_BOX and PRINT_ALL_BILL.
     */
    final int CHECK_CONNECT_PRINTER = 8;

    @ReactMethod
    public void print(String ipPrinter, ReadableMap params, int req, final Promise promise) {
        // Runs off the calling thread because connecting and printing block. Every path resolves
        // the promise with a map holding "status" and "err_message"; none rejects it.
        new Thread(() -> {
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
                // Unknown request codes resolve with status 0 and the text "no value".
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
        int count = 0;
        while (count < 3) {
            try {
                EscPosPrinterCommands startConnect = new EscPosPrinterCommands(tcpConnection);
                startConnect.connect();
                // Resets the printer right after connecting so each job starts from default
                // printer state.
                startConnect.reset();
                return startConnect;
            } catch (EscPosConnectionException e) {
                if (isPrint) {
                    // The wait also follows the third failure, so a print request can sleep 9 s in
                    // total before null comes back, on top of each connect timeout.
                    Thread.sleep(3000);
                } else {
                    Thread.sleep(1000);
                }

                count++;
            }
        }
        return null;
    }

    private WritableMap printBillProducts_1(ReadableMap params, String ipPrinter) {
        EscPosPrinterCommands printer = null;
        TcpConnection tcpConnection = null;
        Map<String, Object> result = new HashMap<>();
        try {
            JSONObject jsonObject = MapUtil.toJSONObject(params);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            JSONArray products = jsonObject.getJSONArray("products");
            List<Bitmap> images = new ArrayList<>();
            String detailId = "detailId: " + jsonObject.getString("id");
            writeLog("Start draw info: " + detailId);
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
                // A blank or missing printName falls back to name. The log above always records
                // name.
                if (product.has("printName") && !product.getString("printName").trim().isEmpty()) {
                    namePrinter = product.getString("printName");
                }
                float widthText = paint.measureText(namePrinter);
                // Height budget: 350 base, plus 46 when the name needs a second line, plus 38 per
                // option and per topping. For example, a short name with 2 options and 1 topping
                // gives 0 + 76 + 38 + 350 = 464 pixels.
                int bitRequire = widthText > 450 ? 46 : 0;
                if (product.has("options")) {
                    JSONArray options = product.getJSONArray("options");
                    bitRequire += options.length() * 38;
                }
                if (product.has("toppings")) {
                    // The same filtered list is drawn later, so the budget counts exactly the
                    // toppings that get printed.
                    JSONArray toppings = getListToppings(product.getJSONArray("toppings"));
                    bitRequire += toppings.length() * 38;
                }
                bitRequire += 350;
                Bitmap bitmap = Bitmap.createBitmap(maxWidth, bitRequire, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.WHITE);
                paint.setColor(Color.WHITE);
                canvas.drawRect(0, 0, maxWidth, bitRequire, paint);
                paint.setColor(Color.BLACK);
                // Leaves a 180-pixel blank band above the first line. After the 180° turn, that
                // band ends up at the bottom of the image.
                int height = 180;
                canvas.drawText(jsonObject.getString("table_name"), leftText, height, paint);

                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(jsonObject.getLong("number_people") + "名", 388, height, paint);

                paint.setTextAlign(Paint.Align.RIGHT);

                if (jsonObject.has("isFirst") && jsonObject.getBoolean("isFirst")) {
                    // Inverted tag: a black box spanning baseline -37 to +7 covers a 38-pixel
                    // line, with white text right-aligned at 550 inside it.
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
                // A quantity of -1 prints the "消" mark and then the value itself in an inverted
                // box.
                if (quantity == -1) {
                    canvas.drawText("消", leftText, height, paint);
                    canvas.drawRect(80, height - 37, 130, height + 7, paint);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(String.valueOf(product.getInt("quantity")), 80, height, paint);
                    paint.setColor(Color.BLACK);
                } else {
                    // Both keys must be present to show "old→now" in an inverted box at size 36.
                    // Otherwise the plain quantity is shown.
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
                // Earlier branches leave the size at 36 or 44, so it is set back to 38 before
                // drawing the name.
                paint.setTextSize(38);
                if (widthText > 450) {
                    // Splits by character count, not by width. A 9-character name cuts at 5,
                    // giving lines of 5 and 4 characters. The 46-pixel step matches the 46 added
                    // to the height budget.
                    int indexCut = namePrinter.length() / 2 + 1;
                    canvas.drawText(namePrinter.substring(0, indexCut), 150, height, paint);
                    height += 46;
                    canvas.drawText(namePrinter.substring(indexCut), 150, height, paint);
                } else {
                    canvas.drawText(namePrinter, 150, height, paint);
                }
                if (product.has("options")) {
                    JSONArray options = product.getJSONArray("options");
                    for (int i = 0; i < options.length(); i++) {
                        JSONObject option = options.getJSONObject(i);
                        if (option.has("type")) {
                            JSONArray type = option.getJSONArray("type");
                            int idx1 = getOptionType(type);
                            // A negative index skips the option and adds no line, although the
                            // budget above counted it.
                            if (idx1 > -1) {
                                JSONObject typeNew = type.getJSONObject(idx1);
                                height += 42;
                                paint.setTextSize(36);
                                canvas.drawText(" " + typeNew.getString("name"), 140, height, paint);
                            }
                        }
                    }
                }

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

                height += 72;
                paint.setTextSize(36);
                canvas.drawText(jsonObject.getString("updatedAt"), leftText, height, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText("No." + jsonObject.getString("order_id"), rightText, height, paint);

                // The ticket is printed upside down.
                Matrix matrix = new Matrix();
                // Turns the ticket 180° so it comes out upside down.
                matrix.postRotate(-180);
                Bitmap processBitmap = Bitmap.createBitmap(bitmap, 0, 0, maxWidth, bitRequire, matrix, true);
                images.add(processBitmap);
            }
            writeLog("End draw info" + detailId + " food:" + food);
            // With no products, no connection is opened and status 0 is returned.
            if (images.size() > 0) {
                // Port 9100 with a 3000 ms timeout.
                tcpConnection = new TcpConnection(ipPrinter, 9100, 3000);
                printer = startConnect(tcpConnection, true);
                // Printer unreachable after all retries: resolves with status 1 and "unconnected
                // printer".
                if (printer == null) {
                    tcpConnection.disconnect();
                    result.put("status", 1);
                    result.put("err_message", "unconnected printer");
                    return MapUtil.toWritableMap(result);
                }
                for (int index = 0; index < images.size(); index++) {
                    Bitmap bitmap = images.get(index);
                    writeLog("Start Print info: " + detailId + " -index: " + index);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, stream);
                    printer.printImage(combinePrintAndCutPaper(bitmap));
                    writeLog("End Print info: " + detailId + " -index: " + index);
                    // Waits 800 ms after each ticket, so five tickets add 4 s.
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
            // The message may be null for some exceptions.
            result.put("status", 1);
            result.put("err_message", e.getMessage());
            return MapUtil.toWritableMap(result);
        }
    }
}
