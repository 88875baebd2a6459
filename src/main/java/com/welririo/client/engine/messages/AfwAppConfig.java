/*
 * Wraps an app-configuration message that lists applications, each with a package name and a set
 * of runtime permissions mapped to grant states. process requires at least one Application node,
 * and every application must have a non-empty PackageName. Permissions are never checked there.
 * Entries are thin views over child nodes and are rebuilt on each getApplications call.
 */
package com.welririo.client.engine.messages;

import android.text.TextUtils;

import com.welririo.client.engine.app.Message;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.client.engine.app.MissingItemException;
import com.welririo.common.Constants.MessageType;
import com.welririo.common.Constants.PermissionGrantState;

import java.util.ArrayList;
import java.util.List;

public class AfwAppConfig extends Message {

    public AfwAppConfig(final MessageNode node) {
        super(node, MessageType.AFW_APP_CONFIG);
    }


    /**
     * Returns a new list on every call, so callers can modify it freely; each entry reads its
     * values from its node on demand.
     */
    public List<ApplicationEntry> getApplications() {
        final List<ApplicationEntry> result = new ArrayList<>();

        for (final MessageNode applicationNode : node.getNodes("Application")) {
            result.add(new ApplicationEntry(applicationNode));
        }

        return result;
    }

    @Override
    public void process() throws MissingItemException {
        final List<ApplicationEntry> applications = getApplications();
        // An empty list covers both a message with no Application nodes and a message with no
        // matching children at all.
        if (applications.isEmpty()) {
            throw new MissingItemException("Application", MessageType.AFW_APP_CONFIG);
        }

        for (final ApplicationEntry application : applications) {
            if (TextUtils.isEmpty(application.getPackageName())) {
                throw new MissingItemException("PackageName", MessageType.AFW_APP_CONFIG);
            }
        }
    }

    public class ApplicationEntry {

        private MessageNode node;

        public ApplicationEntry(final MessageNode node) {
            this.node = node;
        }

        public String getPackageName() {
            return node.getString("PackageName");
        }

        /**
         * Each child of the RuntimePermissions node becomes one entry, whatever the child's own
         * name.
         */
        public List<PermissionEntry> getRuntimePermissions() {
            final MessageNode permissionList = node.getNode("RuntimePermissions");

            final List<PermissionEntry> result = new ArrayList<>();

            for (MessageNode permissionNode : permissionList.getChildren()) {
                result.add(new PermissionEntry(permissionNode));
            }
            return result;
        }

    }

    public class PermissionEntry {

        private MessageNode node;

        public PermissionEntry(MessageNode node) {
            this.node = node;
        }

        public String getName() {
            // The permission name is the child node's own text value, not a named subfield.
            return node.getValue();
        }

        public PermissionGrantState getValue() {
            // The grant state comes from the child's "@Value" attribute, read as an integer code
            // and mapped through fromCode.
            return PermissionGrantState.fromCode(node.getInteger("@Value").intValue());
        }
    }
}
