/*
 * Mutable tree node for one privilege or group, with ordered children.
 */
package com.vmware.vsphere.client.h5.admin.model;

import java.util.TreeSet;

public class PrivilegeNode {
   public String id;
   public String name;
   public String label;
   public String group;
   public TreeSet<PrivilegeNode> childNodes;
}
