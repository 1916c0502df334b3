/*
 * Query binding that reads only the configured name of a distributed switch.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.manage.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

@QueryBinding("AnyDistributedVirtualSwitch")
public class ManagePortgroupsWizardData {

   @Property("AnyDistributedVirtualSwitch/config/name")
   public String dvsName;

}
