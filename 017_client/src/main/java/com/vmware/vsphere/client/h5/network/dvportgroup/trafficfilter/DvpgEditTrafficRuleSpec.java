/*
 * Wraps one complete traffic rule model that holds the edited state of a rule.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgTrafficRuleModel;

@Dto
public class DvpgEditTrafficRuleSpec {
   public DvpgTrafficRuleModel editedRule;

}
