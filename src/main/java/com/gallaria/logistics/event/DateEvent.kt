package com.gallaria.logistics.event

class DateEvent(var startTime: String, var endTime: String)
