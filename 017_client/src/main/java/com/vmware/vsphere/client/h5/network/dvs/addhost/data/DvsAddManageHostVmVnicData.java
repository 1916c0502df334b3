/*
 * Describes one VM network adapter row for migration. It holds the adapter name and key, the
 * owning VM and host, the source and destination port group, a change version and a primary FT
 * flag. The constructor requires non-null VM and host references and leaves destination and icon
 * fields unset.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

@Dto
public class DvsAddManageHostVmVnicData {
   public String name;
   public int key;
   /**
    * Starts as the localized "networking.na" text, and the constructor replaces it only when a
    * source port group is given.
    */
   public String sourcePortgroup = ModulesApiUtil.getString("networking.na");
   public boolean showWarning = false;
   public String changeVersion;
   public boolean isPrimaryFt;
   public String vmName;
   public String destinationPortgroup = ModulesApiUtil.getString("networking.na");
   public ManagedObjectReference destinationPortgroupRef;
   public ManagedObjectReference vmRef;
   public ManagedObjectReference hostRef;
   public String portgroupIcon;

   public DvsAddManageHostVmVnicData(String name, String vmName,
            String sourcePortgroup, String changeVersion, int key,
            ManagedObjectReference vmRef, ManagedObjectReference hostRef,
            boolean isPrimaryFt) {
      // The VM and host references are checked before any field is set, so a rejected call leaves
      // no partly built object.
      if (vmRef == null) {
         throw new IllegalArgumentException("vmRef cannot be null");
      }
      if (hostRef == null) {
         throw new IllegalArgumentException("hostRef cannot be null");
      }

      // A null source port group keeps the placeholder and sets showWarning, so the row carries
      // both a warning flag and placeholder text. Any non-null value, even "", is stored with no
      // warning.
      if (sourcePortgroup != null) {
         this.sourcePortgroup = sourcePortgroup;
      } else {
         this.showWarning = true;
      }
      this.name = name;
      this.vmName = vmName;
      this.key = key;
      this.vmRef = vmRef;
      this.hostRef = hostRef;
      this.changeVersion = changeVersion;
      this.isPrimaryFt = isPrimaryFt;
   }
}
