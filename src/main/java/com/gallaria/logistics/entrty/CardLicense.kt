/*
 * Holds a driving licence result as data plus error; Data keeps the licence fields, three of them
 * as nullable Long values, and can travel as a Parcelable or through Java serialization. The
 * parcel layout is five strings followed by the three Long values, which differs from the
 * declaration order. Any added field must therefore go into writeToParcel and the parcel
 * constructor at the same place.
 */
package com.gallaria.logistics.entrty

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class CardLicense : Serializable{
    var data: Data? = null

    var error: Error? = null

    class Data() : Parcelable, Serializable {

        /**
         * 驾驶证id
         */
        var id: String? = ""

        /**
         * 驾驶证信息id
         */
        var driverId: String? = ""

        /**
         * 驾驶证号码
         */
        var driverNumber: String? = ""

        /**
         * 准驾车型
         */
        var model: String? = ""

        /**
         * 初次领证
         */
        var initialCertificate: Long? = null

        /**
         * 有效期起
         */
        var startExpiryDate: Long? = null

        /**
         * 有效期止
         */
        var endExpiryDate: Long? = null

        /**
         * 文件类型 PNG,JPG
         */
        var fileEncoding: String? = ""


        /**
         * 附件列表
         */
        var attachments: ArrayList<Attachments>? = null

        constructor(parcel: Parcel) : this() {
            id = parcel.readString()
            driverId = parcel.readString()
            driverNumber = parcel.readString()
            model = parcel.readString()
            fileEncoding = parcel.readString()
            // readValue returns the boxed value, or null, as writeValue stored it, and as? Long
            // keeps a missing date as null instead of failing.
            initialCertificate = parcel.readValue(Long::class.java.classLoader) as? Long
            startExpiryDate = parcel.readValue(Long::class.java.classLoader) as? Long
            endExpiryDate = parcel.readValue(Long::class.java.classLoader) as? Long
        }

        /**
         * attachments is not written, so a copy made through the parcel has it null.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(driverId)
            parcel.writeString(driverNumber)
            parcel.writeString(model)
            parcel.writeString(fileEncoding)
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
