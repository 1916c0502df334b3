/*
 * Builds the HA failure response items shown for one virtual machine. The query fills the VM's own
 * DAS settings, its protection state and its VMCP support flag. Through the cluster relationship
 * it also fills a nested FailureConditionData that holds the cluster defaults. getMergedItems
 * overlays the VM settings on those defaults with mergeItems, then hands the result to
 * FailureConditionData to build the items. A setting falls back to the cluster value when the VM
 * value is null or is the explicit cluster-default marker.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.cluster.DasVmSettings;
import com.vmware.vim.binding.vim.cluster.VmComponentProtectionSettings;
import com.vmware.vim.binding.vim.cluster.VmToolsMonitoringSettings;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;

@QueryBinding("VirtualMachine")
public class VmFailureResponsesData {

   @Property("VirtualMachine/dasVmSettings")
   public transient DasVmSettings vmSettings;

   @Property("VirtualMachine/runtime/dasVmProtection")
   public RuntimeInfo.DasProtectionState dasVmProtection;

   /**
    * Boxed flag; a null here is read as false when the items are built.
    */
   @Property("VirtualMachine/isVmcpSupportedForVm")
   public transient Boolean isVmcpSupportedForVm;

   @Relationship("VirtualMachine/cluster")
   @NestedQueryBinding
   public transient FailureConditionData failureConditionData;

   public FailureConditionItem[] getMergedItems() {

      FailureConditionItem[] items;

      // Without cluster data there are no defaults to merge, so an empty array is returned rather
      // than null.
      if (failureConditionData != null) {
         DasVmSettings perVmSettings = mergeItems(
               failureConditionData.defaultVmSettings, vmSettings);

         items = failureConditionData.buildFailureConditionItems(
               perVmSettings, Boolean.TRUE.equals(isVmcpSupportedForVm));
      } else {
         items = new FailureConditionItem[0];
      }

      return items;
   }

   /**
    * Overlays the settings one field at a time: a VM value wins unless it is null or the
    * cluster-default marker, and then the cluster value is used. When only one argument is
    * non-null, that same object is returned without a copy. When both are null, the result is
    * null.
    */
   public DasVmSettings mergeItems(DasVmSettings clusterSettings, DasVmSettings vmSettings) {
      DasVmSettings mergedVmSettings = null;

      if (vmSettings != null && clusterSettings != null) {
         mergedVmSettings = new DasVmSettings();

         // Set restart priority
         if (vmSettings.getRestartPriority() != null &&
               !isClusterDefaultRestartPriority(vmSettings.getRestartPriority())) {
            // An explicit VM priority is kept. A null or clusterRestartPriority value takes the
            // cluster's priority, and if that is also null the merged priority stays unset.
            mergedVmSettings.setRestartPriority(vmSettings.getRestartPriority());
         } else if (clusterSettings.getRestartPriority() != null) {
            mergedVmSettings.setRestartPriority(clusterSettings.getRestartPriority());
         }

         // Set isolation response
         if (vmSettings.getIsolationResponse() != null &&
               !isClusterDefaultIsolationResponse(vmSettings.getIsolationResponse())) {
            mergedVmSettings.setIsolationResponse(vmSettings.getIsolationResponse());
         } else if (clusterSettings.getIsolationResponse() != null) {
            mergedVmSettings.setIsolationResponse(clusterSettings.getIsolationResponse());
         }

         // Set vm tools monitoring settings
         if (vmSettings.getVmToolsMonitoringSettings() != null &&
               !isClusterDefaultVmToolsMonitoring(vmSettings.getVmToolsMonitoringSettings())) {
            // Tools monitoring counts as the cluster default when its clusterSettings flag is
            // TRUE, not through a marker string.
            mergedVmSettings.setVmToolsMonitoringSettings(vmSettings.getVmToolsMonitoringSettings());
         } else if (clusterSettings.getVmToolsMonitoringSettings() != null) {
            mergedVmSettings.setVmToolsMonitoringSettings(clusterSettings.getVmToolsMonitoringSettings());
         }

         // Set VmComponentProtectionSettings
         VmComponentProtectionSettings vmCompoentProtectionSettings = vmSettings.getVmComponentProtectionSettings();
         VmComponentProtectionSettings clusterCompProtectionSettings = clusterSettings.getVmComponentProtectionSettings();
         // Component protection is merged per sub-field only when the VM has its own settings
         // object. Otherwise the cluster object is used whole, and that object may be null.
         if (vmCompoentProtectionSettings != null) {
            VmComponentProtectionSettings mergedProtectionSettings = new VmComponentProtectionSettings();
            if (vmCompoentProtectionSettings.getVmStorageProtectionForPDL() != null &&
                  !isClusterDefaultStorageProtection(vmCompoentProtectionSettings.getVmStorageProtectionForPDL())) {
               mergedProtectionSettings.setVmStorageProtectionForPDL(vmCompoentProtectionSettings.getVmStorageProtectionForPDL());
            } else if (clusterCompProtectionSettings != null) {
               // Unlike the top-level fields, the cluster PDL value is copied even when it is
               // null, as long as the cluster protection object exists.
               mergedProtectionSettings.setVmStorageProtectionForPDL(clusterCompProtectionSettings.getVmStorageProtectionForPDL());
            }
            if (vmCompoentProtectionSettings.getVmStorageProtectionForAPD() != null &&
                  !isClusterDefaultStorageProtection(vmCompoentProtectionSettings.getVmStorageProtectionForAPD())) {
               mergedProtectionSettings.setVmStorageProtectionForAPD(vmCompoentProtectionSettings.getVmStorageProtectionForAPD());
            } else if (clusterCompProtectionSettings != null) {
               mergedProtectionSettings.setVmStorageProtectionForAPD(clusterCompProtectionSettings.getVmStorageProtectionForAPD());
            }
            // A new merged object replaces the VM's reference, so the VM's own protection settings
            // object is not changed.
            vmCompoentProtectionSettings = mergedProtectionSettings;
         } else {
            vmCompoentProtectionSettings = clusterCompProtectionSettings;
         }
         mergedVmSettings.setVmComponentProtectionSettings(vmCompoentProtectionSettings);

      } else if (vmSettings != null) {
         mergedVmSettings = vmSettings;
      } else if (clusterSettings != null) {
         mergedVmSettings = clusterSettings;
      }

      return mergedVmSettings;
   }

   /**
    * Compares the string form of the cluster-default constant with the given value, so null or any
    * other value gives false.
    */
   private Boolean isClusterDefaultRestartPriority(String restartPriority) {

      Boolean isClusterDefault = false;
      if (restartPriority != null &&
            DasVmSettings.RestartPriority.clusterRestartPriority.toString().equals(restartPriority)) {
         isClusterDefault = true;
      }
      return isClusterDefault;
   }

   private Boolean isClusterDefaultIsolationResponse(String isolationResponse) {
      Boolean isClusterDefault = false;
      if (isolationResponse != null &&
            DasVmSettings.IsolationResponse.clusterIsolationResponse.toString().equals(isolationResponse)) {
         isClusterDefault = true;
      }
      return isClusterDefault;
   }

   private Boolean isClusterDefaultStorageProtection(
         String storagePolicy) {
      Boolean isClusterDefault = false;
      if (storagePolicy != null &&
            VmComponentProtectionSettings.StorageVmReaction.clusterDefault.toString().equals(storagePolicy)) {
         isClusterDefault = true;
      }
      return isClusterDefault;
   }

   /**
    * A null flag or a false flag both mean the VM has its own tools monitoring settings.
    */
   private Boolean isClusterDefaultVmToolsMonitoring(VmToolsMonitoringSettings vmToolsMonitoringSettings) {
      Boolean isClusterDefault = false;
      if (vmToolsMonitoringSettings != null &&
            Boolean.TRUE.equals(vmToolsMonitoringSettings.getClusterSettings())) {
         isClusterDefault = true;
      }
      return isClusterDefault;
   }
}
