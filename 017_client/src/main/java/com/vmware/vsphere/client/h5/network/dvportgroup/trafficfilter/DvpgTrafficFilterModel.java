/*
 * Returns the ruleset enabled flag along with the display rows for its rules.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgTrafficFilterModel {
   public boolean isTrafficRulesetEnabled;
   public DvpgTrafficFilterRule[] rules;
}
