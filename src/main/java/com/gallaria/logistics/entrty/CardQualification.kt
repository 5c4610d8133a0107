/*
 * Holds a qualification certificate result as data plus error; Data is Parcelable only, while the
 * identity and licence types are also Serializable. The parcel interleaves strings and Long values
 * in declaration order. The constructor must mirror writeToParcel exactly, since a Parcel has no
 * field names and a swapped pair would read one field's bytes as another's.
 */
package com.gallaria.logistics.entrty

import android.os.Parcel
import android.os.Parcelable

class CardQualification{
    var data: Data? = null

    var error: Error? = null

    class Data() : Parcelable {

        /**
         * 从业资格证号码
         */
        var certificateNumber: String? = ""

        /**
         * 从业资格证类型
         */
        var certificateType: String? = ""

        /**
         * 初次领证
         */
        var initialCertificate: Long? = null

        /**
         * 发证机关
         */
        var issuingAuthority: String? = ""

        /**
         * 从业资格证有效期始
         */
        var startExpiryDate: Long? = null

        /**
         * 从业资格证有效期止
         */
        var endExpiryDate: Long? = null

        /**
         * 附件列表
         */
        var attachments: ArrayList<Attachments>? = null

        constructor(parcel: Parcel) : this() {
            certificateNumber = parcel.readString()
            certificateType = parcel.readString()
            // readValue pairs with writeValue, so a null date round-trips as null rather than
            // becoming zero.
            initialCertificate = parcel.readValue(Long::class.java.classLoader) as? Long
            issuingAuthority = parcel.readString()
            startExpiryDate = parcel.readValue(Long::class.java.classLoader) as? Long
            endExpiryDate = parcel.readValue(Long::class.java.classLoader) as? Long
        }

        /**
         * attachments is left out, so parcel copies come back with it null.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(certificateNumber)
            parcel.writeString(certificateType)
            parcel.writeValue(initialCertificate)
            parcel.writeString(issuingAuthority)
            parcel.writeValue(startExpiryDate)
            parcel.writeValue(endExpiryDate)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Exposed as the static CREATOR field that Parcelable requires.
         */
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
