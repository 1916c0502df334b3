package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Java bean for data needed for a Datastore Cluster Host view.
 *
 */
@QueryBinding("HostSystem")
public class DsClusterHostNameData extends IdentifiableQueryBinding {

   /**
    * Holds only display fields; nested under VM rows through the VirtualMachine host relationship.
    */
   @Property("HostSystem/name")
   public String name;

   @Property("HostSystem/primaryIconId")
   public String icon;
}
