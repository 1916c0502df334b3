package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vise.core.model.data;

/**
 * Update health check configuration command spec
 */
@data
public class DvsUpdateHealthCheckSpec extends DataObjectImpl {
   
   /**
    * Default serial Id.
    */
   private static final long serialVersionUID = 1L;
   
   /**
    * The health check configurations to apply.
    */
   public DistributedVirtualSwitch.HealthCheckConfig[] config;
}
