/*
 * Input for validating OVF IP allocation settings together with the shared workflow context.
 */
package com.vmware.vsphere.client.provisioning.spec;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vcenter.ovf.IpAllocationParams;

public class IpAllocationValidationSpec {
   public IpAllocationParams ovfIpAllocationParams;
   /**
    * Each array element is written with its class name under "_type", so Jackson can rebuild its
    * concrete type.
    */
   @JsonTypeInfo(use=JsonTypeInfo.Id.CLASS, include=JsonTypeInfo.As.PROPERTY, property="_type")
   public Object[] commonContext;
}
