/*
 * Builds the application deployment status message under the AFW message type, where entries are
 * keyed by package name rather than by deployment ID. createPackageDeployment appends an
 * ApplicationDeployment child holding PackageName and returns a PackageDeployment view over that
 * child. getPackageDeployments wraps every such child again. The base class's createRecord and
 * getRecords use the same ApplicationDeployment child name, so both kinds of view see the same
 * entries.
 */
package com.welririo.client.engine.action;

import com.welririo.client.engine.app.CloneableMessage;
import com.welririo.client.engine.app.MessageNode;
import com.welririo.common.Constants.MessageType;

import java.util.ArrayList;
import java.util.List;

public class AfwApplicationDeployment extends ApplicationDeployment {

    /**
     * Both newInstance and duplicate are overridden to return copyAfw, so every copy path yields
     * this subclass; without the duplicate override, ApplicationDeployment.duplicate would build a
     * plain ApplicationDeployment.
     */
    @Override
    protected CloneableMessage newInstance() {
        return copyAfw();
    }

    @Override
    protected ApplicationDeployment duplicate() {
        return copyAfw();
    }

    public AfwApplicationDeployment(String identifier) {
        super(MessageType.AFW_APP_DEPLOYMENT_STATUS, identifier);
    }

    private AfwApplicationDeployment(AfwApplicationDeployment other, String identifier) {
        super(other, identifier);
    }

    protected AfwApplicationDeployment copyAfw() {
        return new AfwApplicationDeployment(this, getIdentifier());
    }

    public PackageDeployment createPackageDeployment(String packageName) {
        MessageNode subNode = node.addSubNode("ApplicationDeployment");
        subNode.addSubNode("PackageName", packageName);
        return new PackageDeployment(subNode);
    }

    public List<PackageDeployment> getPackageDeployments() {
        List<PackageDeployment> list = new ArrayList<PackageDeployment>();
        List<MessageNode> subNodes = node.getNodes("ApplicationDeployment");
        for (MessageNode subNode : subNodes) {
            list.add(new PackageDeployment(subNode));
        }
        return list;
    }

    public final class PackageDeployment extends DeploymentRecord {
        private PackageDeployment(MessageNode node) {
            super(node);
        }

        public String getPackageName() {
            return node.getString("PackageName");
        }

        /**
         * Two views are equal when their PackageName values match, so a view built for a package
         * matches the entry for that package in a list from getPackageDeployments.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof PackageDeployment ?
                    ((PackageDeployment) obj).getPackageName().equals(getPackageName()) : false;
        }

        @Override
        public int hashCode() {
            return getPackageName().hashCode();
        }
    }
}
