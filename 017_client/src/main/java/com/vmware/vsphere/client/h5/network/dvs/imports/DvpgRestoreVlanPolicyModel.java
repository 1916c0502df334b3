package com.vmware.vsphere.client.h5.network.dvs.imports;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.NumericRangeUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

@Dto
public class DvpgRestoreVlanPolicyModel {
   
   // VLAN selector values
   public static final String VLAN_NONE = "none";
   public static final String VLAN_VLAN = "vlan";
   public static final String VLAN_TRUNK = "trunk";
   public static final String VLAN_PRIVATE = "private";
   
   // The underlying VLAN policy.
   public VmwareDistributedVirtualSwitch.VlanSpec policy;
   
   // Only used if a private VLAN is specified in the policy.
   // The private VLAN entry.
   public VmwareDistributedVirtualSwitch.PvlanMapEntry privateVlanEntry = null;
   // The VLAN id (for VLAN policies).
   public int vlanId;
   // The selected VLAN type.
   private String vlanType;
   // The string representation of the VLAN id ranges (for TRUNK policies).
   public String vlanIdRanges;
   // Cached array of private VLAN map entries.
   public VmwareDistributedVirtualSwitch.PvlanMapEntry[] privateVlanEntries =
         new VmwareDistributedVirtualSwitch.PvlanMapEntry[0];
   
   /**
    * Sets the underlying vlan policy.
    */
   public void setPolicy(VmwareDistributedVirtualSwitch.VlanSpec value,
       VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanMapEntries) {
      
      // A null policy sets the type to none but keeps the vlanId, ranges and private entries from
      // earlier.
      if (value == null) {
         policy = null;
         vlanType = VLAN_NONE;
         return;
      }

      if (value != policy) {
         policy = value;
         
         // The type is derived only from the first non-null policy. After a null policy, vlanType
         // stays "none" and later policies never change it.
         if (vlanType == null) {
            // First valid selection - init state.
            vlanType = vlanTypeFromPolicy(pvlanMapEntries);
         }
      }
   }

   private String vlanTypeFromPolicy(VmwareDistributedVirtualSwitch.PvlanMapEntry[] pvlanMapEntries) {
      String vlanType = null;

      if (policy instanceof VmwareDistributedVirtualSwitch.VlanIdSpec) {
         vlanId = ((VmwareDistributedVirtualSwitch.VlanIdSpec) policy).vlanId;
         // A VLAN id of 0 is treated as no VLAN.
         vlanType = (vlanId == 0) ? VLAN_NONE : VLAN_VLAN;
      } else if (policy instanceof VmwareDistributedVirtualSwitch.TrunkVlanSpec) {
         vlanType = VLAN_TRUNK;
      } else if (policy instanceof VmwareDistributedVirtualSwitch.PvlanSpec) {
         vlanType = VLAN_PRIVATE;
         // A null or empty map keeps the previously cached entries.
         if (pvlanMapEntries != null && pvlanMapEntries.length > 0) {
            privateVlanEntries = pvlanMapEntries;
         }
      }
      return vlanType;
   }

   /**
    * Returns the VLAN id.
    * @return {@link String}.
    */
   public String getVlanId() {
      // Requires setPolicy to have run first, because vlanType starts out null.
      if (vlanType.equals(VLAN_NONE)) {
         return ModulesApiUtil.getString("dvpg.restore.vlanId.none");
      } else if (policy instanceof VmwareDistributedVirtualSwitch.VlanIdSpec) {
         VmwareDistributedVirtualSwitch.VlanIdSpec p = (VmwareDistributedVirtualSwitch.VlanIdSpec) policy;
         return Integer.toString(p.getVlanId());
      } else {
         return ModulesApiUtil.getString("dvpg.restore.vlanId.none");
      }
   }
   
   /**
    * Returns the VLAN id ranges. If {@link #policy} is 
    * not TRUNKed, will return null.
    */
   public String getVlanIdRanges() {
      if (VLAN_TRUNK.equals(vlanType)) {
         // The ranges are formatted once and cached in vlanIdRanges, and later calls return that
         // string.
         if (vlanIdRanges == null) {
            VmwareDistributedVirtualSwitch.TrunkVlanSpec p = (VmwareDistributedVirtualSwitch.TrunkVlanSpec) policy;
            vlanIdRanges = NumericRangeUtil.asString(p.vlanId);
         }
         return vlanIdRanges; 
      }
      return null;
   }
   
   /**
    * Returns the entry describing the private VLAN.
    */
   public VmwareDistributedVirtualSwitch.PvlanMapEntry getPrivateVlanEntry() {
      if (!VLAN_PRIVATE.equals(vlanType)) { 
         // not a PVLAN policy, we have no entry;
         return null;
      }
      
      // The first entry whose secondary id equals the policy's pvlanId is cached. With no match,
      // null is returned and the search runs again on the next call.
      if (privateVlanEntry == null) {  
         // Find corresponding entry
         for (VmwareDistributedVirtualSwitch.PvlanMapEntry entry : privateVlanEntries) {
            if (entry.secondaryVlanId == ((VmwareDistributedVirtualSwitch.PvlanSpec) policy).pvlanId) {
               privateVlanEntry = entry;
               break;
            }
         }
      }
      return privateVlanEntry;
   }

   /**
    * Returns the underlying vlan policy.
    *
    * @return {@link VmwareDistributedVirtualSwitch.VlanSpec}.
    */
   public VmwareDistributedVirtualSwitch.VlanSpec getPolicy() {
      return policy;
   }
   
   /**
    * Returns the VLAN type.
    *
    * @return {@link String}.
    */
   public String getVlanType() {
      return vlanType;
   }
}
