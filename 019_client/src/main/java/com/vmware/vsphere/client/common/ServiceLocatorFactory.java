/*
 * Creates ServiceLocator instances either from a service GUID, SAML token and URL, or from a user
 * name with name-password credentials.
 */
package com.vmware.vsphere.client.common;

import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.sso.client.SamlToken;

public interface ServiceLocatorFactory {
   public ServiceLocator newServiceLocator(String serviceGUID, SamlToken token, String url);

   public ServiceLocator newServiceLocator(String userName, ServiceLocator.NamePassword namePassword);
}
