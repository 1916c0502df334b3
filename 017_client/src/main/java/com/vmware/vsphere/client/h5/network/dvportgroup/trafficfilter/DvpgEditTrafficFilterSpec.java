/*
 * Sends the ruleset enabled flag together with the rule key and sequence pairs to apply.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgEditTrafficFilterSpec {
   public boolean isTrafficRulesetEnabled;
   public DvpgEditRuleSequenceSpec[] rules;
}
