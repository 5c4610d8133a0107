package com.gallaria.logistics.util

object CompareFace {

    // A face matches when /user/faceVerify's similarityScore (0-100) is at least this.
    private const val MATCH_SCORE = 80.0

    fun CompareResult(score: Double?): Boolean = score != null && score >= MATCH_SCORE
}
