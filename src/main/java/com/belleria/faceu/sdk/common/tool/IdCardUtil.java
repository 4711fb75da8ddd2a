/*
 * Checks an 18-character ID number in three steps, each returning false on failure: format by
 * regex, then birth date, then a weighted check character.
 */
package com.belleria.faceu.sdk.common.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 18 位居民身份证号校验：长度与字符、出生日期、校验位（GB 11643）。
 */
public class IdCardUtil {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    public static boolean isValidIdCardNo(String idNo) {
        if (idNo == null || !idNo.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        // 第 7-14 位为出生日期 yyyyMMdd，须为真实日期且不晚于今天
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            Date birth = format.parse(idNo.substring(6, 14));
            if (birth.after(new Date())) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        // The regex guarantees the first 17 characters are digits, so each adds 0-9 times its
        // weight; the weights total 100, so sum is at most 900.
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNo.charAt(i) - '0') * WEIGHTS[i];
        }
        // sum % 11 indexes the expected check character; for example, a sum of 100 gives index 1,
        // which is '0'. A lowercase x is upper-cased before the comparison.
        return CHECK_CODES.charAt(sum % 11) == Character.toUpperCase(idNo.charAt(17));
    }
}
