package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.ArrayList;

/**
 * DTO which holds information about vnic types (service) and it's support
 * for all of the hosts on which we create vnics.
 *
 */
@Dto
public class DvpgHostVnicServiceModel {
   public String key;
   public String name;
   public String tooltip;
   /**
    * A service starts supported, enabled and unselected, and incompatibleHosts starts empty rather
    * than null.
    */
   public boolean isSupported = true;
   public boolean isEnabled = true;
   public boolean isSelected = false;

   public ArrayList<DvpgHostInfoModel> incompatibleHosts = new ArrayList<DvpgHostInfoModel>();
}
