/*
 * Describes one host virtual adapter row. It holds the device, the switch using it and whether
 * that switch is this one, standard or opaque, management stack use, the source and destination
 * port group, and the host. The constructor throws IllegalArgumentException for an empty device, a
 * null host or an empty source port group.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import org.apache.commons.lang3.StringUtils;

@Dto
public class DvsAddManageHostVnicData {
   public String device;
   public String inUseBySwitch;
   public boolean isOnThisSwitch;
   public boolean isStandardSwitch;
   public boolean isOpaqueSwitch;
   public boolean isOnManagementStack;
   public String sourcePortgroup;
   /**
    * The constructor never sets destinationPortgroup, portgroupRef or portgroupIcon, so they stay
    * at the "networking.na" text or null.
    */
   public String destinationPortgroup = ModulesApiUtil.getString("networking.na");
   public ManagedObjectReference portgroupRef;
   public String portgroupIcon;
   public boolean isStandardPortgroup;
   public ManagedObjectReference hostRef;
   public DvsAddManageHostVnicData(String device, String inUseBySwitch,
            boolean isOnThisSwitch, String sourcePortgroup, boolean isStandardSwitch,
            boolean isOpaqueSwitch, boolean isOnManagementStack,
            ManagedObjectReference hostRef, Boolean isStandardPortgroup) {
      if (StringUtils.isEmpty(device)) {
         throw new IllegalArgumentException("device cannot be null or empty!");
      }
      if (hostRef == null) {
         throw new IllegalArgumentException("hostRef cannot be null!");
      }
      // sourcePortgroup must be non-empty here, unlike the VM adapter row, which falls back to a
      // placeholder plus a warning.
      if (StringUtils.isEmpty(sourcePortgroup)) {
         throw new IllegalArgumentException("sourcePortgroup cannot be null or empty!");
      }

      this.device = device;
      this.inUseBySwitch = inUseBySwitch;
      this.isOnThisSwitch = isOnThisSwitch;
      this.hostRef = hostRef;
      this.sourcePortgroup = sourcePortgroup;
      this.isStandardSwitch = isStandardSwitch;
      this.isOpaqueSwitch = isOpaqueSwitch;
      this.isOnManagementStack = isOnManagementStack;
      // The Boolean argument is unboxed into a boolean field, so passing null throws
      // NullPointerException after the earlier fields are already assigned.
      this.isStandardPortgroup = isStandardPortgroup;
   }
}
