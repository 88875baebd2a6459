/*
 * Creates a new AfwRestrictionService for the given context on every call, returned as a
 * RestrictionService.
 */
package com.welririo.client.systemservices.afw;

import android.content.Context;

import com.welririo.common.ServiceException;

public class ServiceFactory {

    public static RestrictionService create(Context context) throws ServiceException {
        return new AfwRestrictionService(context);
    }

}
