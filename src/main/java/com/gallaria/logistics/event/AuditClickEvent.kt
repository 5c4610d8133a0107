package com.gallaria.logistics.event

class AuditClickEvent(var message: Int = 0)
