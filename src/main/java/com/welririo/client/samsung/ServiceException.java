/*
 * Checked exception carrying an ErrorType, with a message of the operation, a colon and the type's
 * description, for example "Enabling kiosk mode: Invalid parameter prevented execution".
 */
package com.welririo.client.samsung;

import android.text.TextUtils;

public class ServiceException extends Exception
{
    private final ServiceException.ErrorType type;

    public ServiceException(ServiceException.ErrorType aType, String aOperation)
    {
        // A null or empty operation becomes "(source unknown)"; aType must be non-null, since its
        // description is read here.
        super((!TextUtils.isEmpty(aOperation) ? aOperation : "(source unknown)") + ": " + aType.getDescription());
        type = aType;
    }

    public ServiceException.ErrorType getType()
    {
        return type;
    }

    public enum ErrorType
    {
        SAFE_NOT_ENABLED("SAFE not enabled on the device"),
        SERVICE_NOT_INITIALIZED("Service not properly initialized"),
        INVALID_PARAMETERS("Invalid parameter prevented execution"),
        /**
         * Each constant's text is appended to the operation name in the exception message.
         */
        APPLICATION_NOT_INSTALLED("Kiosk mode application not installed");


        private String description;

        private ErrorType(String aDescription)
        {
            description = aDescription;
        }

        public String getDescription()
        {
            return description;
        }
    }
}
