/*
 * Declares how to obtain a ServiceLocator for a server known by its thumbprint.
 */
package com.vmware.vsphere.client.common;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.binding.vim.ServiceLocator;

public interface ServiceLocatorFactory {
   /**
    * Builds the locator from SSO domain details, a SAML token and a session cookie.
    */
   ServiceLocator newServiceLocator( String thumbprint
                                   , SsoDomain idmInstance
                                   , SsoDomain lookupIdmInstance
                                   , SamlTokenEx samlToken
                                   , String sessionCookie);

   /**
    * Variant using a name and password instead of token credentials.
    */
   ServiceLocator newServiceLocator( String thumbprint
                                   , ServiceLocator.NamePassword namePassword);
}
