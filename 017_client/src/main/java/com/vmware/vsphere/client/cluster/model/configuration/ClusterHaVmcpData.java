/*
 * Holds the raw VM Component Protection strings queried from a cluster's dasConfig and turns them
 * into enum values on demand. isVmcpEnabled gates the PDL and APD getters. If the feature string
 * is null or names anything but enabled, both getters report StorageVmReaction.disabled, whatever
 * reaction is stored. The raw strings are converted with Enum.valueOf, so a non-null string that
 * matches no constant name throws IllegalArgumentException.
 */
package com.vmware.vsphere.client.cluster.model.configuration;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.cluster.DasConfigInfo;
import com.vmware.vim.binding.vim.cluster.VmComponentProtectionSettings;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Data class for holding query data from server for VMCP (VM Component Protection).
 */
@Dto
@QueryBinding("ClusterComputeResource")
public class ClusterHaVmcpData {
   @Property("ClusterComputeResource/configurationEx/dasConfig/vmComponentProtecting")
   public transient String vmComponentProtecting;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmComponentProtectionSettings/vmStorageProtectionForPDL")
   public transient String vmStorageProtectionForPDL;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmComponentProtectionSettings/vmStorageProtectionForAPD")
   public transient String vmStorageProtectionForAPD;

   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmComponentProtectionSettings/vmReactionOnAPDCleared")
   public transient String vmReactionOnAPDCleared;

   /**
    * This is a primitive, so an unfilled delay reads as 0, and no getter here gates it on
    * isVmcpEnabled.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmComponentProtectionSettings/vmTerminateDelayForAPDSec")
   public int vmTerminateDelayForAPDSec;

   /**
    * Null gives false. Otherwise the string must exactly match a ServiceState constant name, and
    * only enabled yields true.
    */
   public boolean isVmcpEnabled() {
      if (null != vmComponentProtecting) {
         return DasConfigInfo.ServiceState.valueOf(vmComponentProtecting).equals(DasConfigInfo.ServiceState.enabled);
      } else {
         return false;
      }
   }

   public VmComponentProtectionSettings.StorageVmReaction getPdlResponse() {
      // For example, if vmComponentProtecting is null and vmStorageProtectionForPDL holds any
      // value, the result is disabled, because isVmcpEnabled is checked first and short-circuits
      // the condition.
      if (isVmcpEnabled() && (null != vmStorageProtectionForPDL)) {
         return VmComponentProtectionSettings.StorageVmReaction.valueOf(vmStorageProtectionForPDL);
      } else {
         return VmComponentProtectionSettings.StorageVmReaction.disabled;
      }
   }

   public VmComponentProtectionSettings.StorageVmReaction getApdResponse() {
      if (isVmcpEnabled() && (null != vmStorageProtectionForAPD)) {
         return VmComponentProtectionSettings.StorageVmReaction.valueOf(vmStorageProtectionForAPD);
      } else {
         return VmComponentProtectionSettings.StorageVmReaction.disabled;
      }
   }

   /**
    * Return vm response when an APD condition is cleared.
    *
    * @return  {@link VmComponentProtectionSettings.VmReactionOnAPDCleared#reset} or
    *          {@link VmComponentProtectionSettings.VmReactionOnAPDCleared#none}
    */
   public VmComponentProtectionSettings.VmReactionOnAPDCleared getVmReactionOnAPDCleared() {
      // Comparing against the constant's name instead of calling valueOf means that null, unknown
      // or differently cased strings fall back to none without throwing.
      if (VmComponentProtectionSettings.VmReactionOnAPDCleared.reset.name().equals(vmReactionOnAPDCleared)) {
         return VmComponentProtectionSettings.VmReactionOnAPDCleared.reset;
      } else {
         return VmComponentProtectionSettings.VmReactionOnAPDCleared.none;
      }
   }
}
