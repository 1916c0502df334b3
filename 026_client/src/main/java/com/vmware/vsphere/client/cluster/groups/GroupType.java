/*
 * Lists the two kinds of group: VM groups and host groups.
 */
package com.vmware.vsphere.client.cluster.groups;

public enum GroupType {
   vmGroup,
   hostGroup
}
