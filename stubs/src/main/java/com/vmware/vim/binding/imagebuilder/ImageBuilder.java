// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder;

import com.vmware.vim.binding.imagebuilder.pkg.ImageProfile;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface ImageBuilder extends ManagedObject {
   ManagedObjectReference createIso(ImageProfile imageProfile, ImageBuilder.IsoCustomisationSpec isoCustomisationSpec);
   public static class IsoCustomisationSpec extends DataObject {
      public boolean force;
      public boolean noinstaller;
      public boolean noacceptancecheck;
   }
}
