package com.gallaria.logistics.event;

/**
 * A vehicle picked for the camera screen. Java, so Kotlin posters may pass String? and subscribers
 * read a String (platform type).
 */
public class VehicleVideoEvent {
    public final String id;
    public final String number;

    public VehicleVideoEvent(String id, String number) {
        this.id = id;
        this.number = number;
    }
}
