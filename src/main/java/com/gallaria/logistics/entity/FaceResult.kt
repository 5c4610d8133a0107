package com.gallaria.logistics.entity

/**
 * /user/faceVerify reply; CompareFace decides a match from similarityScore.
 */
class FaceResult {
    var data: Data? = null
    /**
     * Starts as a code-0 Error, so an absent error key reads as code 0.
     */
    var error: Error = Error()

    class Data {
        // 0-100.
        var similarityScore: Double? = null
    }
}
