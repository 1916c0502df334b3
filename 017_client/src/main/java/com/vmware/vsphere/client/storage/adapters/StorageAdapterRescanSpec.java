/*
 * Names an adapter key plus flags that choose HBA and VMFS rescans.
 */
package com.vmware.vsphere.client.storage.adapters;

public class StorageAdapterRescanSpec {
   /* Required */ public String adapterKey;
   /* Required */ public boolean rescanHbas;
   /* Required */ public boolean rescanVmfs;
}
