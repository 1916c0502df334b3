package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Represents the base host data properties needed by other models and views.
 * Any specific model for hosts and clusters can aggregate this model as base
 * class.
 */
@QueryBinding("HostSystem")
public class HostData extends BaseHostData {

   /**
    * Adds display fields on top of the inherited datastore references and identity.
    */
   @Property("HostSystem/name")
   public String name;

   @Property("HostSystem/primaryIconId")
   public String icon;

   @Property("HostSystem/cluster")
   public ManagedObjectReference cluster;
}
