package com.welririo.client.engine.d.b.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welririo.client.engine.app.MessageFactory;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.client.engine.messages.PolicyDeploymentMessage;
import com.welririo.common.Constants.DeviceFeature;
import com.welririo.common.Constants.EncryptionType;
import com.welririo.common.Constants.ExpiryPeriod;
import com.welririo.common.Constants.KeyCode;
import com.welririo.common.Constants.LocationProvider;
import com.welririo.common.Constants.MailProtocol;
import com.welririo.common.Constants.PasswordQuality;
import com.welririo.common.Constants.PermissionPolicy;
import com.welririo.common.Constants.PolicyState;
import com.welririo.common.Constants.PolicyType;
import com.welririo.common.Constants.UserRestriction;
import com.welririo.common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Policy deployments parsed as the program does: XML parser from ServiceLocator, MessageFactory,
 * PolicyDeploymentMessage.process (validateFields) and getPolicyDeployments (PolicyDataFactory).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PolicyDataFactoryTest {

    private static PolicyDeploymentMessage message(String aPolicies) {
        String xml = "<Message>" + aPolicies + "</Message>";
        MessageNode root = ServiceLocator.getEngineSession().parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return (PolicyDeploymentMessage) MessageFactory.create("PolicyDeployment", false, root, "r1");
    }

    private static String policy(String aType, String aDeploymentType, String aFields) {
        return "<PolicyDeployment><DeploymentID>7</DeploymentID><GUID>guid-" + aType + "</GUID>"
                + "<PolicyType>" + aType + "</PolicyType><DeploymentType>" + aDeploymentType
                + "</DeploymentType>" + aFields + "</PolicyDeployment>";
    }

    /** Parses one deployment of the given type, validates it and returns it as the expected class. */
    private static <T extends PolicyData> T deploy(Class<T> aClass, String aType, String aFields) throws Exception {
        PolicyDeploymentMessage message = message(policy(aType, "1", aFields));
        message.process();
        List<PolicyData> policies = message.getPolicyDeployments();
        assertEquals(1, policies.size());
        assertEquals(PolicyType.fromValue(aType), policies.get(0).getPolicyType());
        assertEquals("guid-" + aType, policies.get(0).getGuid());
        return aClass.cast(policies.get(0));
    }

    @Test
    public void passwordPoliciesOfDeviceAndProfile() throws Exception {
        String fields = "<PasswordMinLength>6</PasswordMinLength><PasswordQualityRequirement>4</PasswordQualityRequirement>"
                + "<MaximumFailedPasswordAttempts>5</MaximumFailedPasswordAttempts><ResetPasswordToken>AQID</ResetPasswordToken>";
        for (String type : new String[]{"2000", "2202"}) {
            PasswordPolicy policy = deploy(PasswordPolicy.class, type, fields);
            assertEquals(Integer.valueOf(6), policy.getPasswordMinLength());
            assertEquals(PasswordQuality.ALPHANUMERIC, policy.getPasswordQualityRequirement());
            assertEquals(Integer.valueOf(5), policy.getMaxFailedPasswordAttempts());
            assertArrayEquals(new byte[]{1, 2, 3}, policy.getResetPasswordToken());
        }
    }

    @Test
    public void wpaAccessPoint() throws Exception {
        WpaAccessPointPolicy policy = deploy(WpaAccessPointPolicy.class, "2001",
                "<SSID>office</SSID><Hidden>true</Hidden><PresharedKey>secret</PresharedKey>");
        assertEquals("office", policy.getSsid());
        assertTrue(policy.isHidden());
        assertEquals("secret", policy.getPresharedKey());
    }

    @Test
    public void locationTracking() throws Exception {
        LocationTrackingPolicy policy = deploy(LocationTrackingPolicy.class, "2002",
                "<LocationProvider>2</LocationProvider><MinTime>60</MinTime><MinDistance>0</MinDistance>"
                        + "<EndUserNotification>1</EndUserNotification>");
        assertEquals(LocationProvider.GPS, policy.getLocationProvider());
        assertEquals(Long.valueOf(60), policy.getMinTime());
        assertTrue(policy.isEndUserNotificationEnabled());
    }

    @Test
    public void webShortcut() throws Exception {
        AppDeployment policy = deploy(AppDeployment.class, "2003",
                "<URL>https://intranet.example</URL><Title>Intranet</Title><PackageName>com.android.chrome</PackageName>");
        assertEquals("https://intranet.example", policy.getUrl());
        assertEquals("Intranet", policy.getTitle());
        assertEquals("com.android.chrome", policy.getPackageName());
    }

    @Test
    public void storageEncryption() throws Exception {
        deploy(StorageEncryptionPolicy.class, "2004", "<Enabled>1</Enabled>");
    }

    @Test
    public void kioskMode() throws Exception {
        KioskModePolicy policy = deploy(KioskModePolicy.class, "2100",
                "<Enabled>true</Enabled><ApplicationPackage>com.example.kiosk</ApplicationPackage>"
                        + "<HardwareKeys><HardwareKey Disabled=\"true\">1</HardwareKey>"
                        + "<HardwareKey Disabled=\"false\">3</HardwareKey></HardwareKeys>");
        assertTrue(policy.isEnabled());
        assertEquals("com.example.kiosk", policy.getApplicationPackage());
        assertEquals(Collections.singletonList(KeyCode.HOME), policy.getDisabledHardwareKeys());
    }

    @Test
    public void exchangeAndEmailAccounts() throws Exception {
        ExchangeAccountPolicy2 exchange = deploy(ExchangeAccountPolicy2.class, "2101",
                "<Email>a@example.com</Email><UserName>a</UserName><Server>mail.example.com</Server>"
                        + "<UseSSL>1</UseSSL><DaysToSync>3</DaysToSync>");
        assertEquals("mail.example.com", exchange.getServer());
        assertTrue(exchange.isUseSsl());
        assertEquals(ExpiryPeriod.ONE_WEEK, exchange.getDaysToSync());

        EmailAccountPolicy2 email = deploy(EmailAccountPolicy2.class, "2105",
                "<EmailAddress>b@example.com</EmailAddress><IncomingUserName>b</IncomingUserName>"
                        + "<IncomingServer>imap.example.com</IncomingServer><IncomingProtocol>1</IncomingProtocol>"
                        + "<IncomingSecurity>2</IncomingSecurity>");
        assertEquals("imap.example.com", email.getIncomingServer());
        assertEquals(MailProtocol.IMAP, email.getIncomingProtocol());
        assertEquals(EncryptionType.SSL, email.getIncomingSecurity());
    }

    @Test
    public void applicationBlackAndWhiteLists() throws Exception {
        ApplicationBlacklistPolicy black = deploy(ApplicationBlacklistPolicy.class, "2102",
                "<BlackListedPackages><PackageName>com.a</PackageName><PackageName>com.b</PackageName></BlackListedPackages>");
        assertEquals(Arrays.asList("com.a", "com.b"), sorted(black.getBlacklistedPackages()));
        ApplicationWhitelistPolicy white = deploy(ApplicationWhitelistPolicy.class, "2103",
                "<WhiteListedPackages><PackageName>com.c</PackageName></WhiteListedPackages>");
        assertEquals(Collections.singletonList("com.c"), white.getWhitelistedPackages());
    }

    @Test
    public void samsungRestrictions() throws Exception {
        RestrictionsPolicy policy = deploy(RestrictionsPolicy.class, "2104",
                "<Restrictions><Restriction><Type>10</Type><Value>2</Value></Restriction>"
                        + "<Restriction><Type>13</Type><Value>5</Value><ValueData><PackageName>com.x</PackageName></ValueData></Restriction>"
                        + "</Restrictions>");
        assertEquals(PolicyState.DENY, policy.getRestrictions().get(DeviceFeature.BLUETOOTH));
        assertEquals(PolicyState.XMLDATA, policy.getRestrictions().get(DeviceFeature.WIFI));
        assertEquals("com.x", policy.getRestrictionData(DeviceFeature.WIFI).getString("PackageName"));
    }

    @Test
    public void contacts() throws Exception {
        ContactsPolicy policy = deploy(ContactsPolicy.class, "2106",
                "<Contacts><Contact><FirstName>Ann</FirstName><PhoneNumber>+100</PhoneNumber></Contact></Contacts>");
        assertEquals(1, policy.getContacts().size());
        assertEquals("Ann", policy.getContacts().get(0).getFirstName());
        assertEquals("+100", policy.getContacts().get(0).getPhoneNumber());
    }

    @Test
    public void afwRestrictions() throws Exception {
        AfwRestrictionsPolicy policy = deploy(AfwRestrictionsPolicy.class, "2201",
                "<Restrictions><Restriction><Type>101</Type><Value>2</Value></Restriction></Restrictions>"
                        + "<DefaultRuntimePermissionPolicy>1</DefaultRuntimePermissionPolicy>"
                        + "<DeniedAccountManagementTypes><AccountType>com.google</AccountType></DeniedAccountManagementTypes>");
        assertEquals(PolicyState.DENY, policy.getRestrictions().get(UserRestriction.APPS_CONTROL));
        assertEquals(PermissionPolicy.GRANTED, policy.getDefaultRuntimePermissionPolicy());
        assertEquals(Collections.singletonList("com.google"), policy.getDeniedAccountManagementTypes());
    }

    @Test
    public void undeploymentOfAnyTypeAndUnknownDeploymentTypeDropped() throws Exception {
        PolicyDeploymentMessage message = message(policy("2104", "2", "") + policy("2001", "9", ""));
        message.process();
        List<PolicyData> policies = message.getPolicyDeployments();
        assertEquals(1, policies.size());
        assertTrue(policies.get(0) instanceof UndeploymentPolicy);
    }

    @Test
    public void validateFieldsRefusesMissingItems() {
        String[][] incomplete = {
                {"SSID", policy("2001", "1", "<Hidden>1</Hidden>")},
                {"LocationProvider", policy("2002", "1", "<MinTime>60</MinTime><MinDistance>0</MinDistance>")},
                {"Title", policy("2003", "1", "<URL>https://x</URL>")},
                {"PhoneNumber", policy("2106", "1", "<Contacts><Contact><FirstName>A</FirstName></Contact></Contacts>")},
                {"DefaultRuntimePermissionPolicy", policy("2201", "1",
                        "<Restrictions><Restriction><Type>101</Type><Value>2</Value></Restriction></Restrictions>")},
                {"GUID", "<PolicyDeployment><DeploymentID>7</DeploymentID><PolicyType>2004</PolicyType>"
                        + "<DeploymentType>1</DeploymentType><Enabled>1</Enabled></PolicyDeployment>"},
                {"PolicyDeployment", ""},
        };
        for (String[] item : incomplete) {
            try {
                message(item[1]).process();
                fail("accepted without " + item[0]);
            } catch (MissingItemException expected) {
                assertTrue(expected.getMessage(), expected.getMessage().contains("(" + item[0] + ")"));
            }
        }
    }

    private static List<String> sorted(List<String> aList) {
        Collections.sort(aList);
        return aList;
    }
}
