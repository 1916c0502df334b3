/*
 * Holds one complete traffic rule for the add and edit specs. It carries key, order, name,
 * direction and action, optional QoS and DSCP tags whose flags start false, and IP, MAC and system
 * qualifiers.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter.model;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgTrafficRuleModel {
   public String key;
   /**
    * Unlike DvpgTrafficFilterRule, both sequence fields are int, so they are never null and
    * default to 0.
    */
   public int sequence;
   public int displaySequence;
   public String name;
   public String direction;
   public String action;
   public boolean qosTagSelected = false;
   public String qosTagValue;
   public boolean dscpTagSelected = false;
   public String dscpTagValue;
   public DvpgIpQualifierModel ipQualifierModel;
   public DvpgMacQualifierModel macQualifierModel;
   public DvpgSystemQualifierModel systemQualifierModel;
}
