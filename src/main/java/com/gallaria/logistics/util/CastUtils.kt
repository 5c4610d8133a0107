package com.gallaria.logistics.util

object CastUtils {

    @Suppress("UNCHECKED_CAST")
    fun <T> cast(obj: Any?): T? = obj as T?
}
