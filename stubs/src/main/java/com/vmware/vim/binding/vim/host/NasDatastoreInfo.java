// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.Datastore;

public class NasDatastoreInfo extends Datastore.Info {
   private static final long serialVersionUID = 1L;

   public NasVolume nas;

   public NasVolume getNas() {
      return nas;
   }
}
