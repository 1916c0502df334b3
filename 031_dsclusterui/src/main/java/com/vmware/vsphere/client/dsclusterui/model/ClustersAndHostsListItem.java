package com.vmware.vsphere.client.dsclusterui.model;

/**
 * A cluster or standalone host of the datastore cluster wizard's list: whether it is selected, sees
 * every selected datastore, and can take part in I/O load balancing.
 */
public class ClustersAndHostsListItem {
   public String id;
   public String name;
   public String icon;
   public boolean isSelected;
   public boolean isFullyConnected;
   public boolean isIOLoadBalanceCapable;
}
