/*
 * Turns the host's image config manager reference, filled in by the HostSystem query binding, into
 * a managed object and fetches its software packages. Each package is wrapped in a
 * SoftwarePackageData, and the results are returned sorted by name in ascending order.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.ImageConfigManager;
import com.vmware.vim.binding.vim.host.SoftwarePackage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Data model used to fetch host's software packages
@QueryBinding("HostSystem")
public class HostSoftwarePackageDataModel {

   // the transient attribute is used for serialization/deserialization
   @Property("HostSystem/configManager/imageConfigManager")
   transient public ManagedObjectReference imageConfigManagerMor;

   /**
    * Needs imageConfigManagerMor to be populated by the query before this getter is called.
    */
   public SoftwarePackageData[] getHostSoftwarePackages() throws Exception {

      ImageConfigManager manager = (ImageConfigManager)ManagedObjectUtil
            .getManagedObject(imageConfigManagerMor);
      List<SoftwarePackageData> softwarePackageDataList = new ArrayList<SoftwarePackageData>();
      // A missing manager or a null package list is not an error and gives an empty result.
      if (manager != null) {
         SoftwarePackage[] softwarePackages = manager.fetchSoftwarePackages();
         if (softwarePackages != null) {
            for (SoftwarePackage softwarePackage : softwarePackages) {
               SoftwarePackageData currentModel = new SoftwarePackageData(
                     softwarePackage);
               softwarePackageDataList.add(currentModel);
            }
         }
      }

      // After we have the selected hosts packages, sort them by name
      // in ascending order
      Collections.sort(softwarePackageDataList,
            new Comparator<SoftwarePackageData>() {
               @Override
               public int compare(SoftwarePackageData o1,
                     SoftwarePackageData o2) {
                  // Ordering comes only from the names' own compareTo, so packages with equal
                  // names can appear in either order.
                  return (o1.getName()).compareTo(o2.getName());
               }
            });

      // The zero-length array lets toArray allocate a correctly sized array, so an empty list
      // returns an empty array rather than null.
      return softwarePackageDataList
            .toArray(new SoftwarePackageData[0]);
   }
}
