/*
 * Turns an imported port group spec into display strings. getDvpgError picks one error message
 * from flags set on the spec. getFormattedVlanValue builds a PvlanMapEntry when the VLAN spec is
 * private, then getVlanIdBySpec dispatches on the spec type to getPvlanId, formatVlanTrunkRange or
 * a plain integer. The result is a localized type label, optionally combined with an id string.
 * The private constructor prevents instantiation.
 */
package com.vmware.vsphere.client.h5.network.dvs.imports.impl;

import com.vmware.vim.binding.vim.NumericRange;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanMapEntry;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanPortType;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.PvlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.TrunkVlanSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanIdSpec;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VlanSpec;
import com.vmware.vsphere.client.dvs.api.spec.DvsImportPortgroupSpec;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import org.apache.commons.lang.StringUtils;

public class DvpgImportParser {

   private DvpgImportParser() {
   }

   /**
    * Returns the error associated with parsing the given DvsImportPortgroupSpec, if one occurred;
    * otherwise returns null
    * 
    * @param dvsImportPortgroupSpec
    * @return String in the form of an error message
    */
   public static String getDvpgError(DvsImportPortgroupSpec dvsImportPortgroupSpec) {
      if (dvsImportPortgroupSpec != null) {
         // Checks run in a fixed order and the first true flag wins, so a spec flagged both as
         // empty and as uplink reports only the no-port-group error; null flags count as false.
         if (dvsImportPortgroupSpec.noPortgroups != null && dvsImportPortgroupSpec.noPortgroups) {
            return NetworkStringUtil.getString("dvPortGroup.import.filePage.noPgError");
         }

         if (dvsImportPortgroupSpec.tooManyPortgroups != null
               && dvsImportPortgroupSpec.tooManyPortgroups) {
            return NetworkStringUtil.getString("dvPortGroup.import.filePage.manyPgError");
         }

         if (dvsImportPortgroupSpec.isUplink != null && dvsImportPortgroupSpec.isUplink) {
            return NetworkStringUtil
                  .getString("dvPortGroup.import.filePage.uplinkImportNotSupported");
         }
      }

      // Also reached for a null spec.
      return null;
   }

   public static String getFormattedVlanValue(DvsImportPortgroupSpec spec) {
      if (spec == null) {
         return null;
      }

      // Stays null for non-private specs; getVlanIdBySpec reads it only in the private branch,
      // where it has just been filled.
      PvlanMapEntry pvlanMapEntry = null;
      if (spec.vlanSpec instanceof PvlanSpec) {
         PvlanSpec vlanSpec = (PvlanSpec) spec.vlanSpec;

         pvlanMapEntry = new PvlanMapEntry();
         // The secondary id is copied from the same pvlanId that getPvlanId compares against, so
         // on this path the comparison matches and the formatted private VLAN string is produced.
         pvlanMapEntry.secondaryVlanId = vlanSpec.pvlanId;
         pvlanMapEntry.primaryVlanId = spec.pvlanPrimaryId;
         pvlanMapEntry.pvlanType = spec.pvlanPortType;
      }

      return getVlanIdBySpec(spec.vlanSpec, pvlanMapEntry);
   }

   private static String getVlanIdBySpec(VlanSpec spec, PvlanMapEntry pVlanConfig) {
      String vlanId = StringUtils.EMPTY;
      // Label returned alone when the spec is null or none of the three handled types, since
      // vlanId then stays empty.
      String vlanType = NetworkStringUtil.getString("dvPortGroup.import.noVLAN");

      if (spec instanceof PvlanSpec) {
         PvlanSpec pVlanSpec = (PvlanSpec) spec;
         vlanId = getPvlanId(pVlanSpec, pVlanConfig);
         vlanType = NetworkStringUtil.getString("dvPortGroup.import.privateVLAN");
      } else if (spec instanceof TrunkVlanSpec) {
         vlanType = NetworkStringUtil.getString("dvPortGroup.import.vlanTrunk");
         TrunkVlanSpec trunkVlanSpec = (TrunkVlanSpec) spec;
         vlanId = formatVlanTrunkRange(trunkVlanSpec.vlanId);
      } else if (spec instanceof VlanIdSpec) {
         VlanIdSpec vlanIdSpec = (VlanIdSpec) spec;
         vlanType = NetworkStringUtil.getString("dvPortGroup.import.vlanAccess");
         // Example: vlanId 100 gives the access label and "100" passed to the vlanIdFormat string.
         vlanId = Integer.toString(vlanIdSpec.vlanId);
      }

      // An empty id, such as from a trunk with no ranges or an unmatched private VLAN, yields the
      // type label alone.
      return (StringUtils.EMPTY.equals(vlanId)) ? vlanType : String.format(NetworkStringUtil
            .getString("dvPortGroup.import.vlanIdFormat"), vlanType, vlanId);
   }

   private static String getPvlanId(PvlanSpec pVlanSpec, PvlanMapEntry pVlanConfig) {
      if (pVlanConfig.secondaryVlanId == pVlanSpec.pvlanId) {
         // display formatted Private VLAN entry in the VLAN column
         return String.format(NetworkStringUtil
               .getString("dvPortGroup.import.privateVlanFormat"),
               getPrivateVlanPortType(pVlanConfig.pvlanType), pVlanConfig.primaryVlanId,
               pVlanConfig.secondaryVlanId);
      }

      return StringUtils.EMPTY;
   }

   private static String getPrivateVlanPortType(String type) {
      // valueOf matches the string to an enum constant by exact name; a string naming no constant
      // throws IllegalArgumentException.
      switch (PvlanPortType.valueOf(type)) {
         case community:
            return NetworkStringUtil.getString("dvPortGroup.pvlan.community");
         case isolated:
            return NetworkStringUtil.getString("dvPortGroup.pvlan.isolated");
         case promiscuous:
            return NetworkStringUtil.getString("dvPortGroup.pvlan.promiscuous");
         default:
            return "Invalid private VLAN port type";
      }
   }

   private static String formatVlanTrunkRange(NumericRange[] vlanTrunkRange) {
      String vlanId = StringUtils.EMPTY;
      for (int i = 0; i < vlanTrunkRange.length; i++) {
         NumericRange range = vlanTrunkRange[i];
         if (range != null) {
            // A single-value range contributes only its start number.
            if (range.start == range.end) {
               vlanId += Integer.toString(range.start);
            } else {
               vlanId += Integer.toString(range.start);
               // The range format receives the whole string built so far plus the end: ranges
               // 10–10 then 20–30 give "10, ", then "10, 20" is formatted together with 30.
               vlanId = String.format(
                     NetworkStringUtil.getString("dvPortGroup.import.rangeFormat"), vlanId,
                     range.end);
            }
         }

         // Add comma if it is not the last element
         if (i < vlanTrunkRange.length - 1) {
            // The separator depends only on array position, so it is appended even after a null
            // range.
            vlanId += ", ";
         }
      }

      return vlanId;
   }
}
