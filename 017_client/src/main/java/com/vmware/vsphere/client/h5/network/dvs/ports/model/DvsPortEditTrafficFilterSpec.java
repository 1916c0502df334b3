package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgEditRuleSequenceSpec;

/**
 * Used when editing spec of a dvPort.
 * Contains the key of the dvPort the rules belong to, settings whether
 * the user made any changes to the rule set, overrided for that dvPort
 * and DvpgEditRuleSequenceSpec objects.
 *
 * @see DvpgEditRuleSequenceSpec
 */
@Dto
public class DvsPortEditTrafficFilterSpec {

   public String portKey;

   public boolean isTrafficRulesetEnabled;

   /**
    * Marks the port's rule set as overriding the inherited one; this flag is separate from
    * isTrafficRulesetEnabled, so both flags are sent.
    */
   public boolean isTrafficRulesetOverwritten;

   public DvpgEditRuleSequenceSpec[] rules;
}
