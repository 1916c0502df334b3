package com.vmware.vise.vim.data.adapter;

import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.cluster.ConfigInfoEx;
import com.vmware.vim.binding.vim.host.HardwareInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

/**
 * The properties of clusters that the parts read and the manager's objects do not hold, derived
 * from those they hold (in the data service, and so in the query library, which reads a property
 * it does not add from the data service).
 */
public class ClusterPropertyProvider implements PropertyProviderBean {

   /**
    * Whether the cluster's storage can be vSAN persistent memory: vSAN is turned on in the cluster
    * (configurationEx.vsanConfigInfo.enabled) and one of its hosts has persistent memory
    * (hardware.persistentMemoryInfo.capacityInMB above 0).
    */
   @type("ClusterComputeResource")
   public Boolean getVsanPMemEnabled(ManagedObjectReference clusterRef) {
      ClusterComputeResource cluster = ManagedObjectUtil.getManagedObject(clusterRef);
      ConfigInfoEx config = (ConfigInfoEx) cluster.getConfigurationEx();
      if (config == null || config.vsanConfigInfo == null || !Boolean.TRUE.equals(config.vsanConfigInfo.enabled)) {
         return false;
      }
      for (ManagedObjectReference hostRef : cluster.getHost() != null ? cluster.getHost() : new ManagedObjectReference[0]) {
         HardwareInfo hardware = ManagedObjectUtil.<HostSystem>getManagedObject(hostRef).getHardware();
         if (hardware != null && hardware.persistentMemoryInfo != null
               && hardware.persistentMemoryInfo.capacityInMB != null && hardware.persistentMemoryInfo.capacityInMB > 0) {
            return true;
         }
      }
      return false;
   }
}
