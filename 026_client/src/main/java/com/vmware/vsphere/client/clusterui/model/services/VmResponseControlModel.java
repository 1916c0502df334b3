/*
 * Reads the HA settings of a VM once, in the constructor. Each response string becomes the
 * matching enum constant and is kept in a final field, which its getter returns unchanged. Null
 * settings leave all four values null. Settings without component protection leave the PDL and APD
 * reactions null.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.vim.binding.vim.cluster.DasVmSettings;
import com.vmware.vim.binding.vim.cluster.VmComponentProtectionSettings;

/**
 * The VM responses of HA settings, read as their constants: restart priority, host isolation
 * response and the reactions to a datastore's permanent device loss (PDL) and all paths down
 * (APD). A response the settings leave unset is null.
 */
public class VmResponseControlModel {
   private final DasVmSettings.RestartPriority _restartPriority;
   private final DasVmSettings.IsolationResponse _isolationResponse;
   private final VmComponentProtectionSettings.StorageVmReaction _vmStorageProtectionForPDL;
   private final VmComponentProtectionSettings.StorageVmReaction _vmStorageProtectionForAPD;

   public VmResponseControlModel(DasVmSettings settings) {
      // The protection settings are fetched first so that the two storage reactions can test them
      // for null apart from the settings themselves.
      VmComponentProtectionSettings protection =
            (settings != null) ? settings.getVmComponentProtectionSettings() : null;
      _restartPriority = (settings != null)
            ? toEnum(DasVmSettings.RestartPriority.class, settings.getRestartPriority()) : null;
      _isolationResponse = (settings != null)
            ? toEnum(DasVmSettings.IsolationResponse.class, settings.getIsolationResponse()) : null;
      _vmStorageProtectionForPDL = (protection != null)
            ? toEnum(VmComponentProtectionSettings.StorageVmReaction.class,
                  protection.getVmStorageProtectionForPDL()) : null;
      _vmStorageProtectionForAPD = (protection != null)
            ? toEnum(VmComponentProtectionSettings.StorageVmReaction.class,
                  protection.getVmStorageProtectionForAPD()) : null;
   }

   public DasVmSettings.RestartPriority getRestartPriority() {
      return _restartPriority;
   }

   public DasVmSettings.IsolationResponse getIsolationResponse() {
      return _isolationResponse;
   }

   public VmComponentProtectionSettings.StorageVmReaction getVmStorageProtectionForPDL() {
      return _vmStorageProtectionForPDL;
   }

   public VmComponentProtectionSettings.StorageVmReaction getVmStorageProtectionForAPD() {
      return _vmStorageProtectionForAPD;
   }

   /**
    * A null name gives null. Any other name must equal a constant's name exactly, case included,
    * or Enum.valueOf throws IllegalArgumentException and the constructor fails with it.
    */
   private static <E extends Enum<E>> E toEnum(Class<E> enumClass, String name) {
      return (name != null) ? Enum.valueOf(enumClass, name) : null;
   }
}
