package com.vmware.vsphere.client.dvs.api.host;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.List;

/**
 * Spec type for dvs hosts.
 */
@Dto
public class DvsHostsData {

   /**
    * Not initialized here, so it stays null until assigned.
    */
   public List<HostListItemData> dvsHosts;
}
