package com.welririo.client.systemservices.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.welririo.common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * A WPA network (as the WPA access point policy gives it) is saved in WifiManager and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiNetworkTest {

    @Test
    public void savesWpaNetworkAndRemovesIt() throws Exception {
        WifiManager wifiManager = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);

        ServiceLocator.getNetworkConfigurator().saveNetwork("Office", false, "secret123");

        List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
        assertEquals(1, networks.size());
        assertEquals("\"Office\"", networks.get(0).SSID);
        assertEquals("\"secret123\"", networks.get(0).preSharedKey);
        assertTrue(networks.get(0).allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        ServiceLocator.getNetworkConfigurator().removeNetworks(Collections.singleton("Office"));

        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }
}
