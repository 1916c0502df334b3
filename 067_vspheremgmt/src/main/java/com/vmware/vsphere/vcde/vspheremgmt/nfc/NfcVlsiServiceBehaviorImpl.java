package com.vmware.vsphere.vcde.vspheremgmt.nfc;

import com.vmware.vcloud.vlsi.core.AbstractVlsiServiceBehavior;
import com.vmware.vcloud.vlsi.core.VlsiServiceBehaviorContext;
import com.vmware.vcloud.vlsi.core.internal.ClientConfigurator;
import com.vmware.vim.binding.nfc.version.version10;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vsphere.vcde.vspheremgmt.ServiceLocatorEndpointHandle;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Client behavior for the NFC endpoint. It fixes the URI path and binding version, and shares the
 * HTTP configuration logic of VlsiClientFactory.
 */
public class NfcVlsiServiceBehaviorImpl extends AbstractVlsiServiceBehavior<ServiceLocatorEndpointHandle> {

    /**
     * The default VMOMI specific uri path exposed by vcenter.
     */
    private static final String NFC_URI_PATH = "/sdk";

    /**
     * Public constructor used to instantiate the <em>NfcVlsiServiceBehaviorImpl</em> with the given parameters.
     * @param serviceBehaviorContext    {@link VlsiServiceBehaviorContext}.
     * @param serviceLocator            {@link ServiceLocator}.
     */
    public NfcVlsiServiceBehaviorImpl(VlsiServiceBehaviorContext serviceBehaviorContext,
                                      ServiceLocator serviceLocator) {
        super(serviceBehaviorContext,ServiceLocatorEndpointHandle.Factory.createInstance(serviceLocator));
    }

    /**
     * Builds the NFC service URI from the scheme, host and port of the service locator.
     */
    protected URI retrieveUri() {
        try {
            return new URI(key.getUri().getScheme(), null, key.getUri().getHost(), key.getUri().getPort(), NFC_URI_PATH, null, null);
        } catch (URISyntaxException e) {
            // Wraps the checked exception because the method signature declares none.
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected HttpConfiguration retrieveHttpConfiguration(ServiceLocatorEndpointHandle key,ClientConfigurator clientConfigurator) {
        return VlsiClientFactory.getHttpConfiguration(key, clientConfigurator);
    }

    /**
     * Returns the NFC binding version.
     */
    protected Class<?> retrieveVersion() {
        return version10.class;
    }
}
