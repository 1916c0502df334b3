package com.vmware.vsphere.client.vm.guest.auth;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.guest.AliasManager;
import com.vmware.vise.core.model.data;

/**
 * Data object encapsulating AliasManager.GuestMappedAliases[] along with (guest) authentication
 * data needed to make subsequent requests.
 */
@data
public class GuestMappedAliasesData extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public AliasManager.GuestMappedAliases[] mappedAliases;
   /**
    * Returned encrypted again, so the client can send it back with later alias additions or
    * removals.
    */
   public GuestAuthSpec guestAuthSpec;
}
