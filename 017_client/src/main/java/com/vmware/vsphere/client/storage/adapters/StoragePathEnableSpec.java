/*
 * Names a path and says whether it should be enabled.
 */
package com.vmware.vsphere.client.storage.adapters;

public class StoragePathEnableSpec {
   /* Required */ public String pathName;
   /* Required */ public boolean enable;
}
