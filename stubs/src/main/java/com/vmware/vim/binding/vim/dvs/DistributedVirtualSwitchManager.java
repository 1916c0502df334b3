// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.SelectionSet;
import com.vmware.vim.binding.vim.fault.ImportOperationBulkFault;
import com.vmware.vim.binding.vim.host.PhysicalNic;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

public interface DistributedVirtualSwitchManager extends ManagedObject {
   ProductSpec[] querySupportedSwitchSpec(Boolean arg0);
   ManagedObjectReference querySwitchByUuid(String string);
   DistributedVirtualSwitchManager.CompatibilityResult[] checkCompatibility(DistributedVirtualSwitchManager.HostContainer hostContainer, DistributedVirtualSwitchManager.DvsProductSpec dvsProductSpec, DistributedVirtualSwitchManager.HostDvsFilterSpec[] hostDvsFilterSpecs);
   NetworkOffloadSpec[] querySupportedNetworkOffloadSpec(ProductSpec productSpec);
   ManagedObjectReference[] queryCompatibleHostForExistingDvs(ManagedObjectReference managedObjectReference, boolean arg1, ManagedObjectReference arg2);
   DistributedVirtualSwitchManager.PhysicalNicsList[] queryCompatibleVmnicsFromHosts(ManagedObjectReference[] managedObjectReferences, ManagedObjectReference managedObjectReference);
   ManagedObjectReference importEntity(EntityBackup.Config[] configs, String string);
   ManagedObjectReference exportEntity(SelectionSet[] selectionSets);
   ManagedObjectReference rectifyHost(ManagedObjectReference[] managedObjectReferences);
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
