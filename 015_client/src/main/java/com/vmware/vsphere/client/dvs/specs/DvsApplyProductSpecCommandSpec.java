package com.vmware.vsphere.client.dvs.specs;

import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.dvs.ProductSpec;
import com.vmware.vise.core.model.data;
import com.vmware.vsphere.client.common.compositecommand.BaseCommandSpec;

/**
 * Spec for ApplyProductSpecCommand
 */
@data
public class DvsApplyProductSpecCommandSpec extends BaseCommandSpec {

   /**
    * default serial version id
    */
   private static final long serialVersionUID = 1L;

   /**
    * Specification object for dvs upgrade
    */
   public ProductSpec productSpec;

   /**
    * Name of operation
    */
   public DistributedVirtualSwitch.ProductSpecOperationType operationType;
}
