/*
 * Query binding for a host that reads its name and standby info; ClusterHostOptionsHostData
 * extends it with an icon id and IPMI settings.
 */
package com.vmware.vsphere.client.clusterui.model.services;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vsphere.client.host.HostStandbyInfo;

@QueryBinding("HostSystem")
public class HostOptionsHostData extends IdentifiableQueryBinding {

   @Property("HostSystem/name")
   public String name;

   @Property("HostSystem/hostStandbyInfo")
   public HostStandbyInfo hostStandbyInfo;

}
