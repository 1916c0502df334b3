/*
 * Holds one row of a remediation tree: a host name and icon, a description and its icon, and an id
 * with a parent id that place the row under another node. The two ids are fixed when the node is
 * built and may be null, while the four display strings stay null until their setters are called.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate.tree;

public class RemediateNode {
    private String hostName;
    private String hostIcon;
    private String description;
    private String descriptionIcon;
    private Integer parentId;
    private Integer id;

    /**
     * This is the only place the ids are set, since neither has a setter, so a node cannot be
     * moved under another parent after it is created.
     */
    public RemediateNode(Integer parentId, Integer id) {
        this.parentId = parentId;
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionIcon(String descriptionIcon) {
        this.descriptionIcon = descriptionIcon;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setHostIcon(String hostIcon) {
        this.hostIcon = hostIcon;
    }

    public String getHostName() {
        return this.hostName;
    }

    public String getHostIcon() {
        return this.hostIcon;
    }

    public Integer getParentId() {
        return this.parentId;
    }

    public Integer getId() {
        return this.id;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDescriptionIcon() {
        return this.descriptionIcon;
    }
}
