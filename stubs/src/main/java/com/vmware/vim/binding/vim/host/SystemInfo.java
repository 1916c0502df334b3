// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class SystemInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public String model;
   public String uuid;
   public SystemIdentificationInfo[] otherIdentifyingInfo;
   public String vendor;

   public String getModel() {
      return model;
   }

   public String getUuid() {
      return uuid;
   }

   public SystemIdentificationInfo[] getOtherIdentifyingInfo() {
      return otherIdentifyingInfo;
   }
}
