/*
 * Binds three properties of a distributed switch through data-service annotations, one of them
 * read from a related object.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.create.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;

/**
 * {@link com.vmware.cis.data.model.Data} for
 * {@link com.vmware.cis.data.model.BaseObject} of type 'AnyDistributedVirtualSwitch'
 */
@QueryBinding("AnyDistributedVirtualSwitch")
public class CreateDvPortgroupActionData {
   @Property("AnyDistributedVirtualSwitch/disabledMethod")
   public String[] disabledMethod;

   /**
    * Boxed Boolean, so it can hold null where a primitive would read false.
    */
   @Property("AnyDistributedVirtualSwitch/capability/dvsOperationSupported")
   public Boolean dvsOperationSupported;

   /**
    * Follows the parent relationship first, so these privileges belong to the switch's parent
    * folder, not to the switch itself.
    */
   @Relationship("AnyDistributedVirtualSwitch/parent")
   @Property("Folder/grantedPrivileges")
   public String[] grantedPrivileges;
}
