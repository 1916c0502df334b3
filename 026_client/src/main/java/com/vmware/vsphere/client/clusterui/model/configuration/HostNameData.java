/*
 * Binding of a HostSystem query carrying the host's name and its primary icon id, each read from
 * the property of that name.
 */
package com.vmware.vsphere.client.clusterui.model.configuration;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * The name and icon of a host.
 */
@QueryBinding("HostSystem")
public class HostNameData extends IdentifiableQueryBinding {

   @Property("HostSystem/name")
   public String name;

   @Property("HostSystem/primaryIconId")
   public String primaryIconId;
}
