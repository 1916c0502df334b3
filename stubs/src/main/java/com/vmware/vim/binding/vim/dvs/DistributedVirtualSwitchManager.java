// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.SelectionSet;
import com.vmware.vim.binding.vim.fault.ImportOperationBulkFault;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

/**
 * Declares the switch manager calls with no implementation here; the nested classes are
 * public-field holders for their arguments and results.
 */
public interface DistributedVirtualSwitchManager extends ManagedObject {
   ProductSpec[] querySupportedSwitchSpec(Boolean recommended);
   ManagedObjectReference querySwitchByUuid(String uuid);
   DistributedVirtualSwitchManager.CompatibilityResult[] checkCompatibility(DistributedVirtualSwitchManager.HostContainer hostContainer, DistributedVirtualSwitchManager.DvsProductSpec dvsProductSpec, DistributedVirtualSwitchManager.HostDvsFilterSpec[] hostDvsFilterSpecs);
   NetworkOffloadSpec[] querySupportedNetworkOffloadSpec(ProductSpec productSpec);
   ManagedObjectReference[] queryCompatibleHostForExistingDvs(ManagedObjectReference datacenter, boolean recursive, ManagedObjectReference dvs);
   DistributedVirtualSwitchManager.PhysicalNicsList[] queryCompatibleVmnicsFromHosts(ManagedObjectReference[] hosts, ManagedObjectReference dvs);
   ManagedObjectReference importEntity(EntityBackup.Config[] configs, String importType);
   ManagedObjectReference exportEntity(SelectionSet[] selectionSets);
   ManagedObjectReference rectifyHost(ManagedObjectReference[] hosts);
   DistributedVirtualSwitchManager.DvsConfigTarget queryDvsConfigTarget(ManagedObjectReference host, ManagedObjectReference dvs);
   public static class CompatibilityResult extends DataObject {
      public ManagedObjectReference host;
      public MethodFault[] error;
   }
   public static class DvsConfigTarget extends DataObject {
      public DistributedVirtualPortgroupInfo[] distributedVirtualPortgroup;
      public DistributedVirtualSwitchInfo[] distributedVirtualSwitch;
   }
   public static class DvsProductSpec extends DataObject {
      public ProductSpec newSwitchProductSpec;
      public ManagedObjectReference distributedVirtualSwitch;
   }
   public static class HostContainer extends DataObject {
      public ManagedObjectReference container;
      public boolean recursive;
   }
   public static class HostContainerFilter extends DistributedVirtualSwitchManager.HostDvsFilterSpec {
      public DistributedVirtualSwitchManager.HostContainer hostContainer;
   }
   public static class HostDvsFilterSpec extends DataObject {
      public boolean inclusive;
   }
   public static class HostDvsMembershipFilter extends DistributedVirtualSwitchManager.HostDvsFilterSpec {
      public ManagedObjectReference distributedVirtualSwitch;
   }
   public static class ImportResult extends DataObject {
      public ManagedObjectReference[] distributedVirtualSwitch;
      public ImportOperationBulkFault.FaultOnImport[] importFault;
   }
   public static class PhysicalNicsList extends DataObject {
      public ManagedObjectReference host;
      public PhysicalNic[] physicalNics;
   }
}
