// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.pbm.capability;

import com.vmware.vim.binding.pbm.ExtendedElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;

public class CapabilityMetadata extends DataObject {
   public CapabilityMetadata.UniqueId id;
   public ExtendedElementDescription summary;
   public Boolean allowMultipleConstraints;
   public PropertyMetadata[] propertyMetadata;
   public static class UniqueId extends DataObject {
      public String namespace;
      public String id;
   }
}
