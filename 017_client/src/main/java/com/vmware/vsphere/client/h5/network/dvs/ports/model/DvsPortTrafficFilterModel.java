package com.vmware.vsphere.client.h5.network.dvs.ports.model;

import com.vmware.vise.core.model.annotation.Dto;
import com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.DvpgTrafficFilterRule;

/**
 * Model used for displaying dvPort's traffic filter rules and overrides.
 */
@Dto
public class DvsPortTrafficFilterModel {
   /**
    * Three independent flags; none is derived from another here, so any combination can arrive.
    */
   public boolean isTrafficRulesetEnabled;

   public boolean isTrafficRulesetOverwritten;

   public boolean isTrafficRulesetOverrideEnabled;

   public DvpgTrafficFilterRule[] rules;
}
