/*
 * Reads one host's maximum supported vCPU count from its capability data through the data service.
 */
package com.vmware.vsphere.client.clusterui.model.configuration;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("HostSystem")
public class HostMaxOvercommitmentData extends IdentifiableQueryBinding {
 @Property("HostSystem/capability/maxHostSupportedVcpus")
 public int maxHostSupportedVcpus;
}
