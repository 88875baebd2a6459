/*
 * Single-call source of a serial number that may throw ServiceException.
 */
package com.welririo.client.samsung;

public interface AccountIdProvider {

    String getSerialNumber() throws ServiceException;

}
