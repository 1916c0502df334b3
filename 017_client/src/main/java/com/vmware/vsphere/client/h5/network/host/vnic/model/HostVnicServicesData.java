/*
 * Works out which VMkernel traffic services one host can offer. The getters derive two kinds of
 * answer: whether a dedicated system network stack leaves provisioning or vMotion traffic free on
 * the default stack, and whether the virtual NIC manager lists a given NIC type. Both raw fields
 * are transient, which keeps them out of Java serialization, while the nested capability flags are
 * an ordinary field.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.NetStackInstance;
import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vim.host.VirtualNicManagerInfo;
import com.vmware.vise.core.model.annotation.Dto;

import org.apache.commons.lang3.ArrayUtils;

@QueryBinding("HostSystem")
@Dto
public class HostVnicServicesData extends IdentifiableQueryBinding {

   @Property("HostSystem/config/virtualNicManagerInfo")
   public transient VirtualNicManagerInfo vnicManagerInfo;

   @Property("HostSystem/runtime/networkRuntimeInfo/netStackInstanceRuntimeInfo")
   public transient RuntimeInfo.NetStackInstanceRuntimeInfo[] netStackInstanceRuntimeInfos;

   @NestedQueryBinding
   public HostVnicFeatures hostVnicFeatures;

   public boolean getIsProvisioningTrafficEnabledForDefaultStack() {
      return isTrafficEnabled(NetStackInstance.SystemStackKey.vSphereProvisioning);
   }

   public boolean getIsVmotionTrafficEnabledForDefaultStack() {
      return isTrafficEnabled(NetStackInstance.SystemStackKey.vmotion);
   }

   public boolean getIsVsphereBackupNfcTrafficSupported() {
      return isTrafficSupported(VirtualNicManager.NicType.vSphereBackupNFC);
   }

   public boolean getIsNvmeTcpTrafficSupported() {
      return isTrafficSupported(VirtualNicManager.NicType.nvmeTcp);
   }

   public boolean getIsNvmeRdmaTrafficSupported() {
      return isTrafficSupported(VirtualNicManager.NicType.nvmeRdma);
   }

   /**
    * Returns true unless the host supports multiple stacks and the runtime entry for the named
    * stack lists a VMkernel adapter; for example, one adapter key on the vmotion stack makes
    * vMotion on the default stack false. Only the first entry with a matching key is checked, and
    * null entries and keys are skipped.
    */
   private boolean isTrafficEnabled(NetStackInstance.SystemStackKey systemStackKey) {
      // hostVnicFeatures must be set before this runs, or the capability check throws
      // NullPointerException.
      if (hostVnicFeatures.isTcpIpStackSupported == true && !ArrayUtils.isEmpty(netStackInstanceRuntimeInfos)) {
         for (RuntimeInfo.NetStackInstanceRuntimeInfo nsiRuntimeInfo : netStackInstanceRuntimeInfos) {
            if (nsiRuntimeInfo != null
                  && nsiRuntimeInfo.getNetStackInstanceKey() != null
                  && nsiRuntimeInfo.getNetStackInstanceKey().equals(systemStackKey.name()))
               return ArrayUtils.isEmpty(nsiRuntimeInfo.vmknicKeys);
         }
      }
      // No capability, no runtime info, or no matching stack all fall through to enabled.
      return true;
   }

   /**
    * True as soon as one netConfig entry's nicType equals the enum constant's name; false when the
    * manager info or its netConfig is missing.
    */
   private boolean isTrafficSupported(VirtualNicManager.NicType trafficType) {
      if (this.vnicManagerInfo != null && this.vnicManagerInfo.netConfig != null) {
         for(VirtualNicManager.NetConfig config : this.vnicManagerInfo.netConfig) {
            // A null entry or null nicType here throws NullPointerException.
            if (config.nicType.equals(trafficType.name()))
               return true;
         }
      }

      return false;
   }
}
