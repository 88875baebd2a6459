/*
 * Builds and queries a tree of named nodes, where each node can hold a string value and attribute
 * nodes are marked children of element nodes. Children live in a TreeSet ordered by
 * NodeComparator, which never treats two distinct nodes as equal. This lets siblings share names,
 * and contains/remove find only the exact instance. Slash-separated paths such as "General/@id"
 * are resolved by getNodes(), and the typed getters, setSubNodeValue() and getOrCreateNode() build
 * on it, while addSubNode() creates missing steps. Links are made through setParent(), which the
 * constructors call, so parent pointers and child sets stay in step.
 */
package com.welririo.client.engine.app;

import android.text.TextUtils;

import com.welririo.client.engine.messages.PathException;
import com.welririo.common.log.ArmLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This is the root class for the hierarchical data structure that represents the contents of messages.
 *
 */
public class MessageNode implements Serializable, Cloneable {

    /**
     * One comparator instance is shared by the child sets of all nodes.
     */
    private static NodeComparator comparator = new NodeComparator();

    /**
     * Process-wide source of tie-break numbers. It increments before returning, so numbers start
     * at 1 and 0 can mean "not yet numbered".
     */
    private static final AtomicLong orderCounter = new AtomicLong();

    /**
     * Tie-break number assigned on first use by getOrder(). It is transient, so a deserialized
     * node gets a fresh number when it is next compared.
     */
    private transient long order;

    private MessageNode parent;
    private String name;
    protected boolean attribute;
    protected String value;
    /**
     * Sorted by "@"+name for attributes and by plain name for elements. Iteration, toString() and
     * serialization follow that order, not insertion order.
     */
    private SortedSet<MessageNode> children;

    /**
     * @throws IllegalArgumentException
     *         if aName is null
     */
    public MessageNode(MessageNode aParent, String aName) {
        this(aParent, aName, false);
        ArmLogger.verbose("MessageNode", "new MessageNode(): " + (aParent == null ? "/" : aParent.getPath() + " ## ") + aName);
    }

    /**
     * @throws IllegalArgumentException
     *         if aName is null
     */
    public MessageNode(MessageNode aParent, String aName, String aValue) {
        this(aParent, aName, false);
        ArmLogger.verbose("MessageNode", "new MessageNode(): " + (aParent == null ? "/" : aParent.getPath() + " ## ") + aName);
        setValue(aValue);
    }

    /**
     * Every constructor ends here. The attribute flag and name are set before setParent() because
     * the parent's comparator reads them when this node is inserted into its set.
     */
    private MessageNode(MessageNode aParent, String aName, boolean aIsAttribute) {
        if (aName == null) {
            throw new IllegalArgumentException("Node name cannot be null!");
        }
        attribute = aIsAttribute;
        children = new TreeSet<>(comparator);
        name = aName;
        setParent(aParent);
    }


    public SortedSet<MessageNode> getChildren() {
        return children;
    }

    /**
     * Numbers are handed out lazily. Two same-named siblings with equal hash codes are therefore
     * ordered by which one was first asked for its number, for example 7 before 8.
     */
    private long getOrder() {
        if (order == 0) {
            order = orderCounter.incrementAndGet();
        }
        return order;
    }

    public MessageNode getParent() {
        return parent;
    }

    /**
     * Removes the node from the old parent's set, adds it to the new one unless it is already
     * there, and then updates the pointer. Passing null only unlinks the node.
     */
    public void setParent(MessageNode aParent) {
        if (parent != null) {
            parent.getChildren().remove(this);
        }
        if (aParent != null && !aParent.children.contains(this)) {
            aParent.children.add(this);
        }
        parent = aParent;
    }

    public boolean isAttribute() {
        return attribute;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String aValue) {
        // An attribute given a null or empty value is removed from its parent instead of storing
        // the value, so no attribute stays in the tree without one.
        if (TextUtils.isEmpty(aValue) && attribute) {
            detach();
        } else {
            value = aValue;
        }
    }

    /**
     * Sets the value of the node at the given path, creating the node if it does not exist.
     *
     * @return false if the node does not exist and would be an attribute with a null value, true otherwise
     */
    public boolean setSubNodeValue(String aPath, String aValue) {
        ArmLogger.verbose("MessageNode", "setSubNodeValue(): " + getPath() + " ## " + aPath);
        MessageNode node = getNode(aPath);
        if (node == null) {
            String[] elements = aPath.split("/");
            // Example: with no node at "Device/@id", passing null returns false and creates
            // nothing, while a non-null value builds Device and the attribute.
            if (aValue == null && elements[elements.length - 1].startsWith("@")) {
                /*
                 * return value is false if an attribute node would have to be created but the value to set is null.
                 */
                return false;
            } else {
                addSubNode(aPath, aValue);
            }
        } else {
            // An existing attribute that receives null or "" is detached through setValue().
            node.setValue(aValue);
        }
        return true;
    }

