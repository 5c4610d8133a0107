/*
 * Open base class giving subclasses an error field that starts non-null.
 */
package com.gallaria.logistics.entity.base

import com.gallaria.logistics.entity.Error

open class BaseBean {
    var error = Error()
}
