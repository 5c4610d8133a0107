package com.gallaria.logistics.util

import com.google.gson.Gson

object JsonUtils {

    fun <T> readValue(json: String?, cls: Class<T>): T = Gson().fromJson(json, cls)
}
