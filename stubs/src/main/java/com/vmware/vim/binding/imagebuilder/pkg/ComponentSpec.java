// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder.pkg;

import com.vmware.vim.binding.vmodl.DataObject;
import java.util.Calendar;

public class ComponentSpec extends DataObject {
   public String Guid;
   public String name;
   public String vendor;
   public String versionStr;
   public Calendar releaseDateTime;
   public String getGuid() {
      return Guid;
   }
}
