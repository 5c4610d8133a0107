/*
 * Wraps a vehicle response and makes its data Parcelable so it can be passed between Android
 * components. The Parcel constructor and writeToParcel must stay in lockstep: both handle the same
 * 31 string fields in the same order, then the attachments as two parallel string lists, codes
 * first and paths second. Adding, removing or reordering a field in one without the other shifts
 * every later value onto the wrong property.
 */
package com.gallaria.logistics.entrty

import android.os.Parcel
import android.os.Parcelable

class Vehicle {

    var error:Error?=null

    var data:Data?=null

    /**
     * The empty primary constructor leaves every string as an empty string and attachments as
     * null. The Parcel constructor then overwrites all of them, so a field that was written as
     * null comes back null, not empty.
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
         * Only each attachment's code and path are written to and restored from a Parcel. Nothing
         * else an Attachments holds survives the round trip.
         */
        var  attachments:List<Attachments>?=null

        /**
         * Android uses this to rebuild Data from a Parcel and to size arrays of it. newArray
         * returns null slots for the caller to fill.
         */
        companion object CREATOR : Parcelable.Creator<Data> {
            override fun createFromParcel(parcel: Parcel): Data {
                return Data(parcel)
            }

            override fun newArray(size: Int): Array<Data?> {
                return arrayOfNulls(size)
            }
        }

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
            // Codes and paths are read as two lists and paired by index: written lists [c1, c2]
            // and [p1, p2] rebuild two Attachments, c1/p1 and c2/p2. A null attachments list was
            // written as a null list, so codes is null and attachments stays null. An empty list
            // round-trips as empty.
            val codes = parcel.createStringArrayList()
            val paths = parcel.createStringArrayList()
            attachments = codes?.mapIndexed { i, code -> Attachments().also { it.code = code; it.path = paths!![i] } }
        }

        /**
         * Writes 31 strings, from id to deleted, then the attachments' codes and paths as two
         * lists, mirroring the read order in the Parcel constructor.
         */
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
            // Mapping null attachments gives null, which writeStringList records as a null list,
            // keeping it distinct from an empty one on read.
            parcel.writeStringList(attachments?.map { it.code })
            parcel.writeStringList(attachments?.map { it.path })
        }

        /**
         * Zero, since no file descriptors are written into the parcel.
         */
        override fun describeContents(): Int {
            return 0
        }
    }

}
