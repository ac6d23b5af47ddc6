package com.quametix.printer;

import android.graphics.Bitmap;
import android.util.Log;

import com.quametix.util.MapUtil;
import com.dantsu.escposprinter.EscPosPrinterCommands;
import com.dantsu.escposprinter.connection.tcp.TcpConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Printer extends ReactContextBaseJavaModule {

  @Override
  @Nonnull
  public String getName() {
      return "Printer";
  }  

  private WritableMap checkConnectPrinter (String ip) {
    TcpConnection printer = null;
    EscPosPrinterCommands printerCommands = null;
    try {
      // Port 9100 with a 12000 ms timeout. The status is 0 on success and 1 on failure, with the
      // message in err_message.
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
      // Either object may still be null if the constructor threw, so each one is closed only if it
      // was created.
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

  private byte[] combinePrintAndCutPaperForOrder(
      Bitmap original
  ){

      List<Bitmap> imgList = new ArrayList<Bitmap>();

      int loopLimit = 1800;
      int currentY = 0;

      int totalHeight = original.getHeight();

      // Cuts the image into 1800-row slices, e.g. height 4000 gives 1800, 1800 and 400. A height
      // of 0 leaves the list empty and imgList.get fails; a width under 575 makes createBitmap
      // throw.
      while(totalHeight - currentY > 0){
          int y = currentY + loopLimit >= totalHeight ? totalHeight - currentY : loopLimit;
          imgList.add(Bitmap.createBitmap(original, 0, currentY, 575, y));
          currentY += y;
      }

      byte[] bytes = { 0x1d, 0x56, 0x01 };
      byte[] bytes1 = { 0x1b,0x42,0x03,0x02 };
      // The last slice is shorter, so its encoded length is measured rather than assumed.
      byte[] bitmapNative2 = EscPosPrinterCommands.bitmapToBytes(imgList.get(imgList.size() - 1),false);

      // every full 575x1800 slice encodes to 129608 bytes
      byte[] finalBytes = new byte[
        (129608 * (imgList.size() - 1)) + bitmapNative2.length + bytes.length + bytes1.length
      ]  ;

      int lastIndex = 0;
      for (int i = 0; i < imgList.size(); i++) {
          byte[] bitmapNative = EscPosPrinterCommands.bitmapToBytes(imgList.get(i),false);
          System.arraycopy(bitmapNative, 0, finalBytes, lastIndex, bitmapNative.length);
          lastIndex += bitmapNative.length;
      }
      // The two command sequences go after all image data, so they run only once the whole image
      // has been sent.
      System.arraycopy(bytes, 0, finalBytes, lastIndex, bytes.length);
      System.arraycopy(bytes1, 0, finalBytes, lastIndex + bytes.length, bytes1.length);
      return finalBytes;
  }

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

      // Same sizing rule as the cut variant, with no trailing commands.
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

  private byte[] combinePrintAndCutPaper(
     Bitmap bmp
  ){
    byte[] bitmapNative2 = EscPosPrinterCommands.bitmapToBytes(bmp,false);
    byte[] bytes = { 0x1d, 0x56, 0x01 };
    byte[] bytes1 = { 0x1b,0x42,0x03,0x02 };
    byte[] finalBytes = new byte[bitmapNative2.length + bytes.length + bytes1.length];
    System.arraycopy(bitmapNative2, 0, finalBytes, 0, bitmapNative2.length);
    System.arraycopy(bytes, 0, finalBytes, bitmapNative2.length, bytes.length);
    System.arraycopy(bytes1, 0, finalBytes, bitmapNative2.length + bytes.length, bytes1.length);
    return finalBytes;
  }

  private int getOptionType(JSONArray optionGroups) throws JSONException{
    // Returns the index of the first group whose isSelect is true, or -1. Groups without the key
    // are skipped.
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

  private JSONArray getListToppings(JSONArray toppings) throws JSONException {
    JSONArray result = new JSONArray();
    // Flattens every group's type entries into one list, keeping only quantity > 0 in their
    // original order. A missing key throws JSONException.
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

  private void callLogApi(String detailLog) throws MalformedURLException {
      FirebaseFunctions mFunctions = FirebaseFunctions.getInstance("asia-northeast1");
      Map<String, Object> data = new HashMap<>();
      data.put("logType", "INFO");
      data.put("logMsg", detailLog);
      // The result is not awaited, so a failed log call never blocks or fails printing.
      mFunctions
        .getHttpsCallable("loggerApi")
        .call(data)
        .continueWith(new com.google.android.gms.tasks.Continuation<HttpsCallableResult, String>() {
          @Override
          public String then(@Nonnull com.google.android.gms.tasks.Task<HttpsCallableResult> task) throws Exception {
            String result = (String) ((HttpsCallableResult) task.getResult()).getData();
            return result;
          }
      });
  }

  private void writeLog(String detailInfo){
    try {
      callLogApi("Native Print: " + detailInfo);
    } catch (MalformedURLException e) {
      Log.e("infoLog1", "Interrupt1 occurred: " + e);
    }
  }

  private String countByteLengthName(String namePrinter,String wardName){
    // Android encodes with UTF-8 by default. With a 5-byte ward name the budget is 20 bytes, so
    // six 3-byte characters (18) fit and a seventh (21) is cut off. A ward name of 25 bytes or
    // more yields an empty name.
    int maxByteName = 25 - wardName.getBytes().length;
    int nameSize = namePrinter.length();
    int nameResultSize = 0;
    for (int i=0; i<nameSize; i++) {
      nameResultSize += String.valueOf(namePrinter.charAt(i)).getBytes().length;
      if(nameResultSize > maxByteName){
        return namePrinter.substring(0 , i);
      }
    }
    return namePrinter;
  }
}
