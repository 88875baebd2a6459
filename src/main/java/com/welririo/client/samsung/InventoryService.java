package com.welririo.client.samsung;

import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.Context;

import com.welririo.client.samsung.ServiceException.ErrorType;
import com.welririo.common.log.ArmLogger;

/***
 * Implements the device inventory functionality.
 *
 */
class InventoryService implements AccountIdProvider
{
	private static final String LOG_TAG = "SAFEInventoryService";

	private final DeviceInventory deviceInventory;

	public InventoryService(final Context context)
	{
		if (context == null) { throw new IllegalArgumentException("Context can't be null"); }

		// A missing inventory service does not stop construction. It is only logged, and
		// getSerialNumber then throws SERVICE_NOT_INITIALIZED.
		EnterpriseDeviceManager manager = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
		deviceInventory = manager.getDeviceInventory();

		if (deviceInventory == null)
		{
			ArmLogger.warn(LOG_TAG, "Unable to get an instance of device inventory service");
		}
	}

	/***
	 * returns the serial number of the device
	 *
	 * @return device serial number
	 * @throws ServiceException - if not successful
	 */
	@Override
	public String getSerialNumber() throws ServiceException
	{
		ArmLogger.verbose(LOG_TAG, "getSerialNumber()");

		if (deviceInventory == null)
		{
			throw new ServiceException(ErrorType.SERVICE_NOT_INITIALIZED, "Retrieving serial number");
		}
		// A SecurityException from the inventory call is reported as SAFE_NOT_ENABLED.
		try
		{
			return deviceInventory.getSerialNumber();
		}
		catch (SecurityException e)
		{
			ArmLogger.warn(LOG_TAG, e);
			throw new ServiceException(ErrorType.SAFE_NOT_ENABLED, "Retrieving serial number");
		}
	}
}
