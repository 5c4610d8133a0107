package com.gallaria.logistics.event

class NotifyEvent(var message: Int)
