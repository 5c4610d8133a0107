package com.gallaria.logistics.util

object StringUtils {

    /**
     * True for null, "" and whitespace only.
     */
    fun empty(str: String?): Boolean = str == null || str.isBlank()

    fun emptyStr(str: String?): String = str ?: ""

    /**
     * Text for display; "--" when there is none.
     */
    fun showString(str: String?): String = if (empty(str)) "--" else str!!

    /**
     * A count for display; "0" when there is none.
     */
    fun showNumber(str: String?): String = if (empty(str)) "0" else str!!

    /**
     * A value that callers often pass through toString(), so "null" also shows as "--".
     */
    fun showNumberStr(str: String?): String = if (empty(str) || str == "null") "--" else str!!

    /**
     * Joins the parts in order; a null part adds nothing.
     */
    fun jointStr(vararg strs: String?): String = strs.joinToString("") { it ?: "" }
}
