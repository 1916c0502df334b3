/*
 * Wraps a VMOMI client and the VIM accessor built from it, and hands out the service instance,
 * search index, about info and stub factories for that connection. The accessor is set once in the
 * constructor. A subclass's disconnect may clear it, after which every guarded getter throws a
 * RuntimeException naming the endpoint URI. Each subclass decides what disconnect does.
 */
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcloud.vlsi.core.VlsiServiceContainer;
import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.SearchIndex;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VcServiceStubFactory;
import com.vmware.vsphere.vcde.vspheremgmt.vim.VimStubFactory;

import java.net.URI;

/**
 * A connection to the inventory
 *
 */
public abstract class SvcConnection {

    protected final Client client;
    /**
     * Null means the connection has been disconnected; the guarded getters check this before every
     * use.
     */
    protected VimServiceInstanceContentAccessor accessor = null;

    public SvcConnection(Client client) {
        assert (client != null);
        this.client = client;
        // Building the accessor here makes a bad client fail at construction; RawSvcConnection
        // relies on that to catch a VmomiProtocolException and retry with an older VIM version
        // client.
        accessor = VlsiServiceContainer.getVimAccessor(client);
        assert accessor != null;
    }

    public URI getUri() {
        return client.getBinding().getEndpointUri();
    }

    public Client getClient() {
        return client;
    }

    // Expose a handle to the VimServiceInstance object.
    public ServiceInstance getService() {
        if (accessor == null) {
            throw new RuntimeException(String.format("VIM session not established to %s", getUri()));
        }
        return accessor.getServiceInstance();
    }

    // Expose a handle to the VimSearchIndex object.
    public SearchIndex getSearchIndex() {
        if (accessor == null) {
            throw new RuntimeException(String.format("VIM session not established to %s", getUri()));
        }
        return accessor.getSearchIndex();
    }

    // Get the VimServiceInstanceContentAccessor
    public VimServiceInstanceContentAccessor getServiceStubFactory() {
        // Unlike the other getters this one has no null check, so after a disconnect that clears
        // the accessor it returns null instead of throwing.
        return accessor;
    }

    // Expose a handle to the AboutInfo object.
    public AboutInfo getAboutinfo() {
        if (accessor == null) {
            throw new RuntimeException(String.format("VIM session not established to %s", getUri()));
        }
        return accessor.getServiceInstanceContent().getAbout();
    }

    // Expose a handle to the ServiceInstanceContent object.
    public ServiceInstanceContent getServiceInstanceContent() {
        if (accessor == null) {
            throw new RuntimeException(String.format("VIM session not established to %s", getUri()));
        }
        return accessor.getServiceInstanceContent();
    }

    public VimStubFactory getStubFactory() {
        if (accessor == null) {
            throw new RuntimeException(String.format("VIM session not established to %s", getUri()));
        }
        // Builds a new VimStubFactory on every call, from the client rather than the accessor.
        return new VimStubFactory(client);
    }

    public VcServiceStubFactory getVcStubFactory() {
        if (accessor == null) {
            throw new RuntimeException(String.format("VIM session not established to %s", getUri()));
        }

        return new VcServiceStubFactory(accessor);
    }

    /**
     * Disconnect the service connection and release allocated resources
     */
    public abstract void disconnect();
}
