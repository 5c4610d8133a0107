/*
 * Reports the items of one check type, each with a pass flag that defaults to true, an item number
 * and a list of images.
 */
package com.gallaria.logistics.entity

class CheckItemReport {
    var checkType: String? = ""
    var checkItems: ArrayList<Data> = ArrayList()

    class Data {
        var qualified: Boolean? = true
        var checkItem: Int? = 0
        var images: ArrayList<String> = ArrayList()
    }
}
