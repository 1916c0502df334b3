package com.vmware.vsphere.client.datacenter;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vApp.IpPool;
import com.vmware.vise.core.model.data;

/**
 * Specification to create an IP pool in a datacenter or to update one.
 */
@data
public class IpPoolUpdateSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   /**
    * What is done with the pool.
    */
   public enum IpPoolUpdateAction {
      create,
      update
   }

   public IpPoolUpdateAction action;

   public IpPool ipPool;
}
