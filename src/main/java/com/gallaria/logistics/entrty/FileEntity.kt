/*
 * Holds a file's task id, cost, type, stage, oil and path as nullable strings and implements
 * Parcelable so an instance can be passed between Android components.
 */
package com.gallaria.logistics.entrty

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
     * Reads must follow writeToParcel's order exactly, because each readString takes the next
     * value; swapping two lines would put values into the wrong fields.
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

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds a Parcelable's creator through a static field named CREATOR, so this companion
     * must keep that name.
     */
    companion object CREATOR : Parcelable.Creator<FileEntity> {
        override fun createFromParcel(parcel: Parcel): FileEntity {
            return FileEntity(parcel)
        }

        override fun newArray(size: Int): Array<FileEntity?> {
            return arrayOfNulls(size)
        }
    }
}
