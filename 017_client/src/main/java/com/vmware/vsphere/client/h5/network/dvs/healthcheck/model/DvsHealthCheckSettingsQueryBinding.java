/*
 * Query binding that reads just two properties of a VMware distributed switch: its configured name
 * and its array of health check configs.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;

@QueryBinding("VmwareDistributedVirtualSwitch")
public class DvsHealthCheckSettingsQueryBinding {
   @Property("VmwareDistributedVirtualSwitch/config/name")
   public String name;
   
   @Property("VmwareDistributedVirtualSwitch/config/healthCheckConfig")
   public DistributedVirtualSwitch.HealthCheckConfig[] healthCheckConfig;
}
