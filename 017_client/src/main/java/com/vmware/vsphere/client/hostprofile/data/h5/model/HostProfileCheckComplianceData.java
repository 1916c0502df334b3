/*
 * Cluster query binding that reads the cluster's host references and returns the cluster's own
 * reference from the provider.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.LinkedHashSet;
import java.util.Set;

@QueryBinding("ClusterComputeResource")
public class HostProfileCheckComplianceData extends IdentifiableQueryBinding {

   @Property("ClusterComputeResource/host")
   public transient ManagedObjectReference[] associatedHosts;

   /**
    * Copies the hosts into an insertion-ordered set, dropping duplicates by equals; a null hosts
    * array yields an empty set. Example: hosts A, B, A give the set A, B. A new set is built on
    * each call.
    */
   public Set<ManagedObjectReference> getAssociatedHostsSet() {
      Set<ManagedObjectReference> associatedHostsSet = new LinkedHashSet<ManagedObjectReference>();
      if (associatedHosts != null) {
         for (ManagedObjectReference host : associatedHosts) {
            associatedHostsSet.add(host);
         }
      }
      return associatedHostsSet;
   }

   public ManagedObjectReference getClusterMor() {
      return (ManagedObjectReference)provider;
   }
}
