/*
 * Describes tree nodes: Data holds a parent node with read-only fields, and Children describes
 * child entries whose fields, including isSearch, can be changed.
 */
package com.gallaria.logistics.entity

class TreeParent {

    var data: Data? = null
    val error: Error? = null

    class Children {
        var id: String? = ""
        var text: String? = ""
        var orgCode: String? = ""
        var code: String? = ""
        var type: String? = ""
        var vState: String? = ""
        var number: String? = ""
        var online: Boolean? = false
        var hasCamera: Boolean? = false
        var companyFlag: Int? = 0
        var isSearch: Boolean? = false
    }


    class Data {
        val id: String = ""
        val text: String = ""
        val orgCode: String = ""
        val parentCode: String = ""
        val code: String = ""
        val online: Boolean? = false
        /**
         * Copies online's value at construction and is not kept in step with it afterwards.
         */
        val hasCamera: Boolean? = online
        val companyFlag: Int? = 0
        val type: String = ""
    }
}
