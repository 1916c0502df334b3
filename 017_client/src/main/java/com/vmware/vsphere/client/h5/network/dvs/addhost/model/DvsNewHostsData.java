package com.vmware.vsphere.client.h5.network.dvs.addhost.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.dvs.api.host.HostListItemData;

import java.util.List;

/**
 * Class contains information on all new hosts which are going to be added to a dvs.
 */
@Dto
public class DvsNewHostsData {

   /**
    * List containing all the new hosts.
    */
   public List<HostListItemData> hosts;
}
