package com.vmware.vsphere.vcde.vspheremgmt.session.auth;

import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.sso.client.SamlToken;

/**
 * Service for getting VC credentials for vSphere operations. It is intended to encapsulate Solution
 * User vs. Holder of Key authentication, etc.
 */
public interface VcCredentialStore {

    /**
     * Returns a VC service locator for the specified server GUID, using the Solution User
     * credentials.
     */
    ServiceLocator getServiceLocator(String serverGuid);

    /**
     * Returns a VC service locator for the specified server GUID, using credentials for the given
     * user.
     *
     * @throws IllegalArgumentException if the requested VC server guid is not linked to this VC.
     */
    ServiceLocator getServiceLocator(String serverGuid, SamlToken userToken);

    /**
     * Returns a VC service locator for the local VC, using the Solution User credentials.
     */
    ServiceLocator getDefaultServiceLocator();

    /**
     * Returns the default VC service locator for the specified user.
     */
    ServiceLocator getDefaultServiceLocator(SamlToken userToken);

    /**
     * Returns true if credentials are available for the given VC server guid.
     */
    boolean hasCredentials(String serverGuid);

}
