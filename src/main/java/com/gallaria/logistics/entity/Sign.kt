package com.gallaria.logistics.entity

/**
 * /user/faceVerify reply as the web player reads it; status equals Constant.VERIFY_SUCCESS on a
 * pass. data is left out because FaceResult reads the same reply's data as an object.
 */
class Sign {
    /**
     * Nullable: a reply without status leaves null, which never equals VERIFY_SUCCESS.
     */
    var status: Int? = null
}
