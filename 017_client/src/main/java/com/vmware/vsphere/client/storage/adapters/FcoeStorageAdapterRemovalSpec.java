/*
 * Names an HBA as a string and carries a required boolean mark flag.
 */
package com.vmware.vsphere.client.storage.adapters;

public class FcoeStorageAdapterRemovalSpec {
   /* Required */ public String hbaName;
   /* Required */ public boolean mark;
}
