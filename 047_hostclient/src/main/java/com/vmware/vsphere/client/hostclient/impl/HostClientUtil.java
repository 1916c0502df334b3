package com.vmware.vsphere.client.hostclient.impl;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualSwitchManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.List;

public class HostClientUtil {

   /**
    * Returns an array containing only objects of given type
    *
    * @param managedObjects
    *           - array of managed object references
    * @param clazz
    *           - type of object to filter for
    * @return
    *           - array with object references of given class
    */
   public static ManagedObjectReference[] filterManagedObjectsByType(ManagedObjectReference[] managedObjects, Class<?> clazz) {
      if (managedObjects == null || clazz == null) {
         return null;
      }

      List<ManagedObjectReference> filteredObjects = new ArrayList<ManagedObjectReference>();
      for (ManagedObjectReference mor : managedObjects) {
         if (ManagedObjectUtil.isOfType(mor, clazz)) {
            filteredObjects.add(mor);
         }
      }

      return filteredObjects.toArray(new ManagedObjectReference[filteredObjects.size()]);
   }

   /**
    * Fetch the DVS config target for the host client host from the DVS manager.
    *
    * @return
    *          - the config target of the DVS managed by DVS Manager on client
    * @throws Exception
    *          - if querying DVS manager fails
    */
   public static DistributedVirtualSwitchManager.DvsConfigTarget fetchDvsConfigTarget() throws Exception {
      VcService service = VimSessionUtil.getService(null);

      ManagedObjectReference dvsManagerRef = service.getServiceInstanceContent().dvSwitchManager;

      DistributedVirtualSwitchManager dvsManager = (DistributedVirtualSwitchManager) ManagedObjectUtil.getManagedObject(dvsManagerRef);

      DistributedVirtualSwitchManager.DvsConfigTarget dvsConfigTarget = dvsManager.queryDvsConfigTarget(ManagedObjectUtil.getHostClientHostRef(), null);

      return dvsConfigTarget;
   }

   /**
    * Returns the dvs to which the specified dvpg belongs to.
    *
    * @param dvPortGroupRef DistributedVirtualPortgroup reference to be used in order to get the corresponding DistributedVirtualSwitch
    * @return the {@link ManagedObjectReference} of the dvs managing the supplied DistributedVirtualPortgroup
    * @throws Exception
    *          - if fetching the port group configuration fails
    */
   public static ManagedObjectReference getDvsFromDvpg(ManagedObjectReference dvPortGroupRef) throws Exception {
      DistributedVirtualPortgroup dvPortGroup = (DistributedVirtualPortgroup) ManagedObjectUtil.getManagedObject(dvPortGroupRef);
      DistributedVirtualPortgroup.ConfigInfo configInfo = dvPortGroup.getConfig();

      return configInfo.getDistributedVirtualSwitch();
   }
}
