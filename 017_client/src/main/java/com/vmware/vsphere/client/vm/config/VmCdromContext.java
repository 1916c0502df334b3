package com.vmware.vsphere.client.vm.config;

import com.vmware.vim.binding.vim.vm.CdromInfo;
import com.vmware.vim.binding.vim.vm.DatastoreInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.annotation.Dto;

/**
 * Provides CDROM resources that are needed for the hardware page
 *
 */
@Dto
public class VmCdromContext {

   /**
    * List of available datastore for the parent compute resource
    */
   public DatastoreInfo[] datastore;

   /**
    * Entry point for VM datastore browser
    */
   public ManagedObjectReference datastoreBrowser;

   /**
    * List of currently loaded CDROM info
    */
   public CdromInfo[] cdRom;

}
