/*
 * Pairs a rule key with its sequence, which may be null.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgEditRuleSequenceSpec {
   public String ruleKey;
   public Integer sequence;
}
