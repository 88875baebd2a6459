package com.welririo.client.engine.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.welririo.client.admin.AdminReceiver;
import com.welririo.common.CoreTestSupport;
import com.welririo.common.ServiceLocator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

/**
 * The whole inventory, collected from the Robolectric device by the provider and serialized as the
 * message that goes to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class InventoryTest {

    private Application app;
    private Document xml;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CoreTestSupport.resetSettingsStore();
    }

    private String value(String aXPath) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(aXPath, xml);
    }

    private int count(String aXPath) throws Exception {
        return Integer.parseInt(value("count(" + aXPath + ")").replace(".0", ""));
    }

    @Test
    public void inventoryCarriesWhatEachCollectorRead() throws Exception {
        ServiceLocator.getSettings().edit().putServerGuid("0123abcd-0000-0000-0000-000000000001").apply();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Stand-in Mobile");
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"Office\"";
        app.getSystemService(WifiManager.class).addNetwork(office);

        long before = System.currentTimeMillis();
        xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                ServiceLocator.getMessageSerializer().serialize(InventoryProviderFactory.create(app).getInventory())
                        .getBytes(StandardCharsets.UTF_8)));

        assertEquals("3", value("/Message/@Version"));
        assertEquals(Build.MODEL, value("/Message/Device/Model"));
        assertEquals(Build.VERSION.RELEASE, value("/Message/OperatingSystem/Version"));
        assertEquals(90f, Float.parseFloat(value("/Message/Battery/ChargeLevel")), 0.01f);
        assertEquals("Li-ion", value("/Message/Battery/Technology"));
        assertEquals("Stand-in Mobile", value("/Message/Telephony/OperatorName"));
        assertEquals("Office", value("/Message/AccessPoints/AccessPoint/@SSID"));
        assertEquals(1, count("/Message/Sensors/Sensor"));
        assertTrue(count("/Message/Disks/Disk") >= 1);
        assertEquals(1, count("/Message/InstalledSoftware/Software[Identifier='" + app.getPackageName() + "']"));
        assertTrue(count("/Message/ServiceStates/ServiceState") >= 7);
        assertTrue(count("/Message/Restrictions/Restriction") > 0);
        assertTrue(count("/Message/DeviceFeatures/DeviceFeature") > 0);
        // no Knox on this device (Samsung stand-in): reported as not supported
        assertEquals("1", value("/Message/Security/SAFE"));
        assertTrue(ServiceLocator.getSettings().getLastInventoryCollection() >= before);
    }
}
