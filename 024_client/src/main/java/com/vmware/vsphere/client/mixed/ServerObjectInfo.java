package com.vmware.vsphere.client.mixed;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Class ServerObjectInfo that represent an object from source server.
 * This class extends ManagedObjectReference 
 */
public class ServerObjectInfo extends ManagedObjectReference {

   /**
    * Serial version ID
    */
   private static final long serialVersionUID = 1L;
}
