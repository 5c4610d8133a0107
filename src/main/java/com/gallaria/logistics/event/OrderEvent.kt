package com.gallaria.logistics.event

/**
 * 100: the order is finished; 0: reload it.
 */
class OrderEvent(var message: Int)