    public boolean setSubNodeValue(String aPath, Object aValue) {
        // Non-null objects become text through String.valueOf, so 15 becomes "15". Null stays null
        // so the attribute rules still apply.
        return setSubNodeValue(aPath, aValue == null ? null : String.valueOf(aValue));
    }

    /**
     * @throws NullPointerException
     *         if parent node is null (cannot detach node from null parent node)
     */
    public void detach() {
        parent.getChildren().remove(this);
        parent = null;
    }

    public String getPath() {
        Stack<String> path = new Stack<>();
        MessageNode node = this;
        while (node != null) {
            path.push(node.attribute ? "@" + node.name : node.name);
            node = node.parent;
        }
        StringBuilder builder = new StringBuilder();
        while (!path.empty()) {
            builder.append('/').append(path.pop());
        }
        return builder.toString();
    }

    public MessageNode addSubNode(String aPath, String aValue) {
        // Only one leading slash is stripped so the split does not start with an empty segment.
        // The path stays relative to this node.
        if (aPath.startsWith("/")) {
            aPath = aPath.replaceFirst("/", "");
        }
        String[] path = aPath.split("/");
        // This is checked before anything is built, so a null attribute value fails without
        // leaving half-created parent nodes.
        if (aValue == null && path[path.length - 1].startsWith("@")) {
            throw new PathException(path, path.length - 1, "Attribute value is null!");
        }
        MessageNode node = this;
        for (int i = 0; i < path.length - 1; i++) {
            // Attributes cannot have children, so an "@" segment before the last one is rejected,
            // and the root's tree dump is passed to the exception.
            if (path[i].startsWith("@")) {
                throw new PathException(path, i, getRoot().toString());
            }
            // Existing intermediate nodes are reused, but getNode() throws if a step names several
            // siblings.
            MessageNode nextNode = node.getNode(path[i]);
            if (nextNode == null) {
                nextNode = new MessageNode(node, path[i]);
            }
            node = nextNode;
        }
        // The last segment is always created new even when a same-named sibling exists, so adding
        // "Item" twice gives two Item children.
        String name = path[path.length - 1];
        if (name.startsWith("@")) {
            return new AttributeNode(node, name.replaceFirst("@", ""), aValue);
        } else {
            return new MessageNode(node, name, aValue);
        }
    }

    public MessageNode addSubNode(String aPath, Object aValue) {
        return addSubNode(aPath, aValue == null ? null : String.valueOf(aValue));
    }

    public MessageNode addSubNode(String aPath) {
        return addSubNode(aPath, null);
    }

    /**
     * Null when the node or its value is missing; a non-numeric value throws
     * NumberFormatException.
     */
    public Long getLong(String aPath) {
        String longString = getString(aPath);
        return longString == null ? null : Long.parseLong(longString);
    }

    public Integer getInteger(String aPath) {
        String integerString = getString(aPath);
        return integerString == null ? null : Integer.parseInt(integerString);
    }

    /**
     * Only "1" or any casing of "true" gives true. A missing node, empty text or any other value
     * gives false.
     */
    public boolean getBoolean(String aPath) {
        String booleanString = getString(aPath);
        return !TextUtils.isEmpty(booleanString) && ("1".equals(booleanString) || "true".equalsIgnoreCase(booleanString));
    }

    public String getString(String aPath) {
        MessageNode node = getNode(aPath);
        return node != null ? node.getValue() : null;
    }

    public Float getFloat(String aPath) {
        String longString = getString(aPath);
        return longString == null ? null : Float.parseFloat(longString);
    }

    public MessageNode getOrCreateNode(String aSubNodePath, boolean aCreateIfNotFound) {
        MessageNode node = getNode(aSubNodePath);
        // Creation goes through addSubNode() with a null value, so a missing attribute path throws
        // PathException instead of returning null.
        return node == null && aCreateIfNotFound ? addSubNode(aSubNodePath, null) : node;
    }

