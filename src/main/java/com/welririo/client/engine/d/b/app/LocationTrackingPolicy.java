package com.welririo.client.engine.d.b.app;

import com.welririo.common.Constants.LocationProvider;
import com.welririo.common.Constants.MessageType;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;

/**
 * Deployment policy for location tracking settings.
 */
public class LocationTrackingPolicy extends PolicyData {
	/* package scope */LocationTrackingPolicy(MessageNode policyNode) {
		super(policyNode);
	}

	public LocationProvider getLocationProvider() {
		// The provider arrives as a numeric string and is mapped by its code.
		// A missing item reads as UNKNOWN, so validate() refuses it instead of failing on a null.
		String code = node.getString("LocationProvider");
		return code == null ? LocationProvider.UNKNOWN : LocationProvider.fromCode(Integer.parseInt(code));
	}

	public Long getMinTime() {
		return node.getLong("MinTime");
	}

	public Float getMinDistance() {
		return node.getFloat("MinDistance");
	}

	public boolean isEndUserNotificationEnabled() {
		return node.getBoolean("EndUserNotification");
	}

	public boolean isCollectSatelliteData() {
		return node.getBoolean("CollectSatelliteData");
	}

	@Override
	public void validate() throws MissingItemException {
		if (getLocationProvider() == LocationProvider.UNKNOWN) {
			throw new MissingItemException("LocationProvider", MessageType.POLICY_DEPLOYMENT);
		}

		// Zero is accepted for MinTime and MinDistance; only missing or negative values fail.
		if (getMinTime() == null || getMinTime() < 0) {
			throw new MissingItemException("MinTime", MessageType.POLICY_DEPLOYMENT);

		}

		if (getMinDistance() == null || getMinDistance() < 0) {
			throw new MissingItemException("MinDistance", MessageType.POLICY_DEPLOYMENT);
		}
	}
}
