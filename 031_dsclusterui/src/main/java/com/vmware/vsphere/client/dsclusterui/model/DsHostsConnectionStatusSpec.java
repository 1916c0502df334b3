package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

/**
 * Holds information for the hosts checked in the Add host to datastore cluster
 * Summary Page.
 */
public class DsHostsConnectionStatusSpec {
   /**
    * A single list; no order or uniqueness is enforced here.
    */
   public List<ManagedObjectReference> hostsAndClusters;
}
