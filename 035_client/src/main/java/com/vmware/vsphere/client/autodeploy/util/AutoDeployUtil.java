package com.vmware.vsphere.client.autodeploy.util;

import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.DepotSpec;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashSet;

public class AutoDeployUtil {

   /**
    * Simple class names compared with ManagedObjectReference.getType(), so they must match the
    * type strings carried in references.
    */
   private static final HashSet<String> _locationMoTypes = new HashSet<String>();

   static {
      _locationMoTypes.add(ClusterComputeResource.class.getSimpleName());
      _locationMoTypes.add(Folder.class.getSimpleName());
      _locationMoTypes.add(Datacenter.class.getSimpleName());
   }

   /**
    * @return empty spec object
    */
   public static DepotManager.ImageProfileFilterSpec createEmptyImageProfileFilterSpec() {
      // All six filter arrays are empty rather than null, so no clause filters anything.
      DepotManager.ImageProfileFilterSpec clauses = new DepotManager.ImageProfileFilterSpec(new String[0],
            new String[0], new String[0], new String[0], new String[0], new String[0]);
      return clauses;
   }

   /**
    * Finds DepotSpec for given depot url
    * @param dm
    * @param depotIndexUrl expected depot url
    * @return DepotSpec object for given depot url, or null if none is found
    */
   public static DepotSpec findDepotSpec(DepotManager dm, String depotIndexUrl) {
      DepotSpec[] allDepots = dm.getConfiguredDepot();
      DepotSpec specForUrl = null;
      for (DepotSpec ds : allDepots) {
         // Exact, case-sensitive match; the first configured depot with that URL wins.
         // depotIndexUrl must not be null.
         if (depotIndexUrl.equals(ds.depotIndexUrl)) {
            specForUrl = ds;
            break;
         }
      }

      return specForUrl;
   }

   /**
    * Checks if given ManagedObjectReference is valid object for rule location
    * @param item
    * @return true if given object type is entity that can be part of a rule for
    * location
    */
   public static boolean isValidRuleLocationItem(ManagedObjectReference item) {
      // A null reference yields false rather than throwing.
      return item != null && _locationMoTypes.contains(item.getType());
   }
}
