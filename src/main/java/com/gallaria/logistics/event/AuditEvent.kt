package com.gallaria.logistics.event

class AuditEvent(var message: Int)
