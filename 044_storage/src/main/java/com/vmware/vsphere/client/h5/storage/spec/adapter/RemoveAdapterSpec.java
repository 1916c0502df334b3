/*
 * Input naming the HBA device whose adapter is to be removed.
 */
package com.vmware.vsphere.client.h5.storage.spec.adapter;

public class RemoveAdapterSpec {
   public String hbaDeviceName;
}
