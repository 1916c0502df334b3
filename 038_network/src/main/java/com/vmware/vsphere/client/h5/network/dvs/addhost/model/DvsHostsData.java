package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

/**
 * DTO holding the list of host items of a distributed switch.
 * 
 */
@Dto
public class DvsHostsData {

   /**
    * This list is not initialized, so it stays null until assigned.
    */
   public List<HostListItemData> dvsHosts;

}
