package com.prisavex.basiclibrary;

/**
 * An Address location expressed as latitude and longitude and address
 *
 */
public class Location {

    double lat, lng;
    /**
     * Defaults to "?" so toXML always writes an address value, even before setAddress is called.
     */
    String address = "?";

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Return an XML structure from a Location object
     * @return
     */
    public XML toXML() {
        XML xml = new XML("location");
        xml.setValue("lat", lat);
        xml.setValue("lng", lng);
        xml.setValue("address", address);
        return xml;
    }

}
