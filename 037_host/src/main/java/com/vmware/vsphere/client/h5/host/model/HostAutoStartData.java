/*
 * Query binding on HostSystem that loads the host's auto-start configuration. Through the
 * HostSystem/vm relationship, it also loads nested VmStartupData entries for that host's VMs.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.host.AutoStartManager;

@QueryBinding("HostSystem")
public class HostAutoStartData extends IdentifiableQueryBinding {
   @Property("HostSystem/config/autoStart")
   public AutoStartManager.Config autoStartConfig;

   @NestedQueryBinding
   @Relationship("HostSystem/vm")
   public VmStartupData[] vmStartupData;
}
