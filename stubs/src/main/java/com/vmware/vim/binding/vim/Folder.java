// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.cluster.ConfigSpecEx;
import com.vmware.vim.binding.vim.host.ConnectSpec;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;

@com.vmware.vim.binding.vmodl.wsdlName("Folder")
public interface Folder extends ManagedEntity {
   TypeName[] getChildType();
   ManagedObjectReference[] getChildEntity();
   ManagedObjectReference moveInto(ManagedObjectReference[] list);
   ManagedObjectReference createFolder(String name);
   ManagedObjectReference createDatacenter(String name);
   ManagedObjectReference createClusterEx(String name, ConfigSpecEx spec);
   ManagedObjectReference createStoragePod(String name);
   ManagedObjectReference createDistributedVirtualSwitch(DistributedVirtualSwitch.CreateSpec spec);
   ManagedObjectReference unregisterAndDestroy();
   ManagedObjectReference addStandaloneHost(ConnectSpec spec, ComputeResource.ConfigSpec compResSpec, boolean addConnected, String license);
   ManagedObjectReference addStandaloneHostWithAdminDisabled(ConnectSpec spec, ComputeResource.ConfigSpec compResSpec, boolean addConnected, String license);
   LifecycleOperationResult verifyLifecycleCompatibility(ManagedObjectReference cluster, ManagedObjectReference[] hosts, ConnectSpec[] newHosts);
   ManagedObjectReference batchAddHostsToCluster(ManagedObjectReference cluster, NewHostSpec[] newHosts, ManagedObjectReference[] existingHosts, ComputeResource.ConfigSpec compResSpec, String desiredState);
   ManagedObjectReference registerVm(String path, String name, Boolean asTemplate, ManagedObjectReference pool, ManagedObjectReference host);
   ManagedObjectReference createVm(com.vmware.vim.binding.vim.vm.ConfigSpec config, ManagedObjectReference pool, ManagedObjectReference host);
   /**
    * Only maintenance is listed here; the vSphere API also defines non_maintenance for the
    * desiredState of batchAddHostsToCluster.
    */
   public enum DesiredHostState {
      maintenance;
   }
   public static class NewHostSpec extends DataObject {
      public ConnectSpec hostCnxSpec;
   }
}
