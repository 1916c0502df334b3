/*
 * Bundles the name, description and password for a local account with the permission changes to
 * apply alongside it.
 */
package com.vmware.vsphere.client.host.config;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.security.data.UpdatePermissionsSpec;

@data
public class LocalUserSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;

   public String username;

   public String description;

   public String password;

   public UpdatePermissionsSpec permissionSpec;
}
