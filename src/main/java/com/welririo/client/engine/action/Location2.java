package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.common.LocationProvider;
import com.welririo.common.MessageType;

/**
 * Location report. There is no duplicate hook; newInstance builds the copy directly.
 */
public class Location2 extends CloneableMessage {

    public Location2() {
        super(MessageType.LOCATION);
    }

    private Location2(Location2 other) {
        super(other);
    }

    public void setIdentifier(String identifier) {
        node.setSubNodeValue2("Identifier", identifier);
    }

    public void setLatitude(Double latitude) {
        node.setSubNodeValue3("Latitude", latitude);
    }

    public void setLongitude(Double longitude) {
        node.setSubNodeValue3("Longitude", longitude);
    }

    public void setFixTime(Long fixTime) {
        node.setSubNodeValue3("FixTime", fixTime);
    }

    public void setNmeaTimestamp(Long nmeaTimestamp) {
        node.setSubNodeValue3("NMEATimestamp", nmeaTimestamp);
    }

    /**
     * HDOP and VDOP are taken as strings and written as given.
     */
    public void setHdop(String hdop) {
        node.setSubNodeValue2("HDOP", hdop);
    }

    public void setVdop(String vdop) {
        node.setSubNodeValue2("VDOP", vdop);
    }

    public void setSatelliteCount(Integer satelliteCount) {
        node.setSubNodeValue3("SatelliteCount", satelliteCount);
    }

    /**
     * provider must be non-null. It is written through getCode rather than getValue, unlike the
     * enum setters in the other messages.
     */
    public void setProvider(LocationProvider provider) {
        node.setSubNodeValue3("Provider", provider.getCode());
    }

    @Override
    protected CloneableMessage newInstance() {
        return new Location2(this);
    }
}
