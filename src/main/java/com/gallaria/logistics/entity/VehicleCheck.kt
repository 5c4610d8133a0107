/*
 * Holds a list of check records and an error. Both are created up front and declared val, so
 * neither can be replaced, though the list can grow. Boolean fields start false and strings start
 * empty.
 */
package com.gallaria.logistics.entity

import java.util.ArrayList

/**
Desc      :车辆检查记录
 */
class VehicleCheck {

    val error = Error()
    val data = ArrayList<CheckInfo>()

    class CheckInfo {
        var checkTime: String? = ""
        var qualified: Boolean? = false
        var checkType: String? = ""
        var checkLogId: String? = ""
        var checked: Boolean? = false
        var checkTypeName: String? = ""
        var checkUserName: String? = ""
        var qualifiedName: String? = ""
        var ruleContent: String? = ""
    }

}
