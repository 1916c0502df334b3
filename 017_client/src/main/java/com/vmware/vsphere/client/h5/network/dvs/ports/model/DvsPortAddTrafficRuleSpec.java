package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgTrafficRuleModel;

/**
 * Used when adding new traffic rule to a dvPort.
 * Contains the key of the dvPort which the new rule is
 * about to be added to and the spec of the new rule.
 */
@Dto
public class DvsPortAddTrafficRuleSpec {
   /**
    * Identifies the dvPort that gets the rule; the rule itself travels separately in newRule.
    */
   public String portKey;

   public DvpgTrafficRuleModel newRule;
}
