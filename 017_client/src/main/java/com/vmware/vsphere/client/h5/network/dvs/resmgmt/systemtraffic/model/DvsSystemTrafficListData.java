package com.vmware.vsphere.client.h5.network.dvs.resmgmt.systemtraffic.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 *  Model for the System Traffic list
 */
@Dto
public class DvsSystemTrafficListData {
   /**
    * Each element is one row of the system traffic list.
    */
   public DvsSystemTrafficListItemData[] items;
}
