/*
 * Static factory that builds each SQLite-backed store of this package from a Context and returns
 * it through an interface type. Callers therefore depend on the interfaces rather than on the
 * implementation classes. Every method constructs a new instance on each call and nothing is
 * cached, so two calls give two separate helper objects.
 */
package com.welririo.client.engine.database;

import android.content.Context;

public final class DatabaseFactory
{
    public static PolicyStore createExchangePolicyDatabase(Context aContext)
    {
        return new ExchangePolicyDatabase(aContext);
    }

    public static EmailPolicyStore createEmailPolicyDatabase(Context aContext)
    {
        return new EmailPolicyDatabase(aContext);
    }

    /**
     * Returns the DeploymentDatabase behind AppStore. This is a different store from
     * createAppDeploymentDatabase, which returns an AppDeploymentDatabase2.
     */
    public static AppStore createDeploymentDatabase(Context aContext)
    {
        return new DeploymentDatabase(aContext);
    }

    public static AppDeploymentDatabase2 createAppDeploymentDatabase(Context aContext)
    {
        return new AppDeploymentDatabase(aContext);
    }

    public static ProfileStore createAppRestrictionDatabase(Context aContext)
    {
        return new AppRestrictionDatabase(aContext);
    }

    public static RestrictionStore createRestrictionDatabase(Context aContext)
    {
        return new RestrictionDatabase(aContext);
    }

    public static EventStore createSecurityActionDatabase(Context aContext)
    {
        return new SecurityActionDatabase(aContext);
    }

    public static NotificationMessageStore createNotificationMessageDatabase(Context aContext)
    {
        return new NotificationMessageDatabase(aContext);
    }

    public static StatusStore createShortcutDatabase(Context aContext)
    {
        return new ShortcutDatabase(aContext);
    }

    public static ConfigStore createFileDeploymentDatabase(Context aContext)
    {
        return new FileDeploymentDatabase(aContext);
    }

    public static ContainerDatabase createAppPermissionDatabase(Context aContext)
    {
        return new AppPermissionDatabase(aContext);
    }

    public static PolicyDatabase createAfwRestrictionDatabase(Context aContext)
    {
        return new AfwRestrictionDatabase(aContext);
    }

    /**
     * The contact store is handed out as a CertificateStore, so callers reach it through that
     * interface's method names.
     */
    public static CertificateStore createContactDatabase(Context aContext)
    {
        return new ContactDatabase(aContext);
    }

}
