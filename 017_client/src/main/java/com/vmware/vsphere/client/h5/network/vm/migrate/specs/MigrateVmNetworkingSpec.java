/*
 * The request for a drop migration: the adapters to move, grouped per VM, and the single network
 * they move to.
 */
package com.vmware.vsphere.client.h5.network.vm.migrate.specs;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.vm.migrate.model.VmNetworkProperties;

/**
 * Specs class for VM drop migration operations.
 */
@Dto
public class MigrateVmNetworkingSpec {

   public MigrateVmVnicsSpec[] vmVnicsSpecs;

   public VmNetworkProperties destinationNetwork;

}
