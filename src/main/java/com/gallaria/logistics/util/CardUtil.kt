/*
 * Derives a sex label and an age from an ID-card number. One method handles 18-character codes and
 * the other handles 15-character codes, where "19" is put before the two-digit year. Each method
 * reads the birth year, the birth month and a sex digit at fixed offsets. It compares the birth
 * month with the current month, read from the system clock, and returns a new map with the keys
 * "sex" and "age".
 */
package com.gallaria.logistics.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

object CardUtil {
    @Throws(Exception::class)
    fun getCardInfo(cardCode: String): MutableMap<String, Any> {
        val map: MutableMap<String, Any> = HashMap()

        //获取出生年月
        val birthYear = cardCode.substring(6).substring(0, 4)
        // Offsets 6–9 hold the year and 10–11 the month. Input shorter than 17 characters throws
        // StringIndexOutOfBoundsException, and any non-digit in these fields throws
        // NumberFormatException.
        val birthMonth = cardCode.substring(10).substring(0, 2)
        //获取性别
        val gender = if (cardCode.substring(16).substring(0, 1)
                .toInt() % 2 == 0
        ) "女" else "男"
        val date = Date()
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        //获取当前年份
        val nowYear = sdf.format(date).substring(0, 4)
        //获取当前月份
        val nowMonth = sdf.format(date).substring(5, 7)
        // For example, birth month 3, current month 5 and a 34-year gap give 35, while birth month
        // 7 gives 34.
        val affirmAge =
            if (birthMonth.toInt() <= nowMonth.toInt()
            ) nowYear.toInt() - birthYear.toInt() + 1 else nowYear.toInt() - birthYear.toInt()
        map["sex"] = gender
        map["age"] = affirmAge
        return map
    }

    /**
     * 根据15位身份证获取年龄和性别
     *
     * @param card 15位身份证
     */
    @Throws(Exception::class)
    fun getCardInfo15W(card: String): MutableMap<String, Any> {
        val map: MutableMap<String, Any> = HashMap()

        //15位身份证获取出生年月
        val birthYear = "19" + card.substring(6, 8)
        // Year digits come from offsets 6–7, so "85" becomes "1985".
        val birthMonth = card.substring(8, 10)
        //15位身份证获取性别
        val gender = if (card.substring(14, 15)
                .toInt() % 2 == 0
        ) "女" else "男"
        val date = Date()
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        //获取当前年份
        val nowYear = sdf.format(date).substring(0, 4)
        //获取当前月份
        val nowMonth = sdf.format(date).substring(5, 7)
        val affirmAge =
            if (birthMonth.toInt() <= nowMonth.toInt()
            ) nowYear.toInt() - birthYear.toInt() + 1 else nowYear.toInt() - birthYear.toInt()
        map["sex"] = gender
        map["age"] = affirmAge
        return map
    }
}
