/*
 * Service behavior for a vCenter endpoint keyed by a service-locator handle. It derives the VIM
 * SOAP endpoint URI from the handle's URI and takes HTTP settings and worker clients from
 * VlsiClientFactory. It also asks for the newest VIM version. Worker clients are raw clients to
 * the same service locator, which the base class uses to check whether a session is still
 * authenticated.
 */
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcloud.vlsi.core.FutureMap;
import com.vmware.vcloud.vlsi.core.SessionMapValue;
import com.vmware.vcloud.vlsi.core.VlsiServiceBehaviorContext;
import com.vmware.vcloud.vlsi.core.internal.ClientConfigurator;
import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vsphere.vcde.vspheremgmt.ServiceLocatorEndpointHandle;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A VIM service behavior that connects to VC.
 */
public class VCenterVimVlsiServiceBehaviorImpl extends AbstractVimVlsiServiceBehavior<ServiceLocatorEndpointHandle> {

   public VCenterVimVlsiServiceBehaviorImpl(VlsiServiceBehaviorContext context, ServiceLocatorEndpointHandle key) {
      super(context, key);
   }

   public VCenterVimVlsiServiceBehaviorImpl(VlsiServiceBehaviorContext context, ServiceLocatorEndpointHandle key, FutureMap<ServiceLocatorEndpointHandle, SessionMapValue> sessionMap) {
      super(context, key, sessionMap);
   }

   @Override
   protected URI retrieveUri() {
      try {
         // Keeps scheme, host, port and path and appends "/vimService", dropping user info, query
         // and fragment; a path of "/sdk" becomes "/sdk/vimService".
         return new URI(key.getUri().getScheme(), null, key.getUri().getHost(), key.getUri().getPort(), key
               .getUri().getPath() + "/vimService", null, null);
      } catch (URISyntaxException e) {
         // A URI that cannot be built is rethrown wrapped in an unchecked RuntimeException.
         throw new RuntimeException(e);
      }
   }

    /**
     * Get the appropriate HTTP configuration for a given server location.
     */
    @Override
    protected HttpConfiguration retrieveHttpConfiguration(ServiceLocatorEndpointHandle key,
            ClientConfigurator clientConfigurator) {
        return VlsiClientFactory.getHttpConfiguration(key, clientConfigurator);
    }

    @Override
    public final Client createWorkerClient() {
        // Opens a new client on each call; the base class's validateSession shuts it down after
        // its probe call.
        return VlsiClientFactory.createRawVcenterClient(key.getServiceLocator());
    }

    @Override
    public Class<?> retrieveVersion() {
        return versions.VIM_VERSION_NEWEST;
    }
}
