/*
 * Data carrier marked @Dto that pairs one port group model with a list of external SR-IOV adapter
 * models.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;
import java.util.List;

@Dto
public class VirtualMachineSectionModel {

   public PortGroupModel portGroupModel;
   public List<SriovAdapterModel> externalSriovAdapters;

   public VirtualMachineSectionModel() {
      // The adapter list starts empty rather than null, so callers can add to it at once;
      // portGroupModel stays null until assigned.
      this.externalSriovAdapters = new ArrayList<SriovAdapterModel>();
   }
}
