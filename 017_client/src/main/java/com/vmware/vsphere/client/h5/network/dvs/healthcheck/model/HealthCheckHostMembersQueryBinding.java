/*
 * Query binding for a host that reads its name and the proxy switches in its network config;
 * DvsHealthCheckDetailsQueryBinding nests it once per host.
 */
package com.vmware.vsphere.client.h5.network.dvs.healthcheck.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.HostProxySwitch;

@QueryBinding("HostSystem")
public class HealthCheckHostMembersQueryBinding {
   
   @Property("HostSystem/name")
   public String hostName;
   
   @Property("HostSystem/config/network/proxySwitch")
   public HostProxySwitch[] hostProxySwitches;
   
}
