package com.gallaria.logistics.event;

/**
 * A vehicle picked for the home map. Java, so Kotlin posters may pass String? and subscribers
 * read a String (platform type).
 */
public class VehicleInfoEvent {
    public final String id;
    public final String number;

    public VehicleInfoEvent(String id, String number) {
        this.id = id;
        this.number = number;
    }
}
