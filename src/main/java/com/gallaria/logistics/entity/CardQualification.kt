/*
 * Holds a qualification-certificate result as a Data record and an error; unlike the identity and
 * licence cards, only Data is Parcelable and neither class is Serializable.
 */
package com.gallaria.logistics.entity

import android.os.Parcel
import android.os.Parcelable

class CardQualification {
    var data: Data? = null
    var error: Error = Error()

    class Data() : Parcelable {

        var certificateNumber: String? = ""
        var certificateType: String? = ""
        var issuingAuthority: String? = ""
        var initialCertificate: Long? = null
        var startExpiryDate: Long? = null
        var endExpiryDate: Long? = null

        var attachments: ArrayList<Attachments>? = null

        // Reads three strings and then three nullable Longs, which must stay in step with
        // writeToParcel or values land in the wrong fields; attachments is not parceled.
        constructor(parcel: Parcel) : this() {
            certificateNumber = parcel.readString()
            certificateType = parcel.readString()
            issuingAuthority = parcel.readString()
            // A null date is written as a null value, and the safe cast to Long maps it back to
            // null.
            initialCertificate = parcel.readValue(Long::class.java.classLoader) as? Long
            startExpiryDate = parcel.readValue(Long::class.java.classLoader) as? Long
            endExpiryDate = parcel.readValue(Long::class.java.classLoader) as? Long
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(certificateNumber)
            parcel.writeString(certificateType)
            parcel.writeString(issuingAuthority)
            parcel.writeValue(initialCertificate)
            parcel.writeValue(startExpiryDate)
            parcel.writeValue(endExpiryDate)
        }

        override fun describeContents(): Int {
            return 0
        }

        // Android needs this CREATOR field to rebuild Data; newArray returns null slots of the
        // requested size.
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
