package com.vmware.vsphere.client.h5.network.dvs.resmgmt.nrp.model;

import com.vmware.vise.core.model.data;

/**
 * Definition of the input of the network resource pool name.
 */
@data
public class DvsNetworkResourcePoolNameSpec {
   /**
    * The only field; a null or empty name is not checked here.
    */
   public String name;
}
