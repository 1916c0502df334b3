/*
 * Data object for one application user: its principal id, an optional alias and description, a
 * disabled flag, and a certificate.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.sso.PrincipalId;
import com.vmware.vise.core.model.data;
import com.vmware.vise.core.model.optional;

@data
public class ApplicationUser extends DataObjectImpl {

   private static final long serialVersionUID = 1L;

   public PrincipalId id;

   @optional
   public PrincipalId alias;

   public boolean disabled;

   @optional
   public String description;

   /**
    * Typed with the vise certificates X509Spec, not this package's class of the same name.
    */
   public com.vmware.vise.vim.security.certificates.X509Spec certificate;
}