    public MessageNode getNode(String aSubNodePath) {
        List<MessageNode> nodes = getNodes(aSubNodePath);
        // A path that ends on several same-named siblings is an error here; callers that want all
        // of them use getNodes().
        if (nodes.size() > 1) {
            String[] path = aSubNodePath.split("/");
            throw new PathException(path, path.length - 1, getRoot().toString());
        }
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /**
     * Resolves the path one segment at a time from this node, searching only the children of the
     * first node found so far. The last segment may match several nodes, and a missing step yields
     * an empty list.
     */
    public List<MessageNode> getNodes(String aSubNodePath) {
        List<MessageNode> nodes = new ArrayList<>();
        nodes.add(this);
        String[] elements = aSubNodePath.split("/");
        for (int i = 0; i < elements.length; i++) {
            String name = elements[i];
            if (elements[i].startsWith("@")) {
                name = name.replaceFirst("@", "");
            }
            // Segments starting with "@" match only attribute children and others match only
            // element children, so "id" and "@id" are distinct.
            nodes = filterNodes(nodes.get(0).getChildren(), name, elements[i].startsWith("@"));
            // Several matches at an intermediate step are ambiguous and throw PathException, for
            // example two WiFi nodes when resolving "WiFi/Configuration".
            if (nodes.size() > 1 && i < elements.length - 1) {
                throw new PathException(elements, i, getRoot().toString());
            }
            if (nodes.isEmpty()) {
                break;
            }
        }
        return nodes;
    }

    public MessageNode getRoot() {
        MessageNode root = this;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }

    private List<MessageNode> filterNodes(SortedSet<MessageNode> aInput, String aName, boolean aIsAttribute) {
        List<MessageNode> filtered = new ArrayList<>();
        for (MessageNode potential : aInput) {
            if (potential.isAttribute() == aIsAttribute && potential.getName().equals(aName)) {
                filtered.add(potential);
            }
        }
        return filtered;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendTree(builder, this);
        return builder.toString();
    }

    /**
     * Walks depth-first, writing one line per node: a two-space prefix, the full path and any
     * non-empty value, with children in comparator order.
     */
    private void appendTree(StringBuilder aBuilder, MessageNode aNode) {
        aBuilder.append("  ").append(aNode.getPath());
        if (!TextUtils.isEmpty(aNode.getValue())) {
            aBuilder.append(" ## ").append(aNode.getValue());
        }
        aBuilder.append("\n");
        for (MessageNode node : aNode.getChildren()) {
            appendTree(aBuilder, node);
        }
    }

    /**
     * Copies the subtree into a new parentless tree and leaves this one untouched. An attribute
     * root becomes a detached AttributeNode with the same value.
     */
    public MessageNode cloneTree() {
        MessageNode copy;
        if (attribute) {
            copy = new AttributeNode(null, name, value);
        } else {
            copy = new MessageNode(null, name);
            copyChildren(copy, children);
        }
        return copy;
    }

    /**
     * The constructors link each copy into aParentNode, so the copied tree gets the same
     * comparator ordering as the source.
     */
    private void copyChildren(MessageNode aParentNode, SortedSet<MessageNode> aSource) {
        for (MessageNode node : aSource) {
            // new MessageNode() is used so that the new node is added as a child of aParentNode automatically
            MessageNode newNode = node.isAttribute() ? new AttributeNode(aParentNode, node.getName(), node.getValue()) : new MessageNode(aParentNode, node.getName(), node.getValue());
            copyChildren(newNode, node.getChildren());
        }
    }

    /**
     * Raw Comparator over MessageNode. It is Serializable so the sorted child sets can be
     * serialized along with their nodes.
     */
    private static class NodeComparator implements Serializable, Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareNodes((MessageNode) lhs, (MessageNode) rhs);
        }

        public int compareNodes(MessageNode aNode1, MessageNode aNode2) {
            // Attributes compare as "@"+name, so "@id" sorts apart from an element named "id".
            String lhs = (aNode1.attribute ? "@" : "") + aNode1.name;
            String rhs = (aNode2.attribute ? "@" : "") + aNode2.name;
            int result = lhs.compareTo(rhs);
            // If two node names are equal, their hashcodes and then their creation order are compared to prevent them
            // being identified as equal, which in turn allows multiple nodes with the same name as siblings.
            if (result != 0 || aNode1 == aNode2) {
                return result;
            }
            // Ties are broken by hashCode and then by order number. Zero is returned only for the
            // same instance, which keeps same-named siblings distinct in the TreeSet.
            result = Integer.compare(aNode1.hashCode(), aNode2.hashCode());
            return result != 0 ? result : Long.compare(aNode1.getOrder(), aNode2.getOrder());
        }
    }

    /**
     * Attribute child whose value is assigned directly at construction, bypassing setValue(), so
     * an empty string is stored instead of detaching the node.
     */
    public static class AttributeNode extends MessageNode {

        /**
         * @throws IllegalArgumentException
         *         if aValue is null
         */
        public AttributeNode(MessageNode aParent, String aName, String aValue) {
            super(aParent, aName, true);
            if (aValue == null) {
                throw new IllegalArgumentException("An attribute node must have a value!");
            }
            if (aParent == null) {
                ArmLogger.warn("MessageNode", "new AttributeNode(): parent == null, aName=" + aName + ", aValue=" + aValue);
            }
            ArmLogger.verbose("MessageNode", "new AttributeNode(): " + (aParent == null ? "/@" : aParent.getPath() + " ## @") + aName + " ## " + aValue);
            value = aValue;
        }
    }
}
