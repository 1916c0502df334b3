/*
 * Request carrying an identity provider's configuration as one XML string.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class ImportIdentityProviderSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
   
   public String xmlConfiguration;

}
