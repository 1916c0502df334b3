package com.vmware.vsphere.client.dsclusterui.model.configuration;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.storageDrs.VmConfigInfo;

/**
 * Binds a StoragePod's SDRS pod defaults and per-VM configs.
 * DsVmOverridesUtil.buildVmOverridesList combines them into list items and returns an empty list
 * unless sdrsEnabled is true.
 */
@QueryBinding("StoragePod")
public class DsClusterDefaultOverridesData extends IdentifiableQueryBinding {
   
   /**
    * StorageDRS enabled state
    */
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/enabled")
   public Boolean sdrsEnabled;

   /**
    * Indicates the default behavior of individual VMDKs.
    */
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/defaultVmBehavior")
   public String defaultVmAutomationLevel;
   
   /**
    * Indicates if intra-VM affinity should be respected
    */
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/podConfig/defaultIntraVmAffinity")
   public Boolean defaultIntraVmAffinity;
   
   /**
    * Collecting the behaviors of the individual VMs.
    */
   @Property("StoragePod/podStorageDrsEntry/storageDrsConfig/vmConfig")
   public VmConfigInfo[] vmConfig;
}
