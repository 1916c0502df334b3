/*
 * Binds a host's standby info flag, whether its last standby exit succeeded, to a query for
 * HostSystem objects.
 */
package com.vmware.vsphere.client.h5.host.moveHost;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("HostSystem")
public class HostConfigInformation extends IdentifiableQueryBinding {
   @Property("HostSystem/hostStandbyInfo/lastExitSucceeded")
   public Boolean lastExitSucceeded;
}
