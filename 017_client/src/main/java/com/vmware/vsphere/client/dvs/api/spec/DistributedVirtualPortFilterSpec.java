package com.vmware.vsphere.client.dvs.api.spec;

import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.optional;

/**
 * Class representing filter information for fetching specified
 * distributed virtual ports
 */
public class DistributedVirtualPortFilterSpec {
   /**
    * Reference to the VDS, for which the distributed virtual
    * ports need to be fetched.
    * This is a required parameter.
    */
   public ManagedObjectReference dvs;

   /**
    * List of portgroup references, for which the distributed virtual ports
    * need to be fetched.
    */
   @optional
   public ManagedObjectReference[] portgroups;

   /**
    * List of host references, for which the distributed virtual ports
    * need to be fetched.
    */
   @optional
   public ManagedObjectReference[] hosts;

   /**
    * List of virtual machine references, for which the distributed virtual ports
    * need to be fetched.
    */
   @optional
   public ManagedObjectReference[] vms;

   /**
    * Search criteria for looking up ports. Criteria can be based on connectee entity
    * or port properties, matching the PortKey.
    */
   @optional
   public PortCriteria portCriteria;

   /**
    * Maximum number of ports to be returned. Useful if the caller is only interested
    * in getting a sample of the ports
    */
   @optional
   public Integer maxPortCount;
}
