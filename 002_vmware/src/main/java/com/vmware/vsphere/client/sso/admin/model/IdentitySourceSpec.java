/*
 * General form of the pair, holding any DomainSpec subtype beside an IdentitySourceType value.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class IdentitySourceSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public IdentitySourceType type;

   public DomainSpec domainSpec;
}
