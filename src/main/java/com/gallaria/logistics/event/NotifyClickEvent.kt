package com.gallaria.logistics.event

class NotifyClickEvent(var message: Int = 0)
