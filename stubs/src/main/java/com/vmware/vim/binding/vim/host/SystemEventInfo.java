// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class SystemEventInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public long selType;
   public String message;
   public String when;
   public long sensorNumber;

   public long getSelType() {
      return selType;
   }

   public String getMessage() {
      return message;
   }

   public String getWhen() {
      return when;
   }

   public long getSensorNumber() {
      return sensorNumber;
   }
}
