/*
 * Exposes an Exchange account policy through typed getters over the shared policy node, re-reading
 * each item on every call, and validates the items an account needs to connect. Optional items
 * fall back to defaults: numeric peak settings to 0, the general sync window to UNKNOWN and the
 * calendar sync window to TWO_WEEKS.
 */
package com.welririo.client.engine.d.b.app;

import android.text.TextUtils;

import com.welririo.common.Constants.CheckInInterval;
import com.welririo.common.Constants.ExpiryPeriod;
import com.welririo.common.Constants.LogRetention;
import com.welririo.common.Constants.MessageType;
import com.welririo.common.Constants.SyncMode;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;

public class ExchangeAccountPolicy2 extends PolicyData {
	/* package scope */ExchangeAccountPolicy2(MessageNode policyNode) {
		super(policyNode);
	}

	public String getDomain() {
		return node.getString("Domain");
	}

	public String getUserName() {
		return node.getString("UserName");
	}

	public String getServer() {
		return node.getString("Server");
	}

	public String getEmail() {
		return node.getString("Email");
	}

	public String getAccountName() {
		return node.getString("AccountName");
	}

	public boolean isSyncCalendar() {
		return node.getBoolean("SyncCalendar");
	}

	public boolean isSyncContacts() {
		return node.getBoolean("SyncContacts");
	}

	public boolean isSyncTasks() {
		return node.getBoolean("SyncTasks");
	}

	public boolean isSyncNotes() {
		return node.getBoolean("SyncNotes");
	}

	public boolean isUseSsl() {
		return node.getBoolean("UseSSL");
	}

	public boolean isDefaultAccount() {
		return node.getBoolean("DefaultAccount");
	}

	public ExpiryPeriod getDaysToSync() {
		// A missing DaysToSync becomes ExpiryPeriod.UNKNOWN, while a missing DaysToSyncCalendar in
		// the next getter becomes LogRetention.TWO_WEEKS, so the two windows default differently.
		final Integer days = node.getInteger("DaysToSync");
		return days == null ? ExpiryPeriod.UNKNOWN : ExpiryPeriod.fromDays(days);
	}

	public LogRetention getDaysToSyncCalendar() {
		final Integer days = node.getInteger("DaysToSyncCalendar");
		return days == null ? LogRetention.TWO_WEEKS : LogRetention.fromDays(days);
	}

	public CheckInInterval getPeakSchedule() {
		// The raw string, null included, is handed to fromValue, so a missing item resolves
		// however fromValue treats it; OffPeakSchedule and RoamingSetting work the same way.
		return CheckInInterval.fromValue(node.getString("PeakSchedule"));
	}

	public CheckInInterval getOffPeakSchedule() {
		return CheckInInterval.fromValue(node.getString("OffPeakSchedule"));
	}

	public SyncMode getRoamingSetting() {
		return SyncMode.fromValue(node.getString("RoamingSetting"));
	}

	public int getPeakStart() {
		// A missing value reads as 0, which callers cannot tell apart from an explicit 0; PeakEnd
		// and PeakDays follow the same rule.
		Integer peakStart = node.getInteger("PeakStart");
		return peakStart == null ? 0 : peakStart;
	}

	public int getPeakEnd() {
		Integer peakEnd = node.getInteger("PeakEnd");
		return peakEnd == null ? 0 : peakEnd;
	}

	public int getPeakDays() {
		Integer peakDays = node.getInteger("PeakDays");
		return peakDays == null ? 0 : peakDays;
	}

	public String getPassword() {
		// Empty and missing passwords both return null.
		String password = node.getString("Password");
		return TextUtils.isEmpty(password) ? null : password;
	}

	@Override
	public void validate() throws MissingItemException {
		// The first empty item in the order Email, UserName, Server is the one reported; Domain
		// and Password are optional.
		if (TextUtils.isEmpty(getEmail())) {
			throw new MissingItemException("Email", MessageType.POLICY_DEPLOYMENT);
		} else if (TextUtils.isEmpty(getUserName())) {
			throw new MissingItemException("UserName", MessageType.POLICY_DEPLOYMENT);
		} else if (TextUtils.isEmpty(getServer())) {
			throw new MissingItemException("Server", MessageType.POLICY_DEPLOYMENT);
		}
	}
}
