/*
 * Exposes only two operations on package permission records: loading those of one deployment guid
 * and saving a single record.
 */
package com.welririo.client.engine.database;

import com.welririo.client.engine.container.PackagePermissionRecord;

import java.util.List;

/**
 * DatabaseFactory.createAppPermissionDatabase returns an AppPermissionDatabase as this.
 */
public interface ContainerDatabase extends DataStore
{
    List<PackagePermissionRecord> getItemsByGuid(String aDeploymentGuid);

    void saveItem(PackagePermissionRecord item);
}
