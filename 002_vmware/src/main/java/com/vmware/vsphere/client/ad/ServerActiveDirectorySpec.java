/*
 * Input for an Active Directory join or leave; a null or empty domain makes
 * ServersMutationProvider leave rather than join.
 */
package com.vmware.vsphere.client.ad;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@data
public class ServerActiveDirectorySpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String domain;

   public @optional String organizationalUnit;

   public String username;

   public String password;
}
