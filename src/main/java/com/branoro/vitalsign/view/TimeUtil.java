package com.branoro.vitalsign.view;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class TimeUtil {
  public static final String DT_PATTERN_DATE = "yyyy-MM-dd";

  /**
   * 將日期字串解析為 Date 物件。
   *
   * @param dateString 要解析的日期字串 (例如："2023-10-27")。
   * @param pattern    用於解析日期字串的模式 (例如："yyyy-MM-dd")。
   * @return 表示日期的 Date 物件，如果解析發生錯誤則回傳 null。
   */
  public static Date ToDateTime(String dateString, String pattern) {
    // 使用 Locale.US 作為日期格式化的基準。
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
    simpleDateFormat.setLenient(false);
    try {
      // The strict parse rejects invalid fields; text after the date is ignored.
      return simpleDateFormat.parse(dateString);
    } catch (ParseException e) {
      Log.e("TimeUtil", "Error parsing date: " + dateString, e);
      return null;
    }
  }
}
