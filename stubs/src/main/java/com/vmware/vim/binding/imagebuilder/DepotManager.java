// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder;

import com.vmware.vim.binding.imagebuilder.pkg.ImageProfile;
import com.vmware.vim.binding.imagebuilder.pkg.VibPackageSpec;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import java.util.Calendar;

public interface DepotManager extends ManagedObject {
   DepotSpec[] GetDepots(DepotManager.DepotFilterSpec depotFilterSpec);
   DepotSpec[] getConfiguredDepot();
   DepotSpec createDepot(String name);
   ManagedObjectReference updateDepot(DepotSpec depotSpec);
   ManagedObjectReference connect(DepotSpec depotSpec, int arg1);
   void disconnect(DepotSpec depotSpec);
   VibPackageSpec[] queryPackages(DepotManager.VibPackageFilterSpec vibPackageFilterSpec);
   ImageProfile[] queryProfiles(DepotManager.ImageProfileFilterSpec imageProfileFilterSpec, boolean force);
   ImageProfile addProfile(ImageProfile imageProfile, DepotSpec depotSpec, boolean replace);
   void moveImageProfile(String profileId, DepotSpec depotSpec);
   void removeProfile(String profileId);
   public static class DepotFilterSpec extends DataObject {
      public String matchDepotUrl;

      public DepotFilterSpec() {
      }

      public DepotFilterSpec(String matchDepotUrl) {
         this.matchDepotUrl = matchDepotUrl;
      }
   }
   public static class ImageProfileFilterSpec extends DataObject {
      public String[] matchVendor;
      public String[] matchName;
      public String[] matchVersion;
      public String[] matchProductName;
      public String[] matchProductVersion;
      public String[] matchAcceptanceLevel;
      public String[] matchDepotUrl;
      public String[] matchGuid;

      public ImageProfileFilterSpec() {
      }

      public ImageProfileFilterSpec(String[] matchVendor, String[] matchName, String[] matchVersion, String[] matchProductName, String[] matchProductVersion, String[] matchAcceptanceLevel) {
         this.matchVendor = matchVendor;
         this.matchName = matchName;
         this.matchVersion = matchVersion;
         this.matchProductName = matchProductName;
         this.matchProductVersion = matchProductVersion;
         this.matchAcceptanceLevel = matchAcceptanceLevel;
      }
   }
   public static class VibPackageFilterSpec extends DataObject {
      public String[] matchVendor;
      public String[] matchName;
      public String[] matchVersion;
      public String[] matchAcceptanceLevel;
      public String[] matchDepotUrl;
      public String[] matchImageProfile;
      public String[] matchGuid;
      public String[] matchTag;
      public Calendar newerThan;
      public Calendar olderThan;
      public String updatesProfile;
      public String[] matchProductName;
      public String[] matchProductVersion;

      public VibPackageFilterSpec() {
      }

      public VibPackageFilterSpec(String[] matchVendor, String[] matchName, String[] matchVersion, String[] matchAcceptanceLevel, String[] matchDepotUrl, String[] matchImageProfile, String[] matchGuid, String[] matchTag, Calendar newerThan, Calendar olderThan, String updatesProfile, String[] matchProductName, String[] matchProductVersion) {
         this.matchVendor = matchVendor;
         this.matchName = matchName;
         this.matchVersion = matchVersion;
         this.matchAcceptanceLevel = matchAcceptanceLevel;
         this.matchDepotUrl = matchDepotUrl;
         this.matchImageProfile = matchImageProfile;
         this.matchGuid = matchGuid;
         this.matchTag = matchTag;
         this.newerThan = newerThan;
         this.olderThan = olderThan;
         this.updatesProfile = updatesProfile;
         this.matchProductName = matchProductName;
         this.matchProductVersion = matchProductVersion;
      }
   }
}
