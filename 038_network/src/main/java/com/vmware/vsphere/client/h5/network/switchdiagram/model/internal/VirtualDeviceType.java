/*
 * Lists virtual network adapter kinds as plain constants, including SR-IOV passthrough.
 */
package com.vmware.vsphere.client.h5.network.switchdiagram.model.internal;

public enum VirtualDeviceType {
   E1000,
   E1000E,
   SRIOV_PASSTHROUGH,
   VMXNET2,
   VMXNET3;
}
