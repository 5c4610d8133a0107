package com.gallaria.logistics.event

class FileEvent(var message: Int)
