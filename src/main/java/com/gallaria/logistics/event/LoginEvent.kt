package com.gallaria.logistics.event

/**
 * 1002: the driver logged out.
 */
class LoginEvent(var message: Int)
