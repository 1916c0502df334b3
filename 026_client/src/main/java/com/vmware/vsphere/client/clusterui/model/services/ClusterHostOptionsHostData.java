/*
 * Adds the host's primary icon id and IPMI configuration to the name and standby-info fields
 * inherited from HostOptionsHostData, read from the same HostSystem.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.IpmiInfo;

@QueryBinding("HostSystem")
public class ClusterHostOptionsHostData extends HostOptionsHostData {
   @Property("HostSystem/primaryIconId")
   public String primaryIconId;

   @Property("HostSystem/config/ipmi")
   public IpmiInfo ipmiInfo;
}
