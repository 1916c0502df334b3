/*
 * Wraps a ServiceLocator so it can serve as an EndpointHandle whose URI comes from the locator's
 * url. Equality and hashing both use the url, instance UUID and SSL thumbprint, then look at the
 * credential by type. A NamePassword credential counts only by its username, and any two SAML
 * credentials match whatever their tokens. toString prints the same fields but never a password or
 * token, only whether a token is present.
 */
package com.vmware.vsphere.vcde.vspheremgmt;

import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.binding.vim.ServiceLocator.Credential;
import com.vmware.vim.binding.vim.ServiceLocator.NamePassword;
import com.vmware.vim.binding.vim.ServiceLocator.SAMLCredential;
import com.vmware.vim.vmomi.core.util.EqualityUtil;

import java.net.URI;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

class ServiceLocatorEndpointHandleImpl implements ServiceLocatorEndpointHandle {
   /**
    * The getters are read on every call rather than copied, so changing the locator after the
    * handle is stored in a hash set changes its hash and equality.
    */
   private final ServiceLocator serviceLocator;
   public ServiceLocatorEndpointHandleImpl(ServiceLocator serviceLocator) {
      this.serviceLocator = serviceLocator;
   }
   @Override
   public URI getUri() {
      // A url that is not a valid URI makes URI.create throw IllegalArgumentException.
      return URI.create(serviceLocator.getUrl());
   }
   @Override
   public ServiceLocator getServiceLocator() {
      return serviceLocator;
   }
   @SuppressWarnings("deprecation")
   @Override
   public int hashCode() {
      // Hashing the credential class name keeps NamePassword and SAML handles for the same
      // endpoint apart, and the password is never hashed.
      HashCodeBuilder builder = new HashCodeBuilder(17,31);
      //fields common to all the Credential types
      builder.append(this.serviceLocator.getUrl());
      builder.append(this.serviceLocator.getInstanceUuid());
      builder.append(this.serviceLocator.getSslThumbprint());
      Credential cred = this.serviceLocator.getCredential();
      if (this.serviceLocator.getCredential() != null) {
         builder.append(this.serviceLocator.getCredential().getClass().getName());
         if (cred instanceof NamePassword) {
            NamePassword namePassword = (NamePassword) cred;
            builder.append(namePassword.getUsername());
         }
         // SAMLCredential tokens are left out of the hash, matching equals()
         else if (!(cred instanceof SAMLCredential)) {
            // Any other credential type makes hashCode throw, so such handles cannot be used as
            // keys in hash-based collections.
            throw new IllegalStateException("serviceLocator does not support credential type " + this.serviceLocator.getCredential().getClass().getName());
         }
      }
      return builder.toHashCode();
   }

   @Override
   public String toString() {
      ToStringBuilder builder = new ToStringBuilder(this).
            append("url", this.serviceLocator.getUrl()).
            append("instanceUuid", this.serviceLocator.getInstanceUuid()).
            append("sslThumprint", this.serviceLocator.getSslThumbprint());

      Credential cred = this.serviceLocator.getCredential();
      if (this.serviceLocator.getCredential() != null) {
         builder.append("CredentialType", this.serviceLocator.getCredential().getClass().getName());
         if (cred instanceof NamePassword) {
            NamePassword namePassword = (NamePassword) cred;
            // Only the username is shown, so the password never reaches logs.
            builder.append("userName", namePassword.getUsername());
         } else if (cred instanceof SAMLCredential) {
            SAMLCredential samlCredential = (SAMLCredential) cred;
            // Shows only whether a token exists, never its content.
            builder.append("hasSamlToken", samlCredential.getToken() != null);
         }
      }

      return builder.toString();
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (other == null) {
         return false;
      }
      // Exact class match, so an instance of a subclass never equals this handle.
      if (!this.getClass().equals(other.getClass())) {
         return false;
      }
      ServiceLocatorEndpointHandleImpl otherSvcLoc = (ServiceLocatorEndpointHandleImpl)other;
      return isSameServiceEndpoint(otherSvcLoc.getServiceLocator());
   }

   private boolean isSameServiceEndpoint(ServiceLocator otherServieLocator) {
      // Checks run in order (url, instance UUID, thumbprint), and each later check runs only while
      // the earlier ones matched.
      boolean isSame = EqualityUtil.areEqual(this.serviceLocator.getUrl(), otherServieLocator.getUrl());
      if (isSame) {
         isSame = EqualityUtil.areEqual(this.serviceLocator.getInstanceUuid(), otherServieLocator.getInstanceUuid());
      }
      if (isSame) {
         isSame = EqualityUtil.areEqual(this.serviceLocator.getSslThumbprint(), otherServieLocator.getSslThumbprint());
      }
      if (isSame) {
         Credential currCredential = this.serviceLocator.getCredential();
         Credential otherCredential = otherServieLocator.getCredential();
         // SAML credentials are treated as equal regardless of their tokens
         if ((currCredential == null && otherCredential == null) ||
               ((currCredential instanceof SAMLCredential) &&
               (otherCredential instanceof SAMLCredential))) {
            // Both credentials null, or both SAML with different tokens, still count as the same
            // endpoint.
            isSame = true;
         } else if ((currCredential instanceof NamePassword) &&
               (otherCredential instanceof NamePassword)) {
            // Passwords are ignored, so two handles for user "admin" with different passwords are
            // equal, which matches hashCode.
            isSame = EqualityUtil.areEqual(((NamePassword)currCredential).getUsername(),
                  ((NamePassword) otherCredential).getUsername());
         } else {
            // Mixed or other credential types fall back to comparing the whole credential objects.
            isSame = EqualityUtil.areEqual(this.serviceLocator.getCredential(), otherServieLocator.getCredential());
         }
      }
      return isSame;
   }
}
