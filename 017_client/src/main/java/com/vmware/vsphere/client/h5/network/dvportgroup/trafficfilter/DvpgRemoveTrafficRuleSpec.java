/*
 * Names the traffic rule to remove by its key alone.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgRemoveTrafficRuleSpec {
   public String key;
}
