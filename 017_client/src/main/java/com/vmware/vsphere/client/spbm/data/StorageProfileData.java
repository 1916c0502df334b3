/*
 * Identifies a storage profile by id, name and vCenter name, with a general system-created flag
 * and separate PMem, vVol and vSAN flags.
 */
package com.vmware.vsphere.client.spbm.data;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class StorageProfileData {
  public String profileId;
  public String profileName;
  public String vCenterName;
  public boolean isSystemCreatedProfile;
  public boolean isPmemSystemCreatedProfile;
  public boolean isVvolSystemCreatedProfile;
  public boolean isVsanSystemCreatedProfile;
}
