// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class MultipathInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public MultipathInfo.LogicalUnit[] lun;

   public static class LogicalUnitPolicy extends DataObject {
      private static final long serialVersionUID = 1L;

      public String policy;
   }

   public static class FixedLogicalUnitPolicy extends MultipathInfo.LogicalUnitPolicy {
      private static final long serialVersionUID = 1L;

      public String prefer;
   }

   public static class HppLogicalUnitPolicy extends MultipathInfo.LogicalUnitPolicy {
      private static final long serialVersionUID = 1L;

      public String path;
   }

   public static class LogicalUnit extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
      public String id;
      public String lun;
      public MultipathInfo.Path[] path;
      public MultipathInfo.LogicalUnitPolicy policy;
      public MultipathInfo.LogicalUnitStorageArrayTypePolicy storageArrayTypePolicy;
   }

   public static class LogicalUnitStorageArrayTypePolicy extends DataObject {
      private static final long serialVersionUID = 1L;

      public String policy;
   }

   public static class Path extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
      public String name;
      public String pathState;
      public String state;
      public Boolean isWorkingPath;
   }

   /**
    * This stub has only active, dead and disabled, while the public vSphere path state enum also
    * has standby and unknown.
    */
   public enum PathState {
      active, dead, disabled;
   }
}
