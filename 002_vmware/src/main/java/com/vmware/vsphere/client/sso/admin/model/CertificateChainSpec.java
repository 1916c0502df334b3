/*
 * Holds a named list of certificates and an optional flag saying whether the private key is
 * password protected, with plain getters and setters over private fields.
 */
package com.vmware.vsphere.client.sso.admin.model;

import com.vmware.vise.core.model.BooleanDataObject;
import com.vmware.vise.core.model.StringDataObject;
import com.vmware.vise.core.model.data;

import java.util.List;

@data
public class CertificateChainSpec {
   
   /**
    * Fields are assigned as given, so lists and objects passed in are shared with the caller, not
    * copied.
    */
   private StringDataObject _name;
   
   private List<com.vmware.vise.vim.security.certificates.X509Spec> _children;
   
   private BooleanDataObject _passwordProtectedPK;
   
   public CertificateChainSpec(StringDataObject name, List<com.vmware.vise.vim.security.certificates.X509Spec> children) {
      // The two-argument form leaves the password-protection flag null, not a false value.
      this(name, children, null);
   }
   
   /**
    * No argument is checked, so any field may be null after construction.
    */
   public CertificateChainSpec(StringDataObject name, List<com.vmware.vise.vim.security.certificates.X509Spec> children, BooleanDataObject passwordProtectedPK) {
      _name = name;
      _children = children;
      _passwordProtectedPK = passwordProtectedPK;
   }
   
   public StringDataObject getName() {
      return _name;
   }
   
   public void setName(StringDataObject name) {
      _name = name;
   }
   
   /**
    * Returns the same list object that was stored, so changes made through it show in this spec.
    */
   public List<com.vmware.vise.vim.security.certificates.X509Spec> getChildren() {
      return _children;
   }
   
   public void setChildren(List<com.vmware.vise.vim.security.certificates.X509Spec> children) {
      _children = children;
   }
   
   public BooleanDataObject getPasswordProtectedPK() {
      return _passwordProtectedPK;
   }
   
   public void setPasswordProtectedPK(BooleanDataObject passwordProtectedPK) {
      _passwordProtectedPK = passwordProtectedPK;
   }
}
