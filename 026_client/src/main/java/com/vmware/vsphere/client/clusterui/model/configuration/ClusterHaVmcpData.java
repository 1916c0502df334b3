/*
 * Reads a cluster's VM Component Protection settings as strings and turns them into vSphere enums
 * through its getters. isVmcpEnabled gates the PDL and APD responses. When protection is off, or a
 * setting is null, those getters report disabled instead of the stored value. The reaction on APD
 * cleared does not pass through that gate.
 */
package com.vmware.vsphere.client.clusterui.model.configuration;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.cluster.DasConfigInfo.ServiceState;
import com.vmware.vim.binding.vim.cluster.VmComponentProtectionSettings.StorageVmReaction;
import com.vmware.vim.binding.vim.cluster.VmComponentProtectionSettings.VmReactionOnAPDCleared;

@QueryBinding("ClusterComputeResource")
public class ClusterHaVmcpData {
   /**
    * Java serialization skips transient fields, so only vmTerminateDelayForAPDSec and the getter
    * results stay as typed data.
    */
   @Property("ClusterComputeResource/configurationEx/dasConfig/vmComponentProtecting")
   public transient String vmComponentProtecting;
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmComponentProtectionSettings/vmStorageProtectionForPDL")
   public transient String vmStorageProtectionForPDL;
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmComponentProtectionSettings/vmStorageProtectionForAPD")
   public transient String vmStorageProtectionForAPD;
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmComponentProtectionSettings/vmReactionOnAPDCleared")
   public transient String vmReactionOnAPDCleared;
   @Property("ClusterComputeResource/configurationEx/dasConfig/defaultVmSettings/vmComponentProtectionSettings/vmTerminateDelayForAPDSec")
   public int vmTerminateDelayForAPDSec;

   /**
    * A null value counts as disabled. Any other string must match a ServiceState constant exactly,
    * or valueOf throws IllegalArgumentException.
    */
   public boolean isVmcpEnabled() {
      return vmComponentProtecting != null &&
         ServiceState.valueOf(vmComponentProtecting).equals(ServiceState.enabled);
   }

   /**
    * For example, with vmComponentProtecting set to "disabled", this returns disabled whatever the
    * PDL string holds.
    */
   public StorageVmReaction getPdlResponse() {
      return isVmcpEnabled() && vmStorageProtectionForPDL != null ? StorageVmReaction.valueOf(vmStorageProtectionForPDL)
         : StorageVmReaction.disabled;
   }

   public StorageVmReaction getApdResponse() {
      return isVmcpEnabled() && vmStorageProtectionForAPD != null ? StorageVmReaction.valueOf(vmStorageProtectionForAPD)
         : StorageVmReaction.disabled;
   }

   /**
    * This compares names instead of calling valueOf, so null or an unknown string returns none
    * without throwing.
    */
   public VmReactionOnAPDCleared getVmReactionOnAPDCleared() {
      if(VmReactionOnAPDCleared.reset.name().equals(vmReactionOnAPDCleared)) {
         return VmReactionOnAPDCleared.reset;
      }
      return VmReactionOnAPDCleared.none;
   }
}
