/*
 * Response wrapper listing company names and ids; data stays null until it is set.
 */
package com.gallaria.logistics.entity

class Company {
    var data:List<Data>?=null
    var error: Error = Error()

    class Data{
        var companyName:String?=null
        var companyId:String?=null
    }
}
