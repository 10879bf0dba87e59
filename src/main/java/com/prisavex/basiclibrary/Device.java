/*
 * Declares one method that returns the device's identifier string.
 */
package com.prisavex.basiclibrary;

public interface Device {
    public String getDeviceID();
}
