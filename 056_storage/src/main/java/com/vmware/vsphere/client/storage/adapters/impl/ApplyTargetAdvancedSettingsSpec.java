/*
 * Data holder that pairs a retrieval spec identifying iSCSI targets with the advanced option
 * changes to apply to those targets.
 */
package com.vmware.vsphere.client.storage.adapters.impl;

import com.vmware.vsphere.client.storage.adapters.AdvancedOptionChangeSpec;
import com.vmware.vsphere.client.storage.adapters.InternetScsiTargetsAdvancedSettingsRetrievalSpec;

public class ApplyTargetAdvancedSettingsSpec {
   
   public InternetScsiTargetsAdvancedSettingsRetrievalSpec spec;
   public AdvancedOptionChangeSpec[] changeSet;

}
