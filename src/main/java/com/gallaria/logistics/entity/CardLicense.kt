/*
 * Holds a driving-licence result as a Data record plus an error that starts as a fresh Error; Data
 * can be passed on as a Parcelable or through Java serialization.
 */
package com.gallaria.logistics.entity

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

class CardLicense : Serializable {

    var data: Data? = null
    var error: Error = Error()

    class Data() : Parcelable, Serializable {
        var id: String? = ""
        var driverId: String? = ""
        var driverNumber: String? = ""
        var model: String? = ""//准驾车型
        var fileEncoding: String? = ""//档案编号
        var initialCertificate: Long? = null//初次领证日期
        var startExpiryDate: Long? = null//有效开始日期
        var endExpiryDate: Long? = null//有效结束日期

        var attachments: ArrayList<Attachments>? = null

        // Reads five strings and then three nullable Longs, matching writeToParcel step for step;
        // attachments is not in the parcel and comes back null.
        constructor(parcel: Parcel) : this() {
            id = parcel.readString()
            driverId = parcel.readString()
            driverNumber = parcel.readString()
            model = parcel.readString()
            fileEncoding = parcel.readString()
            // readValue returns whatever writeValue stored, null included, and the safe cast turns
            // anything that is not a Long into null instead of throwing.
            initialCertificate = parcel.readValue(Long::class.java.classLoader) as? Long
            startExpiryDate = parcel.readValue(Long::class.java.classLoader) as? Long
            endExpiryDate = parcel.readValue(Long::class.java.classLoader) as? Long
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(driverId)
            parcel.writeString(driverNumber)
            parcel.writeString(model)
            parcel.writeString(fileEncoding)
            // writeValue is used instead of writeLong so that a null date survives the round trip.
            parcel.writeValue(initialCertificate)
            parcel.writeValue(startExpiryDate)
            parcel.writeValue(endExpiryDate)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Data> {
            override fun createFromParcel(parcel: Parcel): Data {
                return Data(parcel)
            }

            override fun newArray(size: Int): Array<Data?> {
                return arrayOfNulls(size)
            }
        }
    }
}
