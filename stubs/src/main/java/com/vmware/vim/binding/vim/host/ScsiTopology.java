// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class ScsiTopology extends DataObject {
   private static final long serialVersionUID = 1L;

   /**
    * No getters or setters here, unlike the library class.
    */
   public ScsiTopology.Interface[] adapter;

   public static class Interface extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
      public String adapter;
      public ScsiTopology.Target[] target;
   }

   public static class Target extends DataObject {
      private static final long serialVersionUID = 1L;

      public String key;
   }
}
