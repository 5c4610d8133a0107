/*
 * Wraps a paged list of results with an error value; the page counters are text, and every Result
 * field defaults to an empty string, never null.
 */
package com.gallaria.logistics.entity

class Notify {

    var error: Error = Error()
    var data: Data? = null

    class Data {
        var pageNo: String = ""
        var pageSize: String = ""
        var totalCount: String = ""
        var totalPage: String = ""
        var result: List<Result>? = null
    }

    class Result {
        var id: String = ""
        var sourceId: String = ""
        var operateType: String = ""
        var endDate: String = ""
        var beginDate: String = ""
        var createTime: String = ""
        var driverName: String = ""
        var expires: String = ""
    }
}
