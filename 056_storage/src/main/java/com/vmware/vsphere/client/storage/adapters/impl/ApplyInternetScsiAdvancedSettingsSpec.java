/*
 * Data holder for one request to change advanced iSCSI settings: an adapter key plus the option
 * changes to apply.
 */
package com.vmware.vsphere.client.storage.adapters.impl;

import com.vmware.vsphere.client.storage.adapters.AdvancedOptionChangeSpec;

public class ApplyInternetScsiAdvancedSettingsSpec {

   public String adapterKey;
   public AdvancedOptionChangeSpec[] changeSet;
}
