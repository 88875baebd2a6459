package com.welririo.client.engine.d.b.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welririo.client.engine.app.MessageFactory;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.client.engine.messages.PolicyDeploymentMessage;
import com.welririo.common.Constants.PolicyType;
import com.welririo.common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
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
        MessageNode root = ServiceLocator.getMessageParser().parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return (PolicyDeploymentMessage) MessageFactory.create("PolicyDeployment", false, root, "r1");
    }

    private static String policy(String aType, String aDeploymentType, String aFields) {
        return "<PolicyDeployment><DeploymentID>7</DeploymentID><GUID>guid-" + aType + "</GUID>"
                + "<PolicyType>" + aType + "</PolicyType><DeploymentType>" + aDeploymentType
                + "</DeploymentType>" + aFields + "</PolicyDeployment>";
    }

    /** Each policy type is parsed into its class; undeployments of any type, unknown types and deployment types are not. */
    @Test
    public void dispatchesOnDeploymentAndPolicyType() {
        Object[][] types = {
                {"2000", PasswordPolicy.class}, {"2202", PasswordPolicy.class}, {"2001", WpaAccessPointPolicy.class},
                {"2002", LocationTrackingPolicy.class}, {"2003", AppDeployment.class}, {"2004", StorageEncryptionPolicy.class},
                {"2100", KioskModePolicy.class}, {"2101", ExchangeAccountPolicy2.class}, {"2105", EmailAccountPolicy2.class},
                {"2102", ApplicationBlacklistPolicy.class}, {"2103", ApplicationWhitelistPolicy.class},
                {"2104", RestrictionsPolicy.class}, {"2106", ContactsPolicy.class}, {"2201", AfwRestrictionsPolicy.class},
        };
        for (Object[] type : types) {
            List<PolicyData> policies = message(policy((String) type[0], "1", "")).getPolicyDeployments();
            assertEquals((String) type[0], type[1], policies.get(0).getClass());
            assertEquals(PolicyType.fromValue((String) type[0]), policies.get(0).getPolicyType());
        }
        List<PolicyData> policies = message(policy("2104", "2", "") + policy("2001", "9", "")
                + policy("9999", "1", "")).getPolicyDeployments();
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
}
