package com.vmware.vise.vim.vapi;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vise.security.session.UserSessionListener;

/**
 * A connection to vAPI services: gives their client stubs.
 */
public interface VapiConnectionManager extends UserSessionListener {
   /**
    * @return the stub of the service, null when there is no connection
    */
   <T extends Service> T createServiceStub(Class<T> serviceClass);

   /**
    * @return the provider the stubs call through
    */
   ApiProvider getApiProvider();

   /**
    * @return the configuration of the stubs (credentials); may be null
    */
   StubConfiguration getStubConfig();

   /**
    * Ends the connection.
    */
   void close();
}
