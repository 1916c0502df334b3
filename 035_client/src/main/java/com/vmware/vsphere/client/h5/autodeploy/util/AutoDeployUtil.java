/*
 * Static helpers for the AutoDeploy service: an image-profile filter spec with every criterion
 * empty, a lookup of a configured depot by index URL, a check that a reference is a rule location,
 * and localized message lookup. The location type set is filled once in the static initializer and
 * only read afterwards.
 */
package com.vmware.vsphere.client.h5.autodeploy.util;

import com.vmware.vim.binding.imagebuilder.DepotManager;
import com.vmware.vim.binding.imagebuilder.DepotSpec;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.HashSet;

public class AutoDeployUtil {

   public static final String SESSION_ID_PARAM = "vmware-vim-session-id";

   public static final String REST_API_HARDENING = "restApiHardening";

   /**
    * Holds the simple class names of cluster, folder and datacenter, compared against reference
    * type strings.
    */
   private static final HashSet<String> _locationMoTypes;
   
   static {
      _locationMoTypes = new HashSet<String>();
      _locationMoTypes.add(ClusterComputeResource.class.getSimpleName());
      _locationMoTypes.add(Folder.class.getSimpleName());
      _locationMoTypes.add(Datacenter.class.getSimpleName());
   }

   public static DepotManager.ImageProfileFilterSpec createEmptyImageProfileFilterSpec() {
      return new DepotManager.ImageProfileFilterSpec(/*vendors*/new String[0], /*names*/new String[0], 
            /*versions*/new String[0], /*productNames*/new String[0],
            /*productVersions*/new String[0], /*acceptanceLevel*/new String[0]);
   }

   /**
    * Scans the configured depots in order and returns the first exact, case-sensitive URL match,
    * or null if none matches; a null URL throws NullPointerException.
    */
   public static DepotSpec findDepotSpec(DepotManager dm, String depotIndexUrl) {
      DepotSpec[] allDepots = dm.getConfiguredDepot();
      DepotSpec specForUrl = null;
      // Find our Depot's DepotSpec
      for (DepotSpec ds : allDepots) {
         if (depotIndexUrl.equals(ds.depotIndexUrl)) {
            specForUrl = ds;
            break;
         }
      }
      return specForUrl;
   }

   /**
    * A null reference gives false; a reference of type "Datacenter" passes, while one of type
    * "HostSystem" does not.
    */
   public static boolean isValidRuleLocationItem(ManagedObjectReference item) {
      return item != null && _locationMoTypes.contains(item.getType());
   }

   public static String getLocalizedString(String key, String... args) {
      return ResourceUtil.getString("autodeployservice", key, args, AutoDeployUtil.class.getClassLoader());
   }
}
