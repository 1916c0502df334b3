/*
 * Wraps guest credentials together with a flag, so that the auth providers can send them out
 * encrypted and take them back in encrypted form.
 */
package com.vmware.vsphere.client.vm.guest.auth;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.vm.guest.GuestAuthentication;
import com.vmware.vise.core.model.data;

/**
 * A class encapsulating guest authentication and related information.
 */
@data
public class GuestAuthSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public GuestAuthentication guestAuth;
   /**
    * This flag is carried alongside guestAuth, and VmGuestUtilities handles it during encryption
    * and decryption.
    */
   public boolean isEncrypted;
}
