package com.gallaria.logistics.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object MathUtils {

    /**
     * Age in whole years from the birth date (digits 7-14, yyyyMMdd) of an 18-digit ID number;
     * "" when the number is not one.
     */
    fun number2Age(idNumber: String): String {
        if (idNumber.length != 18 || !TimeUtils.isDate("yyyyMMdd", idNumber.substring(6, 14))) {
            return ""
        }
        val birth = Calendar.getInstance()
        birth.time = SimpleDateFormat("yyyyMMdd", Locale.US).parse(idNumber.substring(6, 14))!!
        val now = Calendar.getInstance()
        if (birth.after(now)) {
            return ""
        }
        var age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH) ||
            now.get(Calendar.MONTH) == birth.get(Calendar.MONTH) &&
            now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)
        ) {
            age--
        }
        return age.toString()
    }
}
