/*
 * Derives a host's software-package properties. The first method is an availability check that
 * combines a server version check through the parent's server GUID with a host product version of
 * at least 6.1.0. The other two are a list of installed packages sorted by name and the install
 * date in epoch milliseconds. Those two each resolve the image configuration manager reference
 * through ManagedObjectUtil and then call that manager.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.model.DerivedProperty;
import com.vmware.cis.data.model.SourceProperty;
import com.vmware.vim.binding.vim.host.ImageConfigManager;
import com.vmware.vim.binding.vim.host.SoftwarePackage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.Version;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VcServiceUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HostSoftwarePackagesExtendedDataModel {
   /**
    * Lowest host product version at which packages count as available.
    */
   private static final Version HOST_VERSION_6_1 = new Version("6.1.0");

   @DerivedProperty("HostSystem/isSoftwarePackagesAvailable")
   public static boolean isSoftwarePackagesAvailable(
         @SourceProperty("HostSystem/parent") final ManagedObjectReference hostParentMor,
         @SourceProperty("HostSystem/config/product/version") final String hostVersionString) {

      Version hostVersion = new Version(hostVersionString);
      String serverGuid = hostParentMor.getServerGuid();
      boolean isVc65OrLater = VcServiceUtil.is65VcOrLaterByServerGuid(serverGuid);

      // Both checks must pass, and a host at exactly 6.1.0 qualifies because the comparison is >=
      // 0.
      return isVc65OrLater && hostVersion.compareTo(HOST_VERSION_6_1) >= 0;
   }

   @DerivedProperty("HostSystem/softwarePackages")
   public static SoftwarePackageData[] getSoftwarePackages(
         @SourceProperty("HostSystem/configManager/imageConfigManager") final ManagedObjectReference imageConfigManagerMor)
         throws Exception {

      // If the lookup returns null, the list stays empty and an empty array is returned rather
      // than null.
      ImageConfigManager manager = (ImageConfigManager) ManagedObjectUtil.getManagedObject(imageConfigManagerMor);

      List<SoftwarePackageData> softwarePackageDataList = new ArrayList<>();

      if (manager != null) {
         SoftwarePackage[] softwarePackages = manager.fetchSoftwarePackages();
         if (softwarePackages != null) {

            for (SoftwarePackage softwarePackage : softwarePackages) {
               SoftwarePackageData currentModel = new SoftwarePackageData(softwarePackage);
               softwarePackageDataList.add(currentModel);

            }
         }
      }

      // sort by package name
      Collections.sort(softwarePackageDataList, new Comparator<SoftwarePackageData>() {
         @Override
         public int compare(SoftwarePackageData o1, SoftwarePackageData o2) {
            // Plain String.compareTo, so the order is case-sensitive: names starting with
            // uppercase letters sort before lowercase ones.
            return o1.getName().compareTo(o2.getName());
         }
      });

      // Passing a zero-length array lets toArray allocate an array of exactly the list's size.
      return softwarePackageDataList.toArray(new SoftwarePackageData[0]);
   }

   @DerivedProperty("HostSystem/hostInstallDateInMillis")
   public static Long getHostInstallDateInMillis(
         @SourceProperty("HostSystem/configManager/imageConfigManager") final ManagedObjectReference imageConfigManagerMor)
         throws Exception {

      // Stays null when the manager cannot be resolved, so callers get null rather than zero.
      Long hostInstallDateInMillis = null;

      ImageConfigManager manager = (ImageConfigManager) ManagedObjectUtil.getManagedObject(imageConfigManagerMor);

      if (manager != null) {
         Calendar hostInstallDate = manager.installDate();
         // Converted to milliseconds since the epoch.
         hostInstallDateInMillis = hostInstallDate.getTimeInMillis();
      }

      return hostInstallDateInMillis;
   }
}
