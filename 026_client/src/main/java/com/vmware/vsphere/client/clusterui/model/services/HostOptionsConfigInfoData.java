/*
 * Query binding on a host that reads its IPMI configuration and, through the host's parent
 * relationship, a nested ClusterDpmConfigData for that parent.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.host.IpmiInfo;

@QueryBinding("HostSystem")
public class HostOptionsConfigInfoData {

   @Property("HostSystem/config/ipmi")
   public IpmiInfo ipmiInfo;

   @NestedQueryBinding
   @Relationship("HostSystem/parent")
   public ClusterDpmConfigData clusterDpmConfigData;

}
