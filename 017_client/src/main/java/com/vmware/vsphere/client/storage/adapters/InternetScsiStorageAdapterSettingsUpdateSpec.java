/*
 * Names an adapter device along with the alias and name strings to set.
 */
package com.vmware.vsphere.client.storage.adapters;

public class InternetScsiStorageAdapterSettingsUpdateSpec {
   /* Required */ public String device;
   /* Required */ public String alias;
   /* Required */ public String name;
}
