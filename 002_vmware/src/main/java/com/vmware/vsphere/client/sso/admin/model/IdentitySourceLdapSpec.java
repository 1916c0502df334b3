/*
 * Pairs an identity source type with an ExternalDomainSpec; nothing in this class checks that the
 * two agree.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

@data
public class IdentitySourceLdapSpec extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public IdentitySourceType type;

   public ExternalDomainSpec domainSpec;
}
