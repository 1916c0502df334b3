/*
 * Holds portGroupUniquePreffix and a vmkDevice name for a destination standard port group.
 */
package com.vmware.vsphere.client.h5.network.host.migratevmkadapter.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DestinationStandardPortGroupInitialInfo {
   public String portGroupUniquePreffix;
   public String vmkDevice;
}
