// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.imagebuilder;

import com.vmware.vim.binding.imagebuilder.pkg.ImageProfile;
import com.vmware.vim.binding.vmodl.DataObject;

public class ImageProfileCompareResult extends DataObject {
   public ImageProfile refProfile;
   public ImageProfile compProfile;
   public ImageProfileCompareResult.CompareResultElement[] compareResult;
   public static class CompareResultElement extends DataObject {
   }
   public static class DowngradeFromRef extends ImageProfileCompareResult.CompareResultElement {
      public String[] refPackageIds;
      public String compPackageId;
   }
   public static class Identical extends ImageProfileCompareResult.CompareResultElement {
      public String packageId;
   }
   public static class OnlyInComp extends ImageProfileCompareResult.CompareResultElement {
      public String packageId;
   }
   public static class OnlyInRef extends ImageProfileCompareResult.CompareResultElement {
      public String packageId;
   }
   public static class UpgradeFromRef extends ImageProfileCompareResult.CompareResultElement {
      public String[] refPackageIds;
      public String compPackageId;
   }
}
