// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class Capability extends DataObject {
   private static final long serialVersionUID = 1L;

   public Boolean nfs41Supported;
   public Boolean nfs41Krb5iSupported;
   public Boolean nvmeVvolSupported;
   public Boolean virtualVolumeDatastoreSupported;
   public Boolean vmfsDatastoreMountCapable;
   public Boolean vmknicBindingSupported;
   public Boolean hostAccessManagerSupported;

   public enum UnmapMethodSupported {
      fixed, priority;
   }
}
