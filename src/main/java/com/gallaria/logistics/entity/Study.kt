/*
 * Holds a paged list of study records, where each Result can be passed between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor work as a pair: writeToParcel writes
 * the fields in a fixed order, and the constructor reads them back in that same order. CREATOR
 * calls the constructor when a Result is rebuilt from a parcel.
 */
package com.gallaria.logistics.entity

import android.os.Parcel
import android.os.Parcelable

class Study {


    var data: Data? = null
    var error: Error? = null


    class Data {
        var pageNo: Int = 0
        var pageSize: Int = 0
        var result: MutableList<Result>? = null
    }

    /**
     * The empty primary constructor lets a Result be built with its defaults and filled field by
     * field; the Parcel constructor delegates to it before overwriting each field.
     */
    class Result() : Parcelable {
        var id: String? = ""
        var name: String? = ""
        var startTime: String? = ""
        var endTime: String? = ""
        var userState: Int = 0
        var type: String? = ""
        var planDuration: Int? = 0
        var studyDuration: Int? = 0
        var takeCount: Int? = 0
        var isExam: Boolean? = false
        var paperId: String = ""
        var passPoints: Int = 0
        var points: Int = 0
        var quizTime: Int = 0
        var totalPoints: Int = 0
        var studyMode: String? = ""
        var payMode: String? = ""
        var isRemedy: Int? = 0
        var companyId: String? = ""
        var issign: Int? = 0

        /**
         * Reads fields in exactly the order writeToParcel writes them. Adding, removing or
         * reordering a field on one side only shifts every later read and corrupts the rebuilt
         * object.
         */
        constructor(parcel: Parcel) : this() {
            id = parcel.readString()
            name = parcel.readString()
            startTime = parcel.readString()
            endTime = parcel.readString()
            userState = parcel.readInt()
            type = parcel.readString()
            // Nullable boxed fields go through readValue, which gives back null when null was
            // written; the safe cast as? also yields null if the stored value has another type.
            planDuration = parcel.readValue(Int::class.java.classLoader) as? Int
            studyDuration = parcel.readValue(Int::class.java.classLoader) as? Int
            takeCount = parcel.readValue(Int::class.java.classLoader) as? Int
            isExam = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
            paperId = parcel.readString()
            passPoints = parcel.readInt()
            points = parcel.readInt()
            quizTime = parcel.readInt()
            totalPoints = parcel.readInt()
            studyMode = parcel.readString()
            payMode = parcel.readString()
            isRemedy = parcel.readValue(Int::class.java.classLoader) as? Int
            companyId = parcel.readString()
            issign = parcel.readValue(Int::class.java.classLoader) as? Int
        }

        /**
         * Non-null Ints use writeInt and nullable ones use writeValue, which records the value's
         * type so that null survives the round trip.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            parcel.writeString(name)
            parcel.writeString(startTime)
            parcel.writeString(endTime)
            parcel.writeInt(userState)
            parcel.writeString(type)
            parcel.writeValue(planDuration)
            parcel.writeValue(studyDuration)
            parcel.writeValue(takeCount)
            parcel.writeValue(isExam)
            parcel.writeString(paperId)
            parcel.writeInt(passPoints)
            parcel.writeInt(points)
            parcel.writeInt(quizTime)
            parcel.writeInt(totalPoints)
            parcel.writeString(studyMode)
            parcel.writeString(payMode)
            parcel.writeValue(isRemedy)
            parcel.writeString(companyId)
            parcel.writeValue(issign)
        }

        /**
         * Returns 0 because no file descriptors are written into the parcel.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Android looks up a Parcelable's creator under the name CREATOR. newArray returns an
         * array of the given size filled with nulls.
         */
        companion object CREATOR : Parcelable.Creator<Result> {
            override fun createFromParcel(parcel: Parcel): Result {
                return Result(parcel)
            }

            override fun newArray(size: Int): Array<Result?> {
                return arrayOfNulls(size)
            }
        }
    }


}
