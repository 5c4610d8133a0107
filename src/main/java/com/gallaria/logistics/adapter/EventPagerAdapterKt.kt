@file:JvmName("EventPagerAdapterKt")

package com.gallaria.logistics.adapter

/**
 * Order matches tab positions 0 to 4 in EventPagerAdapter.
 */
internal val TAB_TITLES = arrayOf(
        "未申诉",
        "已申诉",
        "不能申诉",
        "不通过",
        "已处理"
)
