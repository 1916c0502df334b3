/*
 * Binds a StoragePod to the references of its direct child entities.
 */
package com.vmware.vsphere.client.dsclusterui.model;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Represents the data needed for datastore cluster connectivity tab.
 */
@QueryBinding("StoragePod")
public class DsClusterConnectivityData extends IdentifiableQueryBinding {

   /**
    * Child references as returned by the query. The array may be null.
    */
   @Property("StoragePod/childEntity")
   public ManagedObjectReference[] childEntity;

}
