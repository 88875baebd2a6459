package com.welririo.common;

import android.content.Context;

import com.welririo.client.application.ARMApplication;
import com.welririo.client.engine.TaskCallback;
import com.welririo.client.engine.WakeUpHandler;
import com.welririo.client.engine.app.MessageCodecFactory;
import com.welririo.client.engine.app.MessageParser;
import com.welririo.client.engine.app.MessageSerializer;
import com.welririo.client.engine.connection.Authenticator;
import com.welririo.client.engine.connection.ConnectionFactory;
import com.welririo.client.engine.connection.MessageListener;
import com.welririo.client.engine.inventory.InventoryProvider;
import com.welririo.client.engine.inventory.InventoryProviderFactory;
import com.welririo.client.settings.SettingsFactory;
import com.welririo.client.settings.SettingsHandler;
import com.welririo.client.settings.SettingsStore;
import com.welririo.client.systemservices.afw.RestrictionService;
import com.welririo.client.systemservices.afw.ServiceFactory;
import com.welririo.client.systemservices.applications.ApplicationComponents;
import com.welririo.client.systemservices.applications.ApplicationManager;
import com.welririo.client.systemservices.applications.PackageManagerFacade;
import com.welririo.client.systemservices.applications.ShortcutCreator;
import com.welririo.client.systemservices.notification.NotificationFactory;
import com.welririo.client.systemservices.notification.NotificationHandler;
import com.welririo.client.systemservices.notification.NotificationPublisher;
import com.welririo.client.systemservices.contacts.AccountManagerApi;
import com.welririo.client.systemservices.contacts.ContactStore;
import com.welririo.client.systemservices.contacts.ContactsFactory;
import com.welririo.client.systemservices.devicepolicy.DevicePolicy;
import com.welririo.client.systemservices.devicepolicy.PolicyAction;
import com.welririo.client.systemservices.devicepolicy.PolicyFactory;
import com.welririo.client.systemservices.devicepolicy.PolicyListener;
import com.welririo.client.systemservices.devicepolicy.ProfilePolicy;
import com.welririo.client.systemservices.files.FileDeployer;
import com.welririo.client.systemservices.files.FileServiceFactory;
import com.welririo.client.systemservices.files.FileStorage;
import com.welririo.client.systemservices.location.LocationManagerFactory;
import com.welririo.client.systemservices.location.LocationTracker;
import com.welririo.client.systemservices.policy.PolicyHandler;
import com.welririo.client.systemservices.policy.PolicyHandlerFactory;
import com.welririo.client.systemservices.sound.SoundController;
import com.welririo.client.systemservices.sound.SoundControllerFactory;
import com.welririo.client.systemservices.wifi.NetworkConfigurator;
import com.welririo.client.systemservices.wifi.WifiFactory;
import com.welririo.client.systemservices.wifi.WifiOperations;
import com.welririo.common.log.LogSender;
import com.welririo.common.log.LogSenderFactory;

/**
 * Static entry points to the client's services. This class holds no fields, and each call goes to
 * a factory; any reuse of instances is up to that factory. Method names often do not match the
 * returned type (getBatteryStatus returns a NotificationPublisher, getAuditFactory a
 * SettingsStore), so choose by return type.
 */
public final class ServiceLocator {

    /**
     * Every Context-taking getter below calls this on each use; the Context is never stored here.
     */
    public static Context getContext() {
        return ARMApplication.getContext();
    }

    /**
     * WifiFactory backs both of these. getCellularStatus returns a NetworkConfigurator.
     */
    public static WifiOperations getWifiStatus() {return WifiFactory.createWifiManager(getContext());}
    public static NetworkConfigurator getCellularStatus() {return WifiFactory.createNetworkConfigurator(getContext());}

    public static NotificationPublisher getBatteryStatus(){ return NotificationFactory.createNotificationPublisher(getContext());}
    public static NotificationHandler getStorageStatus(){ return NotificationFactory.createNotificationHandler(getContext()); }

    /**
     * Takes no Context, like getEngineSession, getEngineRuntime and getEngineClient, so these
     * never call getContext().
     */
    public static FileStorage getFileStore() { return FileServiceFactory.createFileStorage(); }

    /**
     * All three come from SettingsFactory. getAuditWriter and getAuditRecorder return the same
     * type from different factory methods, so the two are not interchangeable by type alone.
     */
    public static SettingsStore getAuditFactory() { return SettingsFactory.getSettings(getContext()); }
    public static SettingsHandler getAuditWriter() { return SettingsFactory.createFileHandler(getContext()); }
    public static SettingsHandler getAuditRecorder() { return SettingsFactory.createEmbeddedHandler(getContext()); }

    /**
     * PolicyFactory also backs getDeviceAdminManager, getServiceStatusManager and
     * getServiceStateManager, each with a different return type.
     */
    public static DevicePolicy getPolicyManager() { return PolicyFactory.getDevicePolicy(getContext()); }
    public static MessageParser getEngineSession() { return MessageCodecFactory.createParser(); }
    public static MessageSerializer getEngineRuntime() { return MessageCodecFactory.createSerializer(); }
    public static ApplicationManager getAppInventory() { return ApplicationComponents.createApplicationManager(getContext()); }
    public static PackageManagerFacade getAppCatalog() { return ApplicationComponents.createPackageManager(getContext()); }

    public static LogSender getLogWriter() { return LogSenderFactory.createLogSender(getContext()); }

    public static LocationTracker getLocationProvider() { return LocationManagerFactory.createLocationManager(getContext()); }
    public static PolicyHandler getSensorStatus() { return PolicyHandlerFactory.create(getContext()); }
    public static PolicyAction getDeviceAdminManager() { return PolicyFactory.getUnenrollmentHandler(getContext()); }

    public static MessageListener getEngineConfig() {
        return ConnectionFactory.createConnectionManager(getContext());
    }
    public static InventoryProvider getEngineCommander() {return InventoryProviderFactory.create(getContext());}
    public static PolicyListener getServiceStatusManager() {
        return PolicyFactory.getPolicyListener(getContext());
    }
    public static Authenticator getEngineClient() {
        return ConnectionFactory.createTransport();
    }
    public static ShortcutCreator getAppPolicy() {
       return  ApplicationComponents.createShortcutHandler(getContext());
    }
    public static FileDeployer getFileManager() {
        return FileServiceFactory.createDeploymentHandler(getContext());
    }
    public static SoundController getBluetoothStatus() { return SoundControllerFactory.create(getContext()); }
    /**
     * The only getter that declares a checked exception, so callers must handle ServiceException.
     */
    public static RestrictionService getCertificateManager() throws ServiceException {
        return ServiceFactory.create(getContext());
    }
    public static ProfilePolicy getServiceStateManager() { return PolicyFactory.getProfilePolicy(getContext()); }
    /**
     * Unlike the getters, this always builds a new WakeUpHandler, exposed only as a TaskCallback.
     */
    public static TaskCallback createEngineSession() {
        return new WakeUpHandler(getContext());
    }
    public static ContactStore getContactsSource() {
        return ContactsFactory.createContactStore(getContext());
    }

    public static AccountManagerApi getContactsManager() {
        return  ContactsFactory.createAccountManager(getContext());
    }
}
