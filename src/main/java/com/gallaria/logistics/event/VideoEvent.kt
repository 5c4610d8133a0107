package com.gallaria.logistics.event

class VideoEvent(var message: Int)
