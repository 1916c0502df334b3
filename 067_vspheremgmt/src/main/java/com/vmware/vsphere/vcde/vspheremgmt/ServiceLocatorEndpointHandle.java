/*
 * Exposes a ServiceLocator as an EndpointHandle, and gives a nested factory that wraps any locator
 * in this package's implementation.
 */
package com.vmware.vsphere.vcde.vspheremgmt;

import com.vmware.vcloud.vlsi.core.EndpointHandle;
import com.vmware.vim.binding.vim.ServiceLocator;

public interface ServiceLocatorEndpointHandle extends EndpointHandle {

   ServiceLocator getServiceLocator();

   static class Factory {
      public static ServiceLocatorEndpointHandle createInstance(ServiceLocator serviceLocator){
         return new ServiceLocatorEndpointHandleImpl(serviceLocator);
      }
   }
}
