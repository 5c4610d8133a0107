package com.gallaria.logistics.entity

/**
 * /jstree/new/child reply when the node has sub-organisations (data.hierarchy); vehicles are read
 * with TreeChildVehicle.
 */
class TreeChild {

    var data: Data? = null
    /**
     * Unlike most replies, there is no Error() default here: an absent error key leaves null.
     */
    val error: Error? = null

    class Data {
        var hierarchy: List<Children>? = null
    }

    class Children {
        /**
         * An absent key keeps "", but an explicit JSON null still gives null.
         */
        var id: String? = ""
        var name: String? = ""
        var code: String? = ""
        var orgCode: String? = ""
        // "vehicle" marks a leaf.
        var type: String? = ""
        var number: String? = ""
        var companyFlag: Int? = 0
    }
}
