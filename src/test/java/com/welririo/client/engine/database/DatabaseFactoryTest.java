package com.welririo.client.engine.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welririo.client.engine.container.AccountRecord;
import com.welririo.client.engine.container.ContactRecord;
import com.welririo.client.engine.container.DeniedAccountRecord;
import com.welririo.client.engine.container.DeploymentRecord;
import com.welririo.client.engine.container.DeploymentStatusRecord;
import com.welririo.client.engine.container.DownloadFileRecord;
import com.welririo.client.engine.container.MessageStatusRecord;
import com.welririo.client.engine.container.PackagePermissionRecord;
import com.welririo.client.engine.container.PackageRestrictionRecord;
import com.welririo.client.engine.container.PolicyValueRecord;
import com.welririo.client.engine.container.RestrictionRecord;
import com.welririo.client.engine.container.RestrictionRecord2;
import com.welririo.client.engine.container.SecurityActionRecord;
import com.welririo.client.engine.container.ShortcutRecord;
import com.welririo.client.engine.container.SyncAccountRecord;
import com.welririo.common.Constants.AppListType;
import com.welririo.common.Constants.AppSource;
import com.welririo.common.Constants.DeploymentAction;
import com.welririo.common.Constants.DeviceFeature;
import com.welririo.common.Constants.InstallStatus;
import com.welririo.common.Constants.MailProtocol;
import com.welririo.common.Constants.NotificationMessageStatus;
import com.welririo.common.Constants.OperationStatus;
import com.welririo.common.Constants.PermissionGrantState;
import com.welririo.common.Constants.PermissionPolicy;
import com.welririo.common.Constants.PolicyState;
import com.welririo.common.Constants.PolicyStatus;
import com.welririo.common.Constants.PolicyType;
import com.welririo.common.Constants.SecurityAction;
import com.welririo.common.Constants.SecurityActionStatus;
import com.welririo.common.Constants.ShortcutType;
import com.welririo.common.Constants.UserRestriction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each store family through DatabaseFactory, as its callers use it, over SQLite files created by
 * DatabaseHandler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseFactoryTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static DeploymentRecord policyDeployment(String aGuid, long aDeploymentId) {
        DeploymentRecord record = new DeploymentRecord();
        record.setGuid(aGuid);
        record.setDeploymentId(aDeploymentId);
        record.setType(PolicyType.WPA_ACCESS_POINT_POLICY);
        record.setDeploymentType(DeploymentAction.DEPLOYMENT);
        record.setStatus(PolicyStatus.IN_PROGRESS);
        record.setCurrentStatusReported(false);
        return record;
    }

    @Test
    public void policyDeploymentsAreSavedFoundUpdatedAcknowledgedAndDeleted() {
        AppStore store = DatabaseFactory.createDeploymentDatabase(context);
        DeploymentRecord record = policyDeployment("g1", 5);
        store.saveItem(record);
        record.setStatus(PolicyStatus.COMPLETED);
        record.setIdentifier("office");
        store.saveItem(record);
        // a new record with the same guid updates the same row
        DeploymentRecord again = policyDeployment("g1", 6);
        again.setStatus(PolicyStatus.COMPLETED);
        store.saveItem(again);

        assertEquals(1, store.queryByType(DeploymentAction.DEPLOYMENT).size());
        assertEquals(1, store.query(PolicyType.WPA_ACCESS_POINT_POLICY, DeploymentAction.DEPLOYMENT, PolicyStatus.COMPLETED).size());
        assertEquals(1, store.getAll().size());
        DeploymentRecord found = store.getById(6);
        assertEquals("g1", found.getGuid());
        assertEquals("office", found.getIdentifier());

        found.setCurrentStatusReported(true);
        store.saveItem(found);
        assertTrue(store.getAll().isEmpty());
        assertTrue(store.deleteByGuid("g1"));
        assertNull(store.getByGuid("g1"));
        store.close();
    }

    @Test
    public void appDeploymentsMoveFromIncompleteToReportable() {
        AppDeploymentDatabase2 store = DatabaseFactory.createAppDeploymentDatabase(context);
        DeploymentStatusRecord record = new DeploymentStatusRecord();
        record.setPackageName("com.example.app");
        record.setDeploymentId(9L);
        record.setDeploymentType(DeploymentAction.DEPLOYMENT);
        record.setInstallationMethod(AppSource.APK);
        record.setStatus(InstallStatus.NOTIFICATION_SHOWN);
        record.setDownloadId(44L);
        record.setHasShortcut(true);
        record.setCurrentStatusReported(false);
        store.saveDeployment(record);
        assertEquals(1, store.getIncomplete().size());
        assertTrue(store.getAll().isEmpty());

        DeploymentStatusRecord found = store.getById(44);
        assertTrue(found.isHasShortcut());
        found.setStatus(InstallStatus.COMPLETED);
        found.setInstallTimerId(3);
        store.saveDeployment(found);

        assertTrue(store.getIncomplete().isEmpty());
        assertEquals(1, store.getAll().size());
        DeploymentStatusRecord updated = store.getByGuidAndType("com.example.app", DeploymentAction.DEPLOYMENT);
        assertEquals(InstallStatus.COMPLETED, updated.getStatus());
        assertEquals(Integer.valueOf(3), updated.getInstallTimerId());
        assertEquals("com.example.app", store.getByDeploymentId(9).getPackageName());
        assertNull(store.getByGuid("com.example.app")); // only AfW store installs
        store.close();
    }

    @Test
    public void fileDeploymentsArePendingThenCompletedAndDeleted() {
        ConfigStore store = DatabaseFactory.createFileDeploymentDatabase(context);
        for (long deploymentId : new long[]{1, 2}) {
            DownloadFileRecord record = new DownloadFileRecord();
            record.setDeploymentId(deploymentId);
            record.setFileGuid("same-file");
            record.setDeploymentType(DeploymentAction.DEPLOYMENT);
            record.setStatus(OperationStatus.IN_PROGRESS);
            record.setDownloadId(70 + deploymentId);
            record.setCurrentStatusReported(false);
            store.saveItem(record);
        }
        assertEquals(2, store.getPending().size());

        for (long downloadId : new long[]{71, 72}) {
            DownloadFileRecord record = store.getById(downloadId);
            record.setStatus(OperationStatus.COMPLETED);
            store.saveItem(record);
        }
        assertTrue(store.getPending().isEmpty());
        assertEquals(2, store.getAll().size());
        assertEquals(2, store.getByStatus(false).size());
        assertEquals(1, store.getByStatus(true).size()); // duplicates of one file filtered
        assertTrue(store.deleteById(1L));
        assertNull(store.getByKey(1));
        store.close();
    }

    @Test
    public void securityActionsAndNotificationMessagesByServerId() {
        EventStore actions = DatabaseFactory.createSecurityActionDatabase(context);
        SecurityActionRecord action = new SecurityActionRecord();
        action.setSecurityActionId(31L);
        action.setType(SecurityAction.REBOOT);
        action.setStatus(SecurityActionStatus.IN_PROGRESS);
        action.setCurrentStatusReported(false);
        actions.saveItem(action);
        SecurityActionRecord inProgress = actions.query(SecurityAction.REBOOT, SecurityActionStatus.IN_PROGRESS).get(0);
        inProgress.setStatus(SecurityActionStatus.COMPLETED);
        actions.saveItem(inProgress);
        assertTrue(actions.query(SecurityAction.REBOOT, SecurityActionStatus.IN_PROGRESS).isEmpty());
        assertEquals(SecurityActionStatus.COMPLETED, actions.getById(31).getStatus());
        assertEquals(1, actions.getAll().size());
        actions.close();

        NotificationMessageStore messages = DatabaseFactory.createNotificationMessageDatabase(context);
        MessageStatusRecord message = new MessageStatusRecord();
        message.setMessageId(12L);
        message.setStatus(NotificationMessageStatus.NOTIFICATION_CREATED);
        message.setCurrentStatusReported(false);
        messages.saveItem(message);
        MessageStatusRecord acknowledged = new MessageStatusRecord();
        acknowledged.setMessageId(12L);
        acknowledged.setStatus(NotificationMessageStatus.ACKNOWLEDGED);
        acknowledged.setCurrentStatusReported(false);
        messages.saveItem(acknowledged);
        assertEquals(1, messages.getAll().size());
        assertEquals(NotificationMessageStatus.ACKNOWLEDGED, messages.getById(12).getStatus());
        messages.close();
    }

    @Test
    public void pendingMailAccountsAreFoundAndDeleted() {
        PolicyStore exchange = DatabaseFactory.createExchangePolicyDatabase(context);
        SyncAccountRecord sync = new SyncAccountRecord();
        sync.setEmail("a@example.com");
        sync.setServer("mail.example.com");
        sync.setGuid("ex-guid");
        exchange.saveItem(sync);
        SyncAccountRecord renamed = new SyncAccountRecord();
        renamed.setEmail("a@example.com");
        renamed.setAccountName("Work");
        exchange.saveItem(renamed); // same email: same row
        assertEquals("Work", exchange.getFirst().getAccountName());
        SyncAccountRecord found = exchange.getByGuid("ex-guid");
        assertEquals("mail.example.com", found.getServer());
        assertTrue(exchange.deleteById(exchange.getByName("a@example.com").getId()));
        assertNull(exchange.getFirst());
        exchange.close();

        EmailPolicyStore email = DatabaseFactory.createEmailPolicyDatabase(context);
        AccountRecord account = new AccountRecord();
        account.setEmail("b@example.com");
        account.setIncomingServer("imap.example.com");
        account.setIncomingProtocol(MailProtocol.IMAP);
        account.setGuid("em-guid");
        email.saveItem(account);
        AccountRecord byKey = email.getByEmailServerProtocol("b@example.com", "imap.example.com", MailProtocol.IMAP);
        assertEquals(MailProtocol.IMAP, byKey.getIncomingProtocol());
        assertNull(email.getByEmailServerProtocol("b@example.com", "imap.example.com", MailProtocol.POP));
        assertTrue(email.deleteById(email.getByGuid("em-guid").getId()));
        assertNull(email.getFirst());
        email.close();
    }

    @Test
    public void restrictionsAreGroupedByDeploymentAndLifted() {
        RestrictionStore features = DatabaseFactory.createRestrictionDatabase(context);
        RestrictionRecord2 feature = new RestrictionRecord2();
        feature.setRestrictionType(DeviceFeature.BLUETOOTH);
        feature.setRestrictionValue(PolicyState.DENY);
        feature.setDeploymentGuid("r-guid");
        features.saveItem(feature);
        assertEquals(DeviceFeature.BLUETOOTH, features.loadByGuid("r-guid").get(0).getRestrictionType());
        assertTrue(features.deleteByGuid("r-guid"));
        assertTrue(features.loadByGuid("r-guid").isEmpty());
        features.close();

        ProfileStore packages = DatabaseFactory.createAppRestrictionDatabase(context);
        for (String name : new String[]{"com.a", "com.b"}) {
            PackageRestrictionRecord record = new PackageRestrictionRecord();
            record.setPackageName(name);
            record.setRestrictionType(AppListType.BLACKLIST);
            record.setDeploymentGuid("bl-guid");
            packages.saveItem(record);
        }
        assertEquals(2, packages.loadByFilter(AppListType.BLACKLIST).size());
        assertTrue(packages.hasEntry("bl-guid", "com.a")); // removes that package's row
        assertEquals("com.b", packages.loadByGuid("bl-guid").get(0).getPackageName());
        assertTrue(packages.deleteByGuid("bl-guid"));
        assertTrue(packages.loadByGuid("bl-guid").isEmpty());
        packages.close();

        PolicyDatabase afw = DatabaseFactory.createAfwRestrictionDatabase(context);
        RestrictionRecord restriction = new RestrictionRecord();
        restriction.setRestrictionType(UserRestriction.APPS_CONTROL);
        restriction.setRestrictionValue(PolicyState.DENY);
        restriction.setDeploymentGuid("afw-guid");
        afw.savePolicyResult(restriction);
        PolicyValueRecord permissionPolicy = new PolicyValueRecord();
        permissionPolicy.setPolicyValue(PermissionPolicy.GRANTED);
        permissionPolicy.setDeploymentGuid("afw-guid");
        afw.savePolicyDeployment(permissionPolicy);
        DeniedAccountRecord denied = new DeniedAccountRecord();
        denied.setDeniedAccountType("com.google");
        denied.setDeploymentGuid("afw-guid");
        afw.savePolicy(denied);
        assertEquals(PolicyState.DENY, afw.getPolicies().get(0).getRestrictionValue());
        assertEquals(PermissionPolicy.GRANTED, afw.getPolicyDeployments().get(0).getPolicyValue());
        assertEquals("com.google", afw.getPolicyResults().get(0).getDeniedAccountType());
        assertTrue(afw.hasPolicy("afw-guid")); // removes all three kinds of row
        assertTrue(afw.getPolicies().isEmpty());
        assertTrue(afw.getPolicyDeployments().isEmpty());
        assertTrue(afw.getPolicyResults().isEmpty());
        afw.close();
    }

    @Test
    public void contactsAreRemovedPerDeploymentAndCheckedAcrossDeployments() {
        CertificateStore store = DatabaseFactory.createContactDatabase(context);
        for (String guid : new String[]{"c1", "c2"}) {
            ContactRecord contact = new ContactRecord();
            contact.setFirstName("Ann");
            contact.setPhoneNumber("+100");
            contact.setGuid(guid);
            store.saveItem(contact);
        }
        assertEquals(1, store.loadByGuid("c1").size());
        assertTrue(store.hasEntry("c1", "+100")); // removes the row of deployment c1
        assertTrue(store.loadByGuid("c1").isEmpty());
        assertTrue(store.deleteByGuid("+100"));   // the number is still held by c2
        assertTrue(store.hasEntry("c2", "+100"));
        assertFalse(store.deleteByGuid("+100"));
        store.close();
    }

    @Test
    public void shortcutsAndAppPermissionsAreUpdatedInPlace() {
        StatusStore shortcuts = DatabaseFactory.createShortcutDatabase(context);
        ShortcutRecord shortcut = new ShortcutRecord();
        shortcut.setGuid("s-guid");
        shortcut.setTitle("Intranet");
        shortcut.setType(ShortcutType.WEBSITE);
        shortcuts.saveItem(shortcut);
        ShortcutRecord renamed = new ShortcutRecord();
        renamed.setGuid("s-guid");
        renamed.setTitle("Portal");
        shortcuts.saveItem(renamed);
        assertEquals("Portal", shortcuts.getByGuid("s-guid").getTitle());
        shortcuts.close();

        ContainerDatabase permissions = DatabaseFactory.createAppPermissionDatabase(context);
        for (PermissionGrantState state : new PermissionGrantState[]{PermissionGrantState.GRANTED, PermissionGrantState.DENIED}) {
            PackagePermissionRecord permission = new PackagePermissionRecord();
            permission.setPackageName("com.example.app");
            permission.setPermissionName("android.permission.CAMERA");
            permission.setPermissionValue(state);
            permissions.saveItem(permission);
        }
        assertEquals(1, permissions.getItemsByGuid("com.example.app").size());
        assertEquals(PermissionGrantState.DENIED, permissions.getItemsByGuid("com.example.app").get(0).getPermissionValue());
        permissions.close();
    }

    @Test
    public void deploymentStatusesSurviveANewStoreOverTheSameDatabase() {
        AppStore policies = DatabaseFactory.createDeploymentDatabase(context);
        DeploymentRecord policy = policyDeployment("g2", 8);
        policy.setStatus(PolicyStatus.FAILED);
        policies.saveItem(policy);
        policies.close();
        AppDeploymentDatabase2 apps = DatabaseFactory.createAppDeploymentDatabase(context);
        DeploymentStatusRecord app = new DeploymentStatusRecord();
        app.setPackageName("com.example.app");
        app.setDeploymentId(10L);
        app.setDeploymentType(DeploymentAction.DEPLOYMENT);
        app.setStatus(InstallStatus.FAILED);
        app.setCurrentStatusReported(false);
        apps.saveDeployment(app);
        apps.close();

        AppStore policiesAfterRestart = DatabaseFactory.createDeploymentDatabase(context);
        assertEquals(PolicyStatus.FAILED, policiesAfterRestart.getByGuid("g2").getStatus());
        assertEquals(1, policiesAfterRestart.getAll().size());
        policiesAfterRestart.close();
        AppDeploymentDatabase2 appsAfterRestart = DatabaseFactory.createAppDeploymentDatabase(context);
        assertEquals(InstallStatus.FAILED, appsAfterRestart.getByDeploymentId(10).getStatus());
        assertEquals(1, appsAfterRestart.getAll().size());
        appsAfterRestart.close();
    }
}
