/*
 * Plain serializable holder of a network's identifying strings, shared by the wizard model and
 * migrate spec as destinationNetwork.
 */
package com.vmware.vsphere.client.h5.network.vm.migrate.model;

import java.io.Serializable;

/**
 * Network properties on a virtual machine.
 */
public class VmNetworkProperties implements Serializable {
   public String dvsUuid;
   public String networkKey;
   public String networkName;
   public String networkType;
   public String opaqueNetworkId;
   public String opaqueNetworkType;
}
