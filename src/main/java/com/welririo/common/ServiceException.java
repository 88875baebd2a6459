package com.welririo.common;

/**
 * Checked exception carrying only a message. ServiceLocator.getRestrictionService declares it.
 */
public final class ServiceException extends Exception {

    public ServiceException(String description) {
        super(description);
    }
}
