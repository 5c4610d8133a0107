/*
 * Holds a list of per-item check reports and an error. In each report qualified starts true,
 * checkType and checkItem are Ints starting at 0, and image starts as an empty non-null list.
 */
package com.gallaria.logistics.entity

import java.util.ArrayList

class VehicleCheckReport {
    val error = Error()
    val data = ArrayList<Data>()

    class Data {
        var qualified: Boolean? = true
        var checkType: Int? = 0
        var checkLogId: String? = ""
        var checkTypeName: String? = ""
        var checkItemName: String? = ""
        var checkItem: Int? = 0
        var exampleImage: String? = ""
        var checkUserName: String? = ""

        var image: ArrayList<String> = ArrayList()

    }

}
