/*
 * Groups OVF property parameters with IP allocation parameters into one bean.
 */
package com.vmware.vsphere.client.provisioning.spec;

import com.vmware.vcenter.ovf.IpAllocationParams;
import com.vmware.vcenter.ovf.PropertyParams;

public class UserDefinedPropertiesData {
   public PropertyParams propertyParams;
   public IpAllocationParams ipAllocationParams;
}
