/*
 * Holds one vehicle record as a nullable payload next to a nullable error, and lets the payload
 * travel through Android Parcels. Data keeps thirty-one string fields plus a list of attachments.
 * writeToParcel and the Parcel constructor must visit them in the same order: all strings first,
 * then the attachment codes and the attachment paths as two parallel lists. The constructor joins
 * those two lists back together by index.
 */
package com.gallaria.logistics.entity

import android.os.Parcel
import android.os.Parcelable

class Vehicle {

    var error: Error? = null
    var data: Data? = null

    /**
     * Every string field starts as an empty string, but one read back from a parcel can be null,
     * because a null written with writeString comes back as null from readString.
     */
    class Data() : Parcelable {
        var id: String? = ""
        var vin: String? = ""
        var companyId: String? = ""
        var vehicleNumber: String? = ""
        var modelId: String? = ""
        var model: String? = ""
        var ownerName: String? = ""
        var motorNumber: String? = ""
        var registerDate: String? = ""
        var issueDate: String? = ""
        var purpose: String? = ""
        var capacity: String? = ""
        var curbWeight: String? = ""
        var outsideDimensions: String? = ""
        var bodyColor: String? = ""
        var energyType: String? = ""
        var plateColor: String? = ""
        var techLevel: String? = ""
        var operateTypeId: String? = ""
        var operateTypeName: String? = ""
        var vehicleType: String? = ""
        var axisCount: String? = ""
        var deviceId: String? = ""
        var expirationDate: String? = ""
        var tankExpirationDate: String? = ""
        var policyExpirationDate: String? = ""
        var licenseExpirationDate: String? = ""
        var isOpenService: String? = ""
        var fileIntegrity: String? = ""
        var updateTime: String? = ""
        var deleted: String? = ""

        /**
         * Written to the parcel after the strings, as a list of codes and a list of paths.
         */
        var attachments: List<Attachments>? = null

        /**
         * Reads values in exactly the order writeToParcel writes them. The parcel stores no field
         * names, so adding, removing or moving a field in one method but not the other shifts
         * every later value into the wrong property.
         */
        constructor(parcel: Parcel) : this() {
            id = parcel.readString()
            vin = parcel.readString()
            companyId = parcel.readString()
            vehicleNumber = parcel.readString()
            modelId = parcel.readString()
            model = parcel.readString()
            ownerName = parcel.readString()
            motorNumber = parcel.readString()
            registerDate = parcel.readString()
            issueDate = parcel.readString()
            purpose = parcel.readString()
            capacity = parcel.readString()
            curbWeight = parcel.readString()
            outsideDimensions = parcel.readString()
            bodyColor = parcel.readString()
            energyType = parcel.readString()
            plateColor = parcel.readString()
            techLevel = parcel.readString()
            operateTypeId = parcel.readString()
            operateTypeName = parcel.readString()
            vehicleType = parcel.readString()
            axisCount = parcel.readString()
            deviceId = parcel.readString()
            expirationDate = parcel.readString()
            tankExpirationDate = parcel.readString()
            policyExpirationDate = parcel.readString()
            licenseExpirationDate = parcel.readString()
            isOpenService = parcel.readString()
            fileIntegrity = parcel.readString()
            updateTime = parcel.readString()
            deleted = parcel.readString()
            // If attachments was null, both lists were written as null, so codes is null here and
            // attachments stays null instead of becoming an empty list.
            val codes = parcel.createStringArrayList()
            val paths = parcel.createStringArrayList()
            // Pairs the i-th code with the i-th path. For example, codes ["a","b"] and paths
            // ["x","y"] give two Attachments, (a,x) and (b,y), in their original order.
            attachments = codes?.mapIndexed { i, code -> Attachments().also { it.code = code; it.path = paths!![i] } }
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(vin)
            parcel.writeString(companyId)
            parcel.writeString(vehicleNumber)
            parcel.writeString(modelId)
            parcel.writeString(model)
            parcel.writeString(ownerName)
            parcel.writeString(motorNumber)
            parcel.writeString(registerDate)
            parcel.writeString(issueDate)
            parcel.writeString(purpose)
            parcel.writeString(capacity)
            parcel.writeString(curbWeight)
            parcel.writeString(outsideDimensions)
            parcel.writeString(bodyColor)
            parcel.writeString(energyType)
            parcel.writeString(plateColor)
            parcel.writeString(techLevel)
            parcel.writeString(operateTypeId)
            parcel.writeString(operateTypeName)
            parcel.writeString(vehicleType)
            parcel.writeString(axisCount)
            parcel.writeString(deviceId)
            parcel.writeString(expirationDate)
            parcel.writeString(tankExpirationDate)
            parcel.writeString(policyExpirationDate)
            parcel.writeString(licenseExpirationDate)
            parcel.writeString(isOpenService)
            parcel.writeString(fileIntegrity)
            parcel.writeString(updateTime)
            parcel.writeString(deleted)
            // Splits attachments into two string lists of equal length, codes first. The
            // constructor reads them back in that order and rejoins them by index.
            parcel.writeStringList(attachments?.map { it.code })
            parcel.writeStringList(attachments?.map { it.path })
        }

        /**
         * Returns 0 because no file descriptors are written into the parcel.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * It is named CREATOR so the Android framework, which looks for a static field with that
         * name, can rebuild Data objects from a parcel.
         */
        companion object CREATOR : Parcelable.Creator<Data> {
            override fun createFromParcel(parcel: Parcel): Data {
                return Data(parcel)
            }

            /**
             * Returns an array of nulls of the requested size, which the framework fills when it
             * unparcels arrays of Data.
             */
            override fun newArray(size: Int): Array<Data?> {
                return arrayOfNulls(size)
            }
        }

    }

}
