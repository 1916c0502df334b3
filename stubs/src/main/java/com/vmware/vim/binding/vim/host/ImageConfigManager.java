// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import java.util.Calendar;

public interface ImageConfigManager extends ManagedObject {
   String queryHostAcceptanceLevel();
   ImageConfigManager.ImageProfileSummary queryHostImageProfile();
   void updateAcceptanceLevel(String newAcceptanceLevel);
   SoftwarePackage[] fetchSoftwarePackages();
   Calendar installDate();

   public enum AcceptanceLevel {
      community, partner, vmware_accepted, vmware_certified
   }

   public static class ImageProfileSummary extends DataObject {
      private static final long serialVersionUID = 1L;

      public String name;
   }
}
