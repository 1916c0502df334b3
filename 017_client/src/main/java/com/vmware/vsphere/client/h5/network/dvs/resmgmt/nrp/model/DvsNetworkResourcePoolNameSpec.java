package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

/**
 * Server side model for creating/editing network resource pool
 */
public class DvsNetworkResourcePoolNameSpec {
   /**
    * This spec holds only the pool name and no quota, limit or description.
    */
   public String name;
}
