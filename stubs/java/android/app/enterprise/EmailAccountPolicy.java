// Stand-in for Samsung Knox SDK's android.app.enterprise.EmailAccountPolicy (POP/IMAP e-mail accounts), state kept in memory.
package android.app.enterprise;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EmailAccountPolicy {
    private final EnterpriseDeviceManager edm;
    private final Context context;
    private final List<EmailAccount> accounts = new ArrayList<>();
    private long nextId = 1;

    /**
     * One e-mail account's settings.
     */
    public static class EmailAccount {
        public long id;
        public String emailAddress;
        public String protocol;
        public String serverAddress;
        public int serverPort;
        public String login;
        public String password;
        public String outgoingServerAddress;
        public int outgoingServerPort;
        public String outgoingLogin;
        public String outgoingPassword;
        public boolean useSsl;
        public boolean useTls;
        public boolean outgoingUseSsl;
        public boolean outgoingUseTls;
        public String accountName;
        public String senderName;
        public boolean isDefault;
    }

    EmailAccountPolicy(EnterpriseDeviceManager edm, Context context) {
        this.edm = edm;
        this.context = context;
    }

    private EmailAccount find(long accountId) {
        for (EmailAccount account : accounts) {
            if (account.id == accountId) {
                return account;
            }
        }
        return null;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public long getAccountId(String login, String serverAddress, String protocol) {
        edm.enforceLicense();
        for (EmailAccount account : accounts) {
            if (same(account.login, login) && same(account.serverAddress, serverAddress) && same(account.protocol, protocol)) {
                return account.id;
            }
        }
        return -1;
    }

    /**
     * The account is created at once; its id is delivered with the EMAIL_ACCOUNT_ADD_RESULT
     * broadcast, so 0 is returned (creation pending). -1 means the account was refused.
     */
    public long addNewAccount(String emailAddress, String protocol, String serverAddress, int serverPort,
                              String login, String password, String outgoingProtocol, String outgoingServerAddress,
                              int outgoingServerPort, String outgoingLogin, String outgoingPassword,
                              boolean outgoingUseSsl, boolean outgoingUseTls, boolean outgoingFlag,
                              boolean useSsl, boolean useTls, boolean incomingFlag, String signature, boolean isDefault) {
        edm.enforceLicense();
        if (emailAddress == null || protocol == null || serverAddress == null) {
            return -1;
        }
        EmailAccount account = new EmailAccount();
        account.id = nextId++;
        account.emailAddress = emailAddress;
        account.protocol = protocol;
        account.serverAddress = serverAddress;
        account.serverPort = serverPort;
        account.login = login;
        account.password = password;
        account.outgoingServerAddress = outgoingServerAddress;
        account.outgoingServerPort = outgoingServerPort;
        account.outgoingLogin = outgoingLogin;
        account.outgoingPassword = outgoingPassword;
        account.outgoingUseSsl = outgoingUseSsl;
        account.outgoingUseTls = outgoingUseTls;
        account.useSsl = useSsl;
        account.useTls = useTls;
        account.isDefault = isDefault;
        accounts.add(account);

        Intent result = new Intent("edm.intent.action.EMAIL_ACCOUNT_ADD_RESULT");
        result.setPackage(context.getPackageName());
        result.putExtra("result", 0);
        result.putExtra("account_id", account.id);
        result.putExtra("email_id", account.emailAddress);
        result.putExtra("receive_host", account.serverAddress);
        result.putExtra("protocol", account.protocol);
        context.sendBroadcast(result);
        return 0;
    }

    public EmailAccount getAccountDetails(long accountId) {
        edm.enforceLicense();
        return find(accountId);
    }

    public boolean setAccountName(String accountName, long accountId) {
        edm.enforceLicense();
        EmailAccount account = find(accountId);
        if (account == null) {
            return false;
        }
        account.accountName = accountName;
        return true;
    }

    public boolean setSenderName(String senderName, long accountId) {
        edm.enforceLicense();
        EmailAccount account = find(accountId);
        if (account == null) {
            return false;
        }
        account.senderName = senderName;
        return true;
    }

    public boolean setAsDefaultAccount(long accountId) {
        edm.enforceLicense();
        EmailAccount account = find(accountId);
        if (account == null) {
            return false;
        }
        for (EmailAccount other : accounts) {
            other.isDefault = other == account;
        }
        return true;
    }

    public boolean deleteAccount(long accountId) {
        edm.enforceLicense();
        return accounts.remove(find(accountId));
    }

    public void removePendingAccount(String emailAddress, String protocol, String serverAddress) {
        edm.enforceLicense();
        for (Iterator<EmailAccount> it = accounts.iterator(); it.hasNext(); ) {
            EmailAccount account = it.next();
            if (same(account.emailAddress, emailAddress) && same(account.protocol, protocol) && same(account.serverAddress, serverAddress)) {
                it.remove();
            }
        }
    }
}
