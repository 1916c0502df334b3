/*
 * Describes one physical adapter row of a host. It holds the device name, the switch and uplink
 * that use it, the uplink port group, the host, and flags for assignment, standard switch and
 * network offload compatibility. The constructor requires a non-empty device and stores every
 * other argument as given.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvs.addhost.model.DvPortgroupModel;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import org.apache.commons.lang3.StringUtils;

@Dto
public class DvsAddManageHostPnicData {
   public String device;
   /**
    * These localized "networking.na" defaults are overwritten unconditionally by the constructor.
    * A null inUseBySwitch or uplink argument therefore leaves the field null rather than showing
    * the placeholder.
    */
   public String inUseBySwitch = ModulesApiUtil.getString("networking.na");
   public String uplink = ModulesApiUtil.getString("networking.na");
   public DvPortgroupModel uplinkPortgroup;
   public boolean isAssigned;
   public boolean isStandardSwitch;
   public ManagedObjectReference hostRef;
   public boolean isNetworkOffloadCompatible;

   public DvsAddManageHostPnicData(String device, String inUseBySwitch,
            String uplink, DvPortgroupModel uplinkPortgroup, boolean isAssigned,
            boolean isStandardSwitch, ManagedObjectReference hostRef,
            boolean isNetworkOffloadCompatible) {

      // StringUtils.isEmpty treats both null and "" as empty, so either one throws
      // IllegalArgumentException.
      if (StringUtils.isEmpty(device)) {
         throw new IllegalArgumentException("device cannot be null or empty!");
      }
      this.device = device;
      this.inUseBySwitch = inUseBySwitch;
      this.uplink = uplink;
      this.uplinkPortgroup = uplinkPortgroup;
      this.isAssigned = isAssigned;
      this.isStandardSwitch = isStandardSwitch;
      this.hostRef = hostRef;
      this.isNetworkOffloadCompatible = isNetworkOffloadCompatible;
   }
}
