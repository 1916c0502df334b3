/*
 * Holds an array of port group references that name the targets for cloning traffic rules.
 */
package com.vmware.vsphere.client.h5.network.dvportgroup.trafficfilter;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

@Dto
public class DvpgCloneTrafficRulesSpec {
   public ManagedObjectReference[] portgroups;
}
