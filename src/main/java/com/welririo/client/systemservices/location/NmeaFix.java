package com.welririo.client.systemservices.location;

/**
 * Satellite data of one NMEA $GPGSA sentence (see Utils.parseGpgsaSentence).
 */
public class NmeaFix {

    private final long timestamp;
    private final String pdop;
    private final String vdop;
    private final int satelliteCount;

    public NmeaFix(long aTimestamp, String aPdop, String aVdop, int aSatelliteCount) {
        timestamp = aTimestamp;
        pdop = aPdop;
        vdop = aVdop;
        satelliteCount = aSatelliteCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPdop() {
        return pdop;
    }

    public String getVdop() {
        return vdop;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }
}
