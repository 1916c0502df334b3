/*
 * Query binding that reads, for a distributed switch, the product specs it supports and the
 * product spec its current configuration reports.
 */
package com.vmware.vsphere.client.h5.network.dvs.upgrade.model;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Upgrade distributed virtual switch query data.
 */
@Dto
@QueryBinding(
      value = "AnyDistributedVirtualSwitch")
public class UpgradeDvsActionData {
   /**
    * An array, so more than one target spec can be returned.
    */
   @Property(value = "AnyDistributedVirtualSwitch/supportedSwitchSpec")
   public ProductSpec[] supportedSwitchSpec;
   /**
    * Same config/productInfo path as currentSwitchSpec in UpgradeDvsData.
    */
   @Property(value = "AnyDistributedVirtualSwitch/config/productInfo")
   public ProductSpec currentSwitchSpec;
}
