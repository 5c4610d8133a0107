package com.gallaria.logistics.event

/**
 * 1 ID card, 2 driving licence, 3 qualification, 4 user info changed.
 */
class UserEvent(var message: Int)
