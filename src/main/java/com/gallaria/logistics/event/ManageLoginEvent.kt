package com.gallaria.logistics.event

class ManageLoginEvent(var message: Int)
