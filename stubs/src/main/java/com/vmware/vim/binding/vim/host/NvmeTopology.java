// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class NvmeTopology extends DataObject {
   private static final long serialVersionUID = 1L;

   public NvmeTopology.Interface[] adapter;

   public NvmeTopology.Interface[] getAdapter() {
      return adapter;
   }

   public static class Interface extends DataObject {
      private static final long serialVersionUID = 1L;

      /**
       * No getKey and no setters here, unlike the library class.
       */
      public String key;
      public String adapter;
      public NvmeController[] connectedController;

      public String getAdapter() {
         return adapter;
      }

      public NvmeController[] getConnectedController() {
         return connectedController;
      }
   }
}
