// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class Service extends DataObject {
   private static final long serialVersionUID = 1L;

   public String key;
   public boolean running;
   public boolean required;
   public String policy;
   public String[] ruleset;

   /**
    * No getRuleset and no setters here, unlike the library class.
    */
   public String getKey() {
      return key;
   }

   public boolean isRunning() {
      return running;
   }

   public boolean isRequired() {
      return required;
   }

   public String getPolicy() {
      return policy;
   }

   public enum Policy {
      on, off, automatic
   }
}
