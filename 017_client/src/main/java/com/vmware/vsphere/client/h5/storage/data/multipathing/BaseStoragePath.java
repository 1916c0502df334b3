/*
 * Shared base for storage path rows. Subclasses call initialize to copy common fields from
 * StoragePathData. They then use the static helpers to mark the preferred path and to fill in LUN
 * details. The preferred path name comes from getPreferredPathName, and only fixed policies yield
 * one.
 */
package com.vmware.vsphere.client.h5.storage.data.multipathing;

import com.vmware.vim.binding.vim.host.MultipathInfo;
import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.storage.util.H5StorageUtil;
import com.vmware.vsphere.client.modules.api.util.ModulesApiUtil;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;

@Dto
public abstract class BaseStoragePath {

   /**
    * Sentinel for a path that reports no LUN number.
    */
   private static final int INVALID_LUN_NUMBER = -1;

   /**
    * The three policy keys treated as fixed. The match is exact and case-sensitive, so "Fixed"
    * would not count.
    */
   private static final String FIXED_PATH = "VMW_PSP_FIXED";
   private static final String LEGACY_FIXED_PATH = "fixed";
   private static final String HPP_FIXED = "FIXED";

   public String name;

   public String runtimeName;

   public String pathState;

   public Boolean isWorkingPath;

   public String formattedTarget;

   /**
    * Initialize the abstract storage path object, defining values compatible
    * across different library types (ex: device- or datastore-accessed)
    * 
    * @param pathData
    *           unified path object with information for construction
    */
   protected void initialize(StoragePathData pathData) {
      // With no path, name stays null, and getPreferred can then match only on runtimeName.
      if(pathData.path != null) {
         name = pathData.path.name;
      }
      runtimeName = H5StorageUtil.formatPathRuntimeName(pathData);
      pathState = pathData.pathState;
      isWorkingPath = pathData.isWorkingPath;

      // Uses an empty string rather than null when the target is missing.
      if(pathData.pathTarget != null) {
         formattedTarget =
               H5StorageUtil.formatTargetStringForPath(pathData.pathTarget.transport);
      } else {
         formattedTarget = "";
      }
   }

   /**
    * Returns the localized "true" string when the preferred name equals either the path's name or
    * its runtime name. A null preferred name always gives the "false" string.
    */
   protected static String getPreferred(BaseStoragePath path, String preferredPathName) {
      if(preferredPathName != null) {
         if(preferredPathName.equals(path.name) || preferredPathName.equals(path.runtimeName)) {
            return ModulesApiUtil.getString("storage.paths.preferredString.true");
         }
      }
      return ModulesApiUtil.getString("storage.paths.preferredString.false");
   }

   /**
    * Example: a missing path or a null lunNumber returns -1; a lunNumber of 3 returns 3.
    */
   protected static int getLunNumber(StoragePathData pathData) {
      if(pathData.path != null && pathData.path.lunNumber != null) {
         return pathData.path.lunNumber;
      }
      return INVALID_LUN_NUMBER;
   }

   /**
    * @param pathData
    *           an object that includes all info to construct the legacy path
    * @return associated LUN ID of the object or empty string if this info is
    *         missing
    */
   protected static String getLunId(StoragePathData pathData) {
      if(pathData.pathLun != null) {
         return pathData.pathLun.canonicalName;
      }
      return "";
   }

   /**
    * For a fixed policy of the first type with policy key "fixed", this returns its prefer field.
    * For the HPP type it returns path instead. Any other policy, a non-fixed key, or null returns
    * null, so no path is marked preferred.
    */
   public static String getPreferredPathName(MultipathInfo.LogicalUnitPolicy policy) {
      if(policy != null
            && policy instanceof MultipathInfo.FixedLogicalUnitPolicy
            && isFixedPolicy(((MultipathInfo.FixedLogicalUnitPolicy) policy).policy)) {
         return ((MultipathInfo.FixedLogicalUnitPolicy) policy).prefer;
      }
      if(policy != null
            && policy instanceof MultipathInfo.HppLogicalUnitPolicy
            && isFixedPolicy(((MultipathInfo.HppLogicalUnitPolicy) policy).policy)) {
         return ((MultipathInfo.HppLogicalUnitPolicy) policy).path;
      }
      return null;
   }

   /**
    * A null key matches none of these, so it returns false.
    */
   private static boolean isFixedPolicy(String policyKey) {
      return FIXED_PATH.equals(policyKey) || LEGACY_FIXED_PATH.equals(policyKey)
            || HPP_FIXED.equals(policyKey);
   }
}
