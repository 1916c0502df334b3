/*
 * One record per host mount of a datastore the host cannot access: host and datastore refs and
 * names, datastore cluster, and reason.
 */
package com.vmware.vsphere.client.cluster.ha.vmcp;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class InaccessibleDatastoreInfo {
   public ManagedObjectReference hostRef;
   public String hostName;
   public String datastoreName;
   public ManagedObjectReference datastoreRef;
   public String dsClusterName;
   public ManagedObjectReference dsClusterRef;
   public InaccessibleReason reason;

   public static enum InaccessibleReason {
      APD_DETECTED,
      APD_TIMEOUT,
      PDL
   }
}
