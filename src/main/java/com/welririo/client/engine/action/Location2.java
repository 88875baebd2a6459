/*
 * Builds the location report message, storing every field, the identifier included, in the message
 * node. Unlike the deployment status messages, it keeps no identifier field and does not implement
 * DeploymentStatus. newInstance copies it through the private copy constructor.
 */
package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.common.Constants.LocationProvider;
import com.welririo.common.Constants.MessageType;

public class Location2 extends CloneableMessage {

    public Location2() {
        super(MessageType.LOCATION);
    }

    private Location2(Location2 other) {
        super(other);
    }

    public void setIdentifier(String identifier) {
        node.setSubNodeValue("Identifier", identifier);
    }

    public void setLatitude(Double latitude) {
        node.setSubNodeValue("Latitude", latitude);
    }

    public void setLongitude(Double longitude) {
        node.setSubNodeValue("Longitude", longitude);
    }

    public void setFixTime(Long fixTime) {
        node.setSubNodeValue("FixTime", fixTime);
    }

    public void setNmeaTimestamp(Long nmeaTimestamp) {
        node.setSubNodeValue("NMEATimestamp", nmeaTimestamp);
    }

    /**
     * HDOP and VDOP are taken as strings and written without parsing, while the satellite count
     * below is a boxed Integer.
     */
    public void setHdop(String hdop) {
        node.setSubNodeValue("HDOP", hdop);
    }

    public void setVdop(String vdop) {
        node.setSubNodeValue("VDOP", vdop);
    }

    public void setSatelliteCount(Integer satelliteCount) {
        node.setSubNodeValue("SatelliteCount", satelliteCount);
    }

    /**
     * The provider is stored by its getCode value, not by getValue as the other enums in these
     * messages are.
     */
    public void setProvider(LocationProvider provider) {
        node.setSubNodeValue("Provider", provider.getCode());
    }

    @Override
    protected CloneableMessage newInstance() {
        return new Location2(this);
    }
}
