package com.gallaria.logistics.event

/**
 * message is the exam score.
 */
class ExamEvent(var message: Int)
