/*
 * Carries a user's name and nick as an immutable data class that can be rebuilt from a Parcel
 * through its CREATOR companion.
 */
package com.gallaria.logistics.entrty

import android.os.Parcel
import android.os.Parcelable

data class UserInfo(val name: String, val nick: String) : Parcelable {

    companion object CREATOR : Parcelable.Creator<UserInfo> {
        override fun createFromParcel(parcel: Parcel): UserInfo {
            return UserInfo(parcel)
        }

        override fun newArray(size: Int): Array<UserInfo?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Reads name first and nick second, so anything writing this parcel must put the two strings
     * in that same order.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        TODO("not implemented")
    }

    override fun describeContents(): Int {
        return 0
    }
}
