package com.gallaria.logistics.event

/**
 * message is the plan's total studied seconds.
 */
class UpdateEvent(var message: Int)
