/*
 * Carries a single required flag that says whether to activate the adapter.
 */
package com.vmware.vsphere.client.storage.adapters;

public class InternetScsiStorageAdapterActivationSpec {
   /* Required */ public boolean activate;
}
