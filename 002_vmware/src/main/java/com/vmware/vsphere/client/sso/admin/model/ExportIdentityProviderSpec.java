/*
 * Request naming an identity provider by idpName together with a metadata URL string.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class ExportIdentityProviderSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;
   
   public String idpName;
   
   public String metadataUrl;

}
