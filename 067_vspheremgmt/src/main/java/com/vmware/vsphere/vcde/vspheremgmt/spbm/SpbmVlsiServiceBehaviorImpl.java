package com.vmware.vsphere.vcde.vspheremgmt.spbm;

import com.vmware.vcloud.vlsi.core.AbstractVlsiServiceBehavior;
import com.vmware.vcloud.vlsi.core.VlsiServiceBehaviorContext;
import com.vmware.vcloud.vlsi.core.internal.ClientConfigurator;
import com.vmware.vim.binding.pbm.version.version11;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vsphere.vcde.vspheremgmt.ServiceLocatorEndpointHandle;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;

import java.net.URI;

/**
 * This is the behavior that will be used to create VLSI clients that are tied to a specific VC
 * currently, they connect the ServiceLocator for the required endpoint
 *
 */
public class SpbmVlsiServiceBehaviorImpl extends
        AbstractVlsiServiceBehavior<ServiceLocatorEndpointHandle> {

    public SpbmVlsiServiceBehaviorImpl(VlsiServiceBehaviorContext context,
            ServiceLocator vcLocator) {
        // The locator is wrapped in an endpoint handle, which becomes the key for this behavior.
        super(context, ServiceLocatorEndpointHandle.Factory.createInstance(vcLocator));
    }

    /**
     * The client connects to the URI taken from the wrapped locator.
     */
    protected URI retrieveUri() {
        return key.getUri();
    }

    @Override
    protected HttpConfiguration retrieveHttpConfiguration(ServiceLocatorEndpointHandle key,
            ClientConfigurator clientConfigurator) {
        // The HTTP configuration is resolved for the same endpoint handle that supplies the URI.
        return VlsiClientFactory.getHttpConfiguration(key, clientConfigurator);
    }

    /**
     * Pins the SPBM binding version used for the created clients.
     */
    protected Class<?> retrieveVersion() {
        return version11.class;
    }
}
