// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder;

import com.vmware.vim.binding.vmodl.DataObject;
import java.util.Calendar;

public class DepotSpec extends DataObject {
   public String name;
   public String depotIndexUrl;
   public DepotSpec.Type type;
   public DepotSpec.State status;
   public Calendar lastConnected;
   public String getName() {
      return name;
   }
   public enum State {
      success, Error;
   }
   public enum Type {
      User, Offline, Online;
   }
}
