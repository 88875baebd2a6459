/*
 * Interface for e-mail accounts kept as mailboxes: list them as SyncAccountRecord entries, create
 * one from protocol, server, SSL, retention, sync and check-interval settings, update one by
 * timestamp and account id, delete one by account number, or remove all. Every call declares
 * ServiceException.
 */
package com.welririo.client.samsung;

import com.welririo.client.engine.container.SyncAccountRecord;
import com.welririo.common.Constants.CheckInInterval;
import com.welririo.common.Constants.ExpiryPeriod;
import com.welririo.common.Constants.LogRetention;
import com.welririo.common.Constants.SyncMode;

import java.util.List;

public interface MailboxManager {

    boolean removeAccounts() throws ServiceException;

    List<SyncAccountRecord> getMailboxes() throws ServiceException;

    boolean updateEmailAccount(long aTimeStamp, String aResultAccountId) throws ServiceException;

    boolean deleteEmailAccount(String aAccountNumber) throws ServiceException;

    /**
     * Calendar, contact, notes and task sync are separate flags; check intervals come as two
     * CheckInInterval values plus three plain int parts.
     */
    boolean createEmailAccount(String aProtocol, String aDomainName, String aUserName, String aPassword, String aServerHost,
                               ExpiryPeriod aEmailDataRetention, boolean aSslEnabled,
                               boolean aAllowCalendarSync, boolean aAllowContactSync, boolean aAllowNotesSync, boolean aAllowTasksSync,
                               boolean aDeliveryEmailNotification, CheckInInterval aCheckIntervalRoaming,
                               CheckInInterval aCheckIntervalOffPeak, int aCheckIntervalPart1, int aCheckIntervalPart2, int aCheckIntervalPart3,
                               SyncMode aSyncMode, String aEmailSyncSchedule, LogRetention aSyncLogs, String aEmailSignature) throws ServiceException;

}
