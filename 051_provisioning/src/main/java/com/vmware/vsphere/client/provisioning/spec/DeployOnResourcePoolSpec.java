package com.vmware.vsphere.client.provisioning.spec;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * See {@code com.vmware.vcenter.ovf.Resource_Pool.DeploymentSpec}
 */
public class DeployOnResourcePoolSpec {
   public String name;
   public ManagedObjectReference resourcePool;
   public ManagedObjectReference host;
   public ManagedObjectReference vmFolder;
   public Boolean inVmMode;
   public Boolean inOvfMode;
   /**
    * This property is used to support all param classes. The param object can be of type
    * - {@code com.vmware.vcenter.ovf.NameAndProductParams}
    * - {@code com.vmware.vcenter.ovf.CertificateParams}
    * - {@code com.vmware.vcenter.ovf.PropertyParams}
    * - {@code com.vmware.vcenter.ovf.IpAllocationParams}
    * - {@code com.vmware.vcenter.ovf.SizeParams}
    */
   @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "_type")
   public Object[] parameters;
   public Boolean inMappedOvaMode;

}
