package com.vmware.vsphere.client.h5.network.dvs.addhost.queries;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vsphere.client.dvs.api.DvsHostCompatibilityInfo;

/**
 * Bound to VmwareDistributedVirtualSwitch, so both properties are read from that type rather than
 * from AnyDistributedVirtualSwitch.
 */
@QueryBinding(value = "VmwareDistributedVirtualSwitch")
//@formatter:off
/**
 * This class contains all properties which are required to calculate compatibility for the selected
 * hosts against a distributed virtual switch version. 
 */
//@formatter:on
public class DvsNewHostsModel {

   @Property("VmwareDistributedVirtualSwitch/dc")
   public ManagedObjectReference dcRef;
   
   /**
    * Holds one DvsHostCompatibilityInfo entry per element returned by this switch property.
    */
   @Property("VmwareDistributedVirtualSwitch/dvsIncompatHostCompatibilityInfo")
   public DvsHostCompatibilityInfo[] dvsIncompatHostCompatibilityInfo;

}
