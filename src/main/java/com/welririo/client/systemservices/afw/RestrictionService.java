/*
 * Contract for reading and writing user restrictions and system-app state while the app is device
 * or profile owner, with failures reported as PolicyException.
 */
package com.welririo.client.systemservices.afw;

import android.annotation.TargetApi;

import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.systemservices.devicepolicy.PolicyException;
import com.welririo.common.Constants.PolicyState;
import com.welririo.common.Constants.UserRestriction;

import java.util.List;

@TargetApi(21)
public interface RestrictionService {
  void clearRestrictions() throws PolicyException;

  void setRestrictionState(UserRestriction aType, PolicyState aValue) throws PolicyException;

  PolicyState getRestrictionState(UserRestriction aType) throws PolicyException;

  void setAllowedSystemApplications(final List<MessageNode> aApps) throws PolicyException;

  void setBlacklistedSystemApplications(final List<MessageNode> aApps) throws PolicyException;

  /**
   * True when at least one restriction is currently in its applied state.
   */
  boolean areRestrictionsApplied() throws PolicyException;

  /**
   * Merges all stored restriction settings and applies the result in one call.
   */
  void applyAggregateRestrictions() throws PolicyException;
}
