/*
 * Identifies the controller to disconnect by HBA name, controller number and subnqn.
 */
package com.vmware.vsphere.client.h5.storage.spec.adapter;

public class NvmeControllerDisconnectSpec {
   public String hbaName;
   public Integer controllerNumber;
   public String subnqn;
}
