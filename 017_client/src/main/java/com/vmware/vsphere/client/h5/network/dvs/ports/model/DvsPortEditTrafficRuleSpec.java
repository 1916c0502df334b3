package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model.DvpgTrafficRuleModel;

/**
 * Used when editing spec of a rule of a dvPort.
 * Contains the key of the dvPort the rule belongs to
 * and the spec of the edit rule.
 */
@Dto
public class DvsPortEditTrafficRuleSpec {
   /**
    * Port that owns the rule; editedRule holds the new values for it.
    */
   public String portKey;

   public DvpgTrafficRuleModel editedRule;
}
