/*
 * A plain data holder with no logic: every field is set either through the full constructor or one
 * setter at a time, and the getters return the values unchanged. The constructor's parameter order
 * matches the field order, so code that reads table columns by position must pass them in that
 * same order. Ids are strings, while type, mode, status and category are ints.
 */
package com.quadalix.impella.model;

/**
 * A user's own node: a favourite (mode 1), a playlist (mode 2) or a playlist item (mode 3), as
 * stored in the user_node table, whose columns the fields follow in order.
 */
public class UserNode {

    String id;
    int type;
    String name;
    String parentMenuId;
    String refNodeId;
    int mode;
    int status;
    String nodeId;
    int category;

    /**
     * Leaves the strings null and the ints 0; a node built this way has mode 0, which is none of
     * the three listed modes until setMode is called.
     */
    public UserNode() {
    }

    /**
     * Takes nine arguments, with several ints in a row (type, then mode, status and category), so
     * arguments passed in the wrong order still compile.
     */
    public UserNode(String id, int type, String name, String parentMenuId, String refNodeId, int mode, int status, String nodeId, int category) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.parentMenuId = parentMenuId;
        this.refNodeId = refNodeId;
        this.mode = mode;
        this.status = status;
        this.nodeId = nodeId;
        this.category = category;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentMenuId() {
        return parentMenuId;
    }

    public void setParentMenuId(String parentMenuId) {
        this.parentMenuId = parentMenuId;
    }

    public String getRefNodeId() {
        return refNodeId;
    }

    public void setRefNodeId(String refNodeId) {
        this.refNodeId = refNodeId;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }
}
