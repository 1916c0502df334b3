/*
 * Binds three properties of any distributed switch to fields: its raw ipfixConfig object, its
 * switch IP address and its IPFIX capability. Object identity comes from the inherited
 * query-binding base class.
 */
package com.vmware.vsphere.client.h5.network.dvs.netflow.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vsphere.client.modules.api.network.DvsIpfixCapability;

@QueryBinding("AnyDistributedVirtualSwitch")
public class DvsConfigNetFlowData extends IdentifiableQueryBinding{

   /**
    * Holds the whole ipfixConfig object as the query returns it, not split into separate fields.
    */
   @Property("AnyDistributedVirtualSwitch/config/ipfixConfig")
   public VmwareDistributedVirtualSwitch.IpfixConfig ipfixConfig;

   @Property("AnyDistributedVirtualSwitch" + "/config/switchIpAddress")
   public String switchIpAddress;

   @Property("AnyDistributedVirtualSwitch" + "/dvsIpfixCapability")
   public DvsIpfixCapability dvsIpfixCapability;

}
