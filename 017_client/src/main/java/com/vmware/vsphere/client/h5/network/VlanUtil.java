/*
 * Helpers that turn VLAN settings into display values: the sorted distinct VLAN IDs of standard
 * port groups, one of four type strings for a distributed switch VLAN spec, localized text for a
 * private VLAN port type, and trunk ranges as a comma-separated string.
 * DvPortgroupVlanConfig.VlanType reuses the type strings defined here.
 */
package com.vmware.vsphere.client.h5.network;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanPortType;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TrunkVlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanIdSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanSpec;
import com.vmware.vim.binding.vim.host.PortGroup;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VlanUtil {
   private static Log _logger = LogFactory.getLog(VlanUtil.class);
   
   /**
    * VLAN ID that getVlanType treats as no VLAN.
    */
   public static final int VLAN_NONE_ID = 0;
   
   public static final String VLAN_NONE = "none";
   public static final String VLAN_VLAN = "vlan";
   public static final String VLAN_TRUNK = "trunk";
   public static final String VLAN_PRIVATE = "private";

   public static final int VLAN_NUM_NONE = 0;
   public static final int VLAN_NUM_ALL = 4095;
   public static final int VLAN_MIN = 1;
   public static final int VLAN_MAX = 4094;

   private static final String OUT_RANGE_DELIMITER = ", ";
   private static final String OUT_RANGE_DIVIDER = "-";

   /**
    * Collects IDs in a set so duplicates collapse, then copies them out and sorts them ascending;
    * port groups with IDs 10, 10 and 20 give [0, 10, 20, 4095].
    */
   public static int[] getAvailableVlanIds(PortGroup[] portGroups) {
      HashSet<Integer> vlanIds = new HashSet<Integer>();
      
      // These two IDs are always present, even when no port groups are given.
      vlanIds.add(VLAN_NUM_NONE);
      vlanIds.add(VLAN_NUM_ALL);

      if (portGroups != null) {
         for (PortGroup portGroup : portGroups) {
            if (portGroup != null && portGroup.spec != null) {
               vlanIds.add(portGroup.spec.vlanId);
            }
         }
      }
      
      int[] vlanIdArr = new int[vlanIds.size()];
      
      int index = 0;
      for (Integer vlandId : vlanIds) {
         vlanIdArr[index] = vlandId;
         index++;
      }

      Arrays.sort(vlanIdArr);
      
      return vlanIdArr;
   }

   /**
    * A null spec and a VLAN ID spec with ID 0 both count as none; a spec of any other class yields
    * null.
    */
   public static String getVlanType(VlanSpec vlanSpec) {
      if (vlanSpec == null) {
         return VLAN_NONE;
      } else if (vlanSpec instanceof VlanIdSpec) {
         VlanIdSpec vlanIdSpec = (VlanIdSpec) vlanSpec;
         if (vlanIdSpec.vlanId == VLAN_NONE_ID) {
            return VlanUtil.VLAN_NONE;
         } else {
            return VlanUtil.VLAN_VLAN;
         }
      } else if (vlanSpec instanceof TrunkVlanSpec) {
         return VlanUtil.VLAN_TRUNK;
      } else if (vlanSpec instanceof PvlanSpec) {
         return VlanUtil.VLAN_PRIVATE;
      } else {
         return null;
      }
   }

   /**
    * Returns an empty string, after logging a warning, when the type matches none of the three,
    * including when it is null.
    */
   public static String getPvlanTypeText(String pvlanType) {
      String pvlanTypeText = "";
      //Possible values: promiscuous/isolated/community
      if (PvlanPortType.promiscuous.toString().equals(pvlanType)) {
         pvlanTypeText = ModulesApiUtil
               .getString("dvpg.policy.vlan.private.type.promiscuous");
      } else if (PvlanPortType.isolated.toString().equals(pvlanType)) {
         pvlanTypeText = ModulesApiUtil
               .getString("dvpg.policy.vlan.private.type.isolated");
      } else if (PvlanPortType.community.toString().equals(pvlanType)) {
         pvlanTypeText = ModulesApiUtil
               .getString("dvpg.policy.vlan.private.type.community");
      } else {
         _logger.warn("Unsupported private VLAN type: " + pvlanType);
      }
      return pvlanTypeText;
   }

   /**
    * The separator is empty before the first range and set afterwards, so no trailing delimiter
    * needs trimming. Ranges 7-7 and 10-20 give "7, 10-20", and an empty array gives an empty
    * string.
    */
   public static String getNumericRangeAsString(NumericRange[] ranges) {
      if (ranges == null) {
         return null;
      }
      StringBuilder result = new StringBuilder();
      String outRangeDelimiter = "";
      for (NumericRange range : ranges) {
         result.append(outRangeDelimiter);
         if (range.getStart() == range.getEnd()) {
            result.append(Integer.toString(range.getStart()));
         } else {
            result.append(Integer.toString(range.getStart()));
            result.append(OUT_RANGE_DIVIDER);
            result.append(Integer.toString(range.getEnd()));
         }
         outRangeDelimiter = OUT_RANGE_DELIMITER;
      }
      return result.toString();
   }
}
