/*
 * Describes one traffic rule as a display row, with qualifiers and qualifier type labels as string
 * arrays. Sequence and displaySequence are Integer, so they may be null, and expanded starts
 * false.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgTrafficFilterRule {
   public String name;
   public String key;
   public String action;
   public String direction;
   public Integer sequence;
   public Integer displaySequence;
   public String[] qualifiers;
   public String[] qualifierTypeLabels;
   public boolean expanded = false;
}
