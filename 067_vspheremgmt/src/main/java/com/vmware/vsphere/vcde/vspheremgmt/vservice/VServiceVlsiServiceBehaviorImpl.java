/*
 * Configures the VLSI client for the vService manager. The given ServiceLocator is wrapped in an
 * endpoint handle, which becomes the key that supplies the endpoint URI and HTTP configuration,
 * and the vsm version1 binding class fixes the protocol version.
 */
package com.vmware.vsphere.vcde.vspheremgmt.vservice;

import com.vmware.vcloud.vlsi.core.AbstractVlsiServiceBehavior;
import com.vmware.vcloud.vlsi.core.VlsiServiceBehaviorContext;
import com.vmware.vcloud.vlsi.core.internal.ClientConfigurator;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.binding.vsm.version.version1;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vsphere.vcde.vspheremgmt.ServiceLocatorEndpointHandle;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;

import java.net.URI;

public class VServiceVlsiServiceBehaviorImpl extends AbstractVlsiServiceBehavior<ServiceLocatorEndpointHandle> {

   public static final String VSM_URI_PATH = "/vsm/sdk";

   public VServiceVlsiServiceBehaviorImpl(
      VlsiServiceBehaviorContext context, ServiceLocator vcLocator) {
      super(context, ServiceLocatorEndpointHandle.Factory.createInstance(vcLocator));
   }

   @Override
   protected URI retrieveUri() {
      // The key is the endpoint handle created from the locator in the constructor and held by the
      // superclass.
      return key.getUri();
   }

   @Override
   protected HttpConfiguration retrieveHttpConfiguration(ServiceLocatorEndpointHandle key, ClientConfigurator clientConfigurator) {
      return VlsiClientFactory.getHttpConfiguration(key, clientConfigurator);
   }

   /**
    * Return the version this service implementation was generated
    * against.
    */
   @Override
   protected Class<?> retrieveVersion() {
      // Pins the client to the vsm version1 bindings, whatever version the endpoint offers.
      return version1.class;
   }
}
