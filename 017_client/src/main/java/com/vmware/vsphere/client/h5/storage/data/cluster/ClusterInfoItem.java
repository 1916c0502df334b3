/*
 * Carries a cluster's name as a single public mutable field.
 */
package com.vmware.vsphere.client.h5.storage.data.cluster;

public class ClusterInfoItem {
   public String name;
}
