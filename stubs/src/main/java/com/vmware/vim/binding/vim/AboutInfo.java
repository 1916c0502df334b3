// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

public class AboutInfo extends DataObject {
   public String vendor;
   public String name;
   public String fullName;
   public String version;
   public String build;
   public String productLineId;
   public String apiType;
   public String apiVersion;
   public String instanceUuid;
   public String getProductLineId() {
      return productLineId;
   }
   public String getInstanceUuid() {
      return instanceUuid;
   }
}
