// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class Fru extends DataObject {
   private static final long serialVersionUID = 1L;

   public String type;
   public String partName;
   public String partNumber;
   public String manufacturer;
   public String serialNumber;

   public String getType() {
      return type;
   }

   public String getPartName() {
      return partName;
   }

   public String getPartNumber() {
      return partNumber;
   }

   public String getManufacturer() {
      return manufacturer;
   }

   public String getSerialNumber() {
      return serialNumber;
   }
}
