package com.vmware.vsphere.client.h5.network.util;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.host.PortGroup;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Utility for VLAN settings of distributed switch and port group
 */
public class VlanUtil {
   /**
    * String names for the VLAN types returned by getVlanType.
    */
   public static final String VLAN_NONE = "none";
   public static final String VLAN_VLAN = "vlan";
   public static final String VLAN_TRUNK = "trunk";
   public static final String VLAN_PRIVATE = "private";
   /**
    * 0 means no VLAN and 4095 means all VLANs; ordinary IDs run from 1 to 4094.
    */
   public static final int VLAN_NUM_NONE = 0;
   public static final int VLAN_NUM_ALL = 4095;
   public static final int VLAN_MIN = 1;
   public static final int VLAN_MAX = 4094;


   /**
    * Get VLANs which have been used by existing port group. VLAN 0 (none) and VLAN 4095 (all)
    * will always be included. Arrays.sort(int[]) will be used to sort the result.
    *
    * @param pgs
    * @return a sorted int array.
    */
   public static int[] getAvailableVlanIds(PortGroup[] pgs) {
      // The set drops duplicate IDs shared by port groups.
      HashSet<Integer> vlanIds = new HashSet<Integer>();
      // These IDs are special and thus will always be included
      vlanIds.add(VLAN_NUM_NONE);
      vlanIds.add(VLAN_NUM_ALL);

      // A null array, a null entry or an entry without a spec adds nothing. Null input yields [0,
      // 4095].
      if (pgs != null) {
         for (PortGroup pg : pgs) {
            if (pg != null && pg.spec != null) {
               vlanIds.add(pg.spec.vlanId);
            }
         }
      }

      int[] vlanIdArr = new int[vlanIds.size()];
      int index = 0;
      for (Integer vlandId : vlanIds) {
         vlanIdArr[index] = vlandId;
         index += 1;
      }
      // Sorted ascending. For example, port groups with VLANs 10, 10 and 0 give [0, 10, 4095].
      Arrays.sort(vlanIdArr);

      return vlanIdArr;
   }

   /**
    * Decides the VLAN type of the given spec. A VLAN id spec with id 0 counts as no VLAN.
    *
    * @param vs
    * @return VLAN type
    */
   public static String getVlanType(VmwareDistributedVirtualSwitch.VlanSpec vs) {
      if (vs == null) {
         return VLAN_NONE;
      }
      else if (vs instanceof VmwareDistributedVirtualSwitch.VlanIdSpec) {
         int id = ((VmwareDistributedVirtualSwitch.VlanIdSpec) vs).vlanId;
         // An ID spec with VLAN 0 is reported as none, the same as a null spec.
         if (id == 0) {
            return VLAN_NONE;
         }
         else {
            return VLAN_VLAN;
         }
      }
      else if (vs instanceof VmwareDistributedVirtualSwitch.TrunkVlanSpec) {
         return VLAN_TRUNK;
      }
      else if (vs instanceof VmwareDistributedVirtualSwitch.PvlanSpec) {
         return VLAN_PRIVATE;
      }
      else {
         // Any other VlanSpec subclass returns null, so callers must handle null as well as the
         // four names.
         return null;
      }
   }
}
