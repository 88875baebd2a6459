// Stand-in for Samsung Knox SDK's android.app.enterprise.LocationPolicy (GPS state and location providers), state kept in memory.
package android.app.enterprise;

import android.content.Context;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationPolicy {
    private final EnterpriseDeviceManager edm;
    private final Context context;
    private final Map<String, Boolean> providerStates = new HashMap<>();
    private boolean gpsStateChangeAllowed = true;
    private boolean gpsOn = true;

    LocationPolicy(EnterpriseDeviceManager edm, Context context) {
        this.edm = edm;
        this.context = context;
    }

    public boolean setGPSStateChangeAllowed(boolean allow) {
        edm.enforceLicense();
        gpsStateChangeAllowed = allow;
        return true;
    }

    public boolean startGPS(boolean start) {
        edm.enforceLicense();
        // GPS can be switched only while GPS state changes are allowed.
        if (!gpsStateChangeAllowed) {
            return false;
        }
        gpsOn = start;
        return true;
    }

    public boolean isGPSStateChangeAllowed() {
        edm.enforceLicense();
        return gpsStateChangeAllowed;
    }

    public boolean isGPSOn() {
        edm.enforceLicense();
        return gpsOn;
    }

    public List<String> getAllLocationProviders() {
        edm.enforceLicense();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm == null ? null : lm.getAllProviders();
    }

    public boolean setLocationProviderState(String provider, boolean enable) {
        edm.enforceLicense();
        providerStates.put(provider, enable);
        return true;
    }

    public boolean getLocationProviderState(String provider) {
        edm.enforceLicense();
        Boolean state = providerStates.get(provider);
        return state == null || state;
    }
}
