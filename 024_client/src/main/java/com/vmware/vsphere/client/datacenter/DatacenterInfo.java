package com.vmware.vsphere.client.datacenter;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.data;

/**
 * Specification of a new datacenter: its name (a unique default name when empty) and the folder
 * that holds it.
 */
@data
public class DatacenterInfo extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public String name;

   public ManagedObjectReference parent;
}
