/*
 * Exposes one getter per client subsystem: wifi, notifications, files, settings, device policy,
 * message coding, applications, logging, location, connection, inventory, sound, restrictions,
 * wake-up and contacts. Most getters hand the application Context from getContext to a factory,
 * and the rest call factories that take no arguments. Several return types are named differently
 * from the factory method that builds them, so the getter's return type, not the factory name,
 * tells a caller what it gets.
 */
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
 * a factory; any reuse of instances is up to that factory.
 */
public final class ServiceLocator {

    /**
     * Every Context-taking getter calls this on each call, so each one sees whatever
     * ARMApplication.getContext returns at that moment.
     */
    public static Context getContext() {
        return ARMApplication.getContext();
    }

    /**
     * WifiFactory backs both of these.
     */
    public static WifiOperations getWifiOperations() {return WifiFactory.createWifiManager(getContext());}
    public static NetworkConfigurator getNetworkConfigurator() {return WifiFactory.createNetworkConfigurator(getContext());}

    /**
     * The publisher and the handler come from separate NotificationFactory methods, both given the
     * same Context.
     */
    public static NotificationPublisher getNotificationPublisher(){ return NotificationFactory.createNotificationPublisher(getContext());}
    public static NotificationHandler getNotificationHandler(){ return NotificationFactory.createNotificationHandler(getContext()); }

    /**
     * Takes no Context, like getMessageParser, getMessageSerializer and getAuthenticator, so these
     * never call getContext().
     */
    public static FileStorage getFileStore() { return FileServiceFactory.createFileStorage(); }

    /**
     * All three come from SettingsFactory. getSettingsFileHandler and getEmbeddedSettingsHandler return the same
     * type from different factory methods, so the two are not interchangeable by type alone.
     */
    public static SettingsStore getSettings() { return SettingsFactory.getSettings(getContext()); }
    public static SettingsHandler getSettingsFileHandler() { return SettingsFactory.createFileHandler(getContext()); }
    public static SettingsHandler getEmbeddedSettingsHandler() { return SettingsFactory.createEmbeddedHandler(getContext()); }

    /**
     * PolicyFactory also backs getUnenrollmentHandler, getPolicyListener and getProfilePolicy,
     * each with a different return type.
     */
    public static DevicePolicy getDevicePolicy() { return PolicyFactory.getDevicePolicy(getContext()); }
    /**
     * Parser and serializer are separate MessageCodecFactory calls, and neither takes a Context.
     */
    public static MessageParser getMessageParser() { return MessageCodecFactory.createParser(); }
    public static MessageSerializer getMessageSerializer() { return MessageCodecFactory.createSerializer(); }
    /**
     * ApplicationComponents also backs getPackageManager and getShortcutCreator.
     */
    public static ApplicationManager getApplicationManager() { return ApplicationComponents.createApplicationManager(getContext()); }
    /**
     * Despite the getter's name, this returns the PackageManagerFacade type, not Android's
     * PackageManager.
     */
    public static PackageManagerFacade getPackageManager() { return ApplicationComponents.createPackageManager(getContext()); }

    /**
     * The log sender is built from the Context by LogSenderFactory, the only factory used here
     * from the common.log package.
     */
    public static LogSender getLogSender() { return LogSenderFactory.createLogSender(getContext()); }

    /**
     * The tracker is built by createLocationManager.
     */
    public static LocationTracker getLocationTracker() { return LocationManagerFactory.createLocationManager(getContext()); }
    /**
     * PolicyHandlerFactory is a different factory from PolicyFactory, which backs getDevicePolicy.
     */
    public static PolicyHandler getPolicyHandler() { return PolicyHandlerFactory.create(getContext()); }
    /**
     * Unenrollment is exposed as a PolicyAction.
     */
    public static PolicyAction getUnenrollmentHandler() { return PolicyFactory.getUnenrollmentHandler(getContext()); }

    /**
     * Built by createConnectionManager but typed as MessageListener, so callers see only that
     * interface.
     */
    public static MessageListener getConnectionManager() {
        return ConnectionFactory.createConnectionManager(getContext());
    }
    public static InventoryProvider getInventoryProvider() {return InventoryProviderFactory.create(getContext());}
    public static PolicyListener getPolicyListener() {
        return PolicyFactory.getPolicyListener(getContext());
    }
    /**
     * ConnectionFactory also builds the connection manager, but the authenticator needs no
     * Context.
     */
    public static Authenticator getAuthenticator() {
        return ConnectionFactory.createAuthenticator();
    }
    /**
     * Built by createShortcutHandler and exposed as ShortcutCreator.
     */
    public static ShortcutCreator getShortcutCreator() {
       return  ApplicationComponents.createShortcutHandler(getContext());
    }
    /**
     * FileServiceFactory also backs getFileStore, but the deployer, unlike the store, takes the
     * Context.
     */
    public static FileDeployer getFileDeployer() {
        return FileServiceFactory.createDeploymentHandler(getContext());
    }
    /**
     * Sound control, like inventory, policy handling and restrictions, comes from a factory method
     * named plain create.
     */
    public static SoundController getSoundController() { return SoundControllerFactory.create(getContext()); }
    /**
     * The only getter that declares a checked exception, so callers must catch or pass on the
     * ServiceException from ServiceFactory.create.
     */
    public static RestrictionService getRestrictionService() throws ServiceException {
        return ServiceFactory.create(getContext());
    }
    public static ProfilePolicy getProfilePolicy() { return PolicyFactory.getProfilePolicy(getContext()); }
    /**
     * The only method here that uses new instead of a factory, so each call returns a fresh
     * WakeUpHandler typed as TaskCallback.
     */
    public static TaskCallback createWakeUpHandler() {
        return new WakeUpHandler(getContext());
    }
    /**
     * ContactsFactory backs both this and getAccountManager.
     */
    public static ContactStore getContactStore() {
        return ContactsFactory.createContactStore(getContext());
    }

    /**
     * The contacts account API, built by createAccountManager from the same Context.
     */
    public static AccountManagerApi getAccountManager() {
        return  ContactsFactory.createAccountManager(getContext());
    }
}
