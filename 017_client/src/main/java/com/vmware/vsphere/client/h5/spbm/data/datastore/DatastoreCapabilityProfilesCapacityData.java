/*
 * Carries a view-privilege flag together with capacity entries, one per capability profile, as a
 * transfer object.
 */
package com.vmware.vsphere.client.h5.spbm.data.datastore;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.spbm.data.CapacityPerCapabilityProfileData;

@Dto
public class DatastoreCapabilityProfilesCapacityData {
   public boolean hasViewPrivilege;
   public CapacityPerCapabilityProfileData[] profilesData;
}
