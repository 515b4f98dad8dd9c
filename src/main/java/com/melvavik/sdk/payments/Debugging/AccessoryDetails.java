/*
 * Serializable plain holder for a device's make, model, software, serial, OS and battery readings.
 */
package com.melvavik.sdk.payments.Debugging;

import java.io.Serializable;

public class AccessoryDetails implements Serializable {

    public String make;

    public String model;

    public String software;

    public String serial;

    public String os;

    public String batteryState;

    public int batteryLevel;
}
