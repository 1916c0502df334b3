// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ConfigManager extends DataObject {
   private static final long serialVersionUID = 1L;

   public ManagedObjectReference advancedOption;
   public ManagedObjectReference certificateManager;
   public ManagedObjectReference imageConfigManager;
   public ManagedObjectReference autoStartManager;
   public ManagedObjectReference bootDeviceSystem;
   public ManagedObjectReference cpuScheduler;
   public ManagedObjectReference datastoreSystem;
   public ManagedObjectReference dateTimeSystem;
   public ManagedObjectReference firewallSystem;
   public ManagedObjectReference graphicsManager;
   public ManagedObjectReference healthStatusSystem;
   public ManagedObjectReference hostAccessManager;
   public ManagedObjectReference memoryManager;
   public ManagedObjectReference networkSystem;
   public ManagedObjectReference iscsiManager;
   public ManagedObjectReference pciPassthruSystem;
   public ManagedObjectReference powerSystem;
   public ManagedObjectReference serviceSystem;
   public ManagedObjectReference storageSystem;
   public ManagedObjectReference vFlashManager;
   public ManagedObjectReference virtualNicManager;
   public ManagedObjectReference vsanSystem;
   public ManagedObjectReference authenticationManager;
   public ManagedObjectReference diagnosticSystem;
   public ManagedObjectReference esxAgentHostManager;
   public ManagedObjectReference assignableHardwareManager;
   public ManagedObjectReference vsanInternalSystem;

   public ManagedObjectReference getAdvancedOption() {
      return advancedOption;
   }

   public ManagedObjectReference getCertificateManager() {
      return certificateManager;
   }

   public ManagedObjectReference getImageConfigManager() {
      return imageConfigManager;
   }

   public ManagedObjectReference getAutoStartManager() {
      return autoStartManager;
   }

   public ManagedObjectReference getDatastoreSystem() {
      return datastoreSystem;
   }

   public ManagedObjectReference getDateTimeSystem() {
      return dateTimeSystem;
   }

   public ManagedObjectReference getFirewallSystem() {
      return firewallSystem;
   }

   public ManagedObjectReference getHealthStatusSystem() {
      return healthStatusSystem;
   }

   public ManagedObjectReference getNetworkSystem() {
      return networkSystem;
   }

   public ManagedObjectReference getIscsiManager() {
      return iscsiManager;
   }

   public ManagedObjectReference getServiceSystem() {
      return serviceSystem;
   }

   public ManagedObjectReference getStorageSystem() {
      return storageSystem;
   }

   public ManagedObjectReference getVFlashManager() {
      return vFlashManager;
   }

   public ManagedObjectReference getVirtualNicManager() {
      return virtualNicManager;
   }

   public ManagedObjectReference getVsanSystem() {
      return vsanSystem;
   }
}
