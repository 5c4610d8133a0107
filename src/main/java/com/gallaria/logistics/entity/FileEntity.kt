/*
 * Holds six optional text fields and passes them between Android components as a Parcelable,
 * writing and reading them in one fixed order.
 */
package com.gallaria.logistics.entity

import android.os.Parcel
import android.os.Parcelable

class FileEntity() : Parcelable {
    var deliveryTaskId: String? = null
    var cost: String? = null
    var type: String? = null
    var stage: String? = null
    var oil: String? = null
    var path: String? = null

    /**
     * Restores the fields in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value into the wrong field.
     */
    constructor(parcel: Parcel) : this() {
        deliveryTaskId = parcel.readString()
        cost = parcel.readString()
        type = parcel.readString()
        stage = parcel.readString()
        oil = parcel.readString()
        path = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(deliveryTaskId)
        parcel.writeString(cost)
        parcel.writeString(type)
        parcel.writeString(stage)
        parcel.writeString(oil)
        parcel.writeString(path)
    }

    /**
     * Zero means no file descriptors are among the contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FileEntity> {
        override fun createFromParcel(parcel: Parcel): FileEntity {
            return FileEntity(parcel)
        }

        /**
         * Every slot starts null, to be filled by the caller.
         */
        override fun newArray(size: Int): Array<FileEntity?> {
            return arrayOfNulls(size)
        }
    }


}
