/*
 * A serializable transfer object for a destination network. It carries the same key, name, switch
 * and opaque fields that MigrateVmNetworkData reads.
 */
package com.vmware.vsphere.client.h5.network.vm.migrate.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.io.Serializable;

/**
 * Model class for network properties.
 */
@Dto
public class VmNetworkProperties implements Serializable {
   public String networkType;
   public String networkName;
   public String networkKey;
   public String opaqueNetworkId;
   public String opaqueNetworkType;
   public String dvsUuid;
}
