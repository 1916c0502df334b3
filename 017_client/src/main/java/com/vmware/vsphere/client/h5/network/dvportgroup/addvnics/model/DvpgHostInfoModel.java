package com.vmware.vsphere.client.h5.network.dvportgroup.addvnics.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * The DataObject provides host data necessary for the the Add Vnics wizard
 *
 */
@Dto
public class DvpgHostInfoModel {
   /**
    * Pairs a host reference with its display name, as held in the incompatible-host lists.
    */
   public ManagedObjectReference hostRef;
   public String hostName;
}
