package com.gallaria.logistics.event

class VehicleEvent(var message: Int)
