/*
 * Carries the one new traffic rule model sent when adding a rule to a port group.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgTrafficRuleModel;

@Dto
public class DvpgAddTrafficRuleSpec {
   public DvpgTrafficRuleModel newRule;
}
