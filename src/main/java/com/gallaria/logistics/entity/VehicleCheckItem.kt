/*
 * Holds one check result as an error plus a Data object, both created up front. Data pairs the
 * overall verdict with a growable list of CheckItem entries, and each entry has its own qualified
 * flag and image list.
 */
package com.gallaria.logistics.entity

import java.util.ArrayList

class VehicleCheckItem {

    val error = Error()
    val data = Data()

    class Data {
        val checkItems = ArrayList<CheckItem>()
        var qualified: Boolean? = false
        var checkType: String? = ""
        var qualifiedName: String? = ""
        var checkTime: String? = ""
    }

    class CheckItem {
        var checkItem: String? = ""
        var checkItemName: String? = ""
        var qualified: Boolean? = false
        var checkType: String? = ""
        var checkTypeName: String? = ""
        val images = ArrayList<String>()
    }
}
