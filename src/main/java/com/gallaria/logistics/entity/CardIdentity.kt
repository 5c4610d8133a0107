/*
 * Holds an identity-card result as an error plus a Data record, and lets Data travel between
 * Android components either through a Parcel or through Java serialization.
 */
package com.gallaria.logistics.entity

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

class CardIdentity : Serializable {
    var error: Error? = null
    var data: Data? = null

    class Data() : Parcelable, Serializable {

        var name: String? = ""
        var sex: String? = ""
        var race: String? = ""
        var birthDate: String? = ""
        var homeAddress: String? = ""
        var identitifier: String? = ""

        var attachments: ArrayList<Attachments>? = null

        /**
         * Reads the six strings back in exactly the order writeToParcel wrote them, since changing
         * only one side would shift every value into the wrong field; attachments is not in the
         * parcel and stays null.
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
         * Android looks up a static field named CREATOR to rebuild Data from a parcel; newArray
         * returns an array of the requested size filled with nulls.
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
