/*
 * Holds an identity card lookup result as data plus error, where Data carries the card's personal
 * fields and can be passed as a Parcelable or through Java serialization. Data's parcel
 * constructor and writeToParcel form one contract: they must read and write the same fields in the
 * same order.
 */
package com.gallaria.logistics.entrty

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

class CardIdentity : Serializable{
    var data: Data? = null

    var error: Error? = null

    class Data() : Parcelable, Serializable {
        /**
         * 姓名
         */
        var name: String? = ""

        /**
         * 性别
         */
        var sex: String? = ""

        /**
         * 民族
         */
        var race: String? = ""

        /**
         * 出生日期
         */
        var birthDate: String? = ""

        /**
         * 住址
         */
        var homeAddress: String? = ""

        /**
         * 证件号码
         */
        var identitifier: String? = ""

        /**
         * 附件列表
         */
        var attachments: ArrayList<Attachments>? = null

        /**
         * Reads the six strings back in writeToParcel's order; attachments are not in the parcel
         * and stay null.
         */
        constructor(parcel: Parcel) : this() {
            name = parcel.readString()
            sex = parcel.readString()
            race = parcel.readString()
            birthDate = parcel.readString()
            homeAddress = parcel.readString()
            identitifier = parcel.readString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeString(sex)
            parcel.writeString(race)
            parcel.writeString(birthDate)
            parcel.writeString(homeAddress)
            parcel.writeString(identitifier)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR so that Parcelable lookup finds it as the static CREATOR field on Data.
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
