/*
 * Wraps the per-item storage profile rows together with the SPBM view privilege.
 */
package com.vmware.vsphere.client.h5.spbm.data;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

@Dto
public class VmStorageProfiles {
   public Boolean hasSpbmViewPrivilege;
   public List<VmStorageProfilesData> profilesDataList;
}
