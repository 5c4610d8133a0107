/*
 * Lists the vehicles under a tree node, wrapped in a Data holder.
 */
package com.gallaria.logistics.entity

class TreeChildVehicle {

    var data: Data? = null
    val error: Error? = null

    class Data {
        var vehicle: ArrayList<Vehicle>? = null
    }

    class Vehicle {
        val id: String = ""
        val companyId: String = ""
        val vehicleNumber: String = ""
        val number: String = ""
        val vehicleType: String = ""
        val vin: String = ""
        val hasCamera: Boolean? = false
        /**
         * Copied from hasCamera when the object is constructed; later changes to hasCamera do not
         * update it.
         */
        var isSearch: Boolean? = hasCamera
        var state: String? = ""
    }
}
