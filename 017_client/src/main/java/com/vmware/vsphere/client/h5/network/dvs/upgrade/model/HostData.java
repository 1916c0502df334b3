package com.vmware.vsphere.client.h5.network.dvs.upgrade.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Query binding for host system to get the host primary icon 
 * host name.
 */
@QueryBinding(value="HostSystem")
public class HostData extends IdentifiableQueryBinding {
   @Property(value="HostSystem/name")
   public String name;   
   /**
    * iconId holds the primaryIconId value as a string, not the icon image itself.
    */
   @Property(value="HostSystem/primaryIconId")
   public String iconId;
}
