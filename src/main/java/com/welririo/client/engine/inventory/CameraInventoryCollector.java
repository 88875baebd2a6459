/*
 * Records flash presence, focal length and megapixels for each camera, opening the cameras one at
 * a time. When a SAFE restriction policy blocks the camera, it is lifted just for that open and
 * then put back, so the device ends in the policy state it started in. The whole pass is skipped
 * when settings say camera inventory was already delivered, or when the device declares no camera
 * feature.
 */
package com.welririo.client.engine.inventory;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Size;

import com.welririo.client.engine.action.Inventory;
import com.welririo.client.samsung.SafeManager;
import com.welririo.client.settings.SettingsStore;
import com.welririo.common.Constants;
import com.welririo.common.ServiceException;
import com.welririo.common.ServiceLocator;
import com.welririo.common.Utils;
import com.welririo.common.log.ArmLogger;

final class CameraInventoryCollector implements InventoryCollector {

	private Context context;
	
	public CameraInventoryCollector(final Context context) {
		this.context = context;
	}
	
	@Override
	public void collect(Inventory inventory) {
		ArmLogger.verbose("CameraInventoryCollector", "Starting camera inventory collection...");
		
		SettingsStore auditFactory =  ServiceLocator.getSettings();
		if (auditFactory.isCameraInventoryDelivered()) {
			ArmLogger.verbose("CameraInventoryCollector", "Camera inventory already delivered to server, skipping");
		} else {
			if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				boolean restrictionStateChanged = false;
				Camera camera = null;

				for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
					try {
						// Returns true only when this call changed the policy, which is what tells
						// the code below to deny it again.
						restrictionStateChanged = applyCameraRestriction(Constants.PolicyState.ALLOW);

						camera = Camera.open(i);
						collectCameraDetails(camera, inventory);
						camera.release();
						
						if (restrictionStateChanged) {
							// Cleared before the restriction is re-applied, so a runtime failure
							// there cannot make the catch block release this already released
							// camera a second time.
							camera = null;
							applyCameraRestriction(Constants.PolicyState.DENY);
						}
					} catch (RuntimeException e) {
						// Reached when opening fails, for example because another app holds the
						// camera; the loop then continues with the next index.
						ArmLogger.warn("CameraInventoryCollector", e, "Camera " + i + " not available (in use or does not exist)");

						if (camera != null) {
							camera.release();
						}

						// Put back the camera restriction that was lifted for this camera
						if (restrictionStateChanged) {
							applyCameraRestriction(Constants.PolicyState.DENY);
						}
					}

					camera = null;
				}
			}
		}
		
		ArmLogger.verbose("CameraInventoryCollector", "...finished camera inventory collection");
	}
	
	/**
	 * Sets the SAFE camera policy to the given state if it differs, returning true only when it
	 * wrote a change. Without SAFE, or with SAFE disabled, it logs and returns false, so callers
	 * neither lift nor restore anything.
	 */
	private boolean applyCameraRestriction(Constants.PolicyState state) {
		boolean changed = false;
		
		try {
			com.welririo.client.samsung.SettingsManager safeManager = SafeManager.restrictionPolicy();
			if (safeManager.getSetting(Constants.DeviceFeature.CAMERA) != state) {
				safeManager.setSetting(Constants.DeviceFeature.CAMERA, state);
				changed = true;
			}
		} catch (ServiceException e) {
			ArmLogger.verbose("CameraInventoryCollector", "Failed to check camera restriction state. Device does not support SAFE.");
		} catch (com.welririo.client.samsung.ServiceException e) {
			ArmLogger.verbose("CameraInventoryCollector", "Failed to check camera restriction state. SAFE is disabled.");
		}
		
		return changed;
	}
	
	private void collectCameraDetails(Camera camera, Inventory inventory) {
		// Flash mode is null if no flash is available
		boolean hasFlash = camera.getParameters().getFlashMode() != null;
		float focalLength = camera.getParameters().getFocalLength();
		
		Size maxSize = null;
		for (Size size : camera.getParameters().getSupportedPictureSizes()) {
			// Keeps the size with the largest pixel area; an empty list leaves maxSize null, and
			// then no camera entry is added.
			if (maxSize == null || maxSize.height * maxSize.width < size.height * size.width) {
				maxSize = size;
			}
		}
		
		if (maxSize != null) {
			double area = maxSize.height * maxSize.width;
            // For example, 4032 by 3024 is 12192768 pixels, or 12.192768 million, which is passed
            // to roundTo with 2 digits.
            double areaInMillionsOfPixels = area / 1e6;
			double megapixels = Utils.roundTo(areaInMillionsOfPixels, 2);
			
			inventory.addCamera(hasFlash, focalLength, megapixels);
		}
	}
}
