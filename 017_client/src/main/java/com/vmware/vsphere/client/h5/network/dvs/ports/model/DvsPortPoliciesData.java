package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vim.binding.vim.dvs.DistributedVirtualPort;
import com.vmware.vsphere.client.h5.network.dvs.model.DvsPolicyData;

/**
 * Represents the data used for the various DvsPort policies edit
 */
public class DvsPortPoliciesData {
   /**
    * Explicitly false by default; portSetting and dvsPolicyData stay null until filled.
    */
   public boolean isUplink = false;

   public DistributedVirtualPort.Setting portSetting;

   public DvsPolicyData dvsPolicyData;
}
