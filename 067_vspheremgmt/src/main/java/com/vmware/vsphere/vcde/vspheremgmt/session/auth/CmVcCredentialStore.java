/*
 * Resolves a vCenter service locator for a server GUID. An empty GUID, or one equal to the master
 * locator's instance UUID, gets the master locator. Any other GUID gets a locator built from its
 * matching VPXD registration, found through the lookup manager. The solution-user path accepts
 * only VCs that this lookup lists, while the user-token path can also fall back to the cloud
 * lookup manager for linked VCs. hasCredentials answers the same membership question without
 * building a locator, and checks the local server GUID first.
 */
package com.vmware.vsphere.vcde.vspheremgmt.session.auth;

import com.vmware.vcde.common.services.lookup.CloudLookupManager;
import com.vmware.vcde.common.services.lookup.Constants;
import com.vmware.vcde.common.services.lookup.LookupManager;
import com.vmware.vcloud.vlsi.core.HttpConfigurationFactory;
import com.vmware.vcloud.vlsi.core.internal.ConnectionConfiguration;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.trust.TrustManagerConfigurationService;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcServiceLocatorFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.util.Objects;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * CM-specific implementation of {@link VcCredentialStore} that takes into account the enterprise federated setup for multiple vCenter servers.
 */
@Service("vcCredentialStore")
@Profile("cls-enterprise")
public class CmVcCredentialStore implements VcCredentialStore {

    private static final Logger log = LoggerHelper.getLogger(CmVcCredentialStore.class.getName());

    @Autowired
    private LookupManager lookupManager;
    @Autowired
    private VcServiceLocatorFactory vcServiceLocatorFactory;
    @Autowired
    private TrustManagerConfigurationService trustManagerConfigurationService;
    @Autowired
    private ConnectionConfiguration connectionConfiguration;
    @Autowired
    private CloudLookupManager cloudLookupManager;

    /**
     * This runs after field injection, so HttpConfigurationFactory receives the injected
     * connection and trust settings; the same call in a constructor would see null fields.
     */
    @PostConstruct
    private void init() {
        HttpConfigurationFactory.init(connectionConfiguration, trustManagerConfigurationService);
    }

    @Override
    public ServiceLocator getServiceLocator(String serverGuid) {
        // The GUID is compared case-insensitively, so "ABC" and "abc" both select the master
        // locator; a null or empty GUID also falls through to the default.
        if (!StringUtils.isEmpty(serverGuid)
                && !VlsiClientFactory.getMasterVcServiceLocator().getInstanceUuid()
                        .equalsIgnoreCase(serverGuid)) {
            ServiceRegistration.Info serviceInfo = getServiceInfoById(serverGuid);
            // A GUID missing from the lookup's VPXD list is rejected here instead of falling back
            // to the master locator.
            if (serviceInfo == null) {
                throw new IllegalArgumentException(new StringBuilder("VC with id: ")
                        .append(serverGuid)
                        .append(" is not the part of the same federated setup as this VC")
                        .toString());
            }
            // The interface method declares no checked exceptions, so any failure while creating
            // the solution-user locator is wrapped in a RuntimeException.
            try {
                return vcServiceLocatorFactory.createForSolutionUser(serviceInfo);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        log.info(
                "using default service locator if the given server guid is empty or the same as the default server guid");
        return getDefaultServiceLocator();
    }

    @Override
    public ServiceLocator getServiceLocator(String serverGuid, SamlToken userToken) {
        // The token is checked before the GUID, so a null token fails with NullPointerException
        // even when the GUID is empty.
        Objects.requireNonNull(userToken);
        if (!StringUtils.isEmpty(serverGuid)
                && !VlsiClientFactory.getMasterVcServiceLocator().getInstanceUuid()
                        .equalsIgnoreCase(serverGuid)) {
            ServiceRegistration.Info serviceInfo = getServiceInfoById(serverGuid);
            // The second lookup is tried only when the cloud lookup manager reports the GUID as a
            // linked VC. A GUID that is linked but not in the local VPXD list therefore still
            // resolves to its VPXD service.
            if (serviceInfo == null && cloudLookupManager.isLinkedVc(serverGuid)) {
                serviceInfo = cloudLookupManager.getService(serverGuid, Constants.VPXD_SERVICE_TYPE);
            }
            if (serviceInfo == null) {
                throw new IllegalArgumentException(new StringBuilder("VC with id: ")
                        .append(serverGuid)
                        .append(" is not linked to this VC")
                        .toString());
            }
            // Unlike the solution-user path, exceptions from creating the user locator are not
            // wrapped here.
            return vcServiceLocatorFactory.createForGivenUser(serviceInfo, userToken);
        }
        log.info(
                "using default service locator since the given server guid is empty or the same as the default server guid");
        return getDefaultServiceLocator(userToken);
    }

    @Override
    public ServiceLocator getDefaultServiceLocator() {
        return VlsiClientFactory.getMasterVcServiceLocator();
    }

    @Override
    public ServiceLocator getDefaultServiceLocator(SamlToken userToken) {
        Objects.requireNonNull(userToken);
        return VlsiClientFactory.getMasterVcServiceLocator(userToken);
    }

    /**
     * Scans the full VPXD list on every call and returns the first service whose id matches
     * case-insensitively, or null when none matches.
     */
    private ServiceRegistration.Info getServiceInfoById(String serviceId) {
        ServiceRegistration.Info result = null;
        for (ServiceRegistration.Info service : lookupAllVcServices()) {
            if (service.getServiceId().equalsIgnoreCase(serviceId)) {
                result = service;
                break;
            }
        }
        return result;
    }

    /**
     * Lookup failures are rethrown as a RuntimeException that keeps the original cause.
     */
    private ServiceRegistration.Info[] lookupAllVcServices() {
        try {
            return lookupManager.getVpxdServices(false, false);
        } catch (Exception e) {
            throw new RuntimeException("Unable to lookup all available VC services", e);
        }
    }

    @Override
    public boolean hasCredentials(String vcServerGuid) {
        // Null and empty GUIDs both report no credentials.
        if (StringUtils.isEmpty(vcServerGuid)) {
            return false;
        }
        String localServerId = IdUtils.getServerGuid();

        // local VC
        if (localServerId.equals(vcServerGuid)) {
            return true;
        }
        // The lookup manager is queried directly rather than through lookupAllVcServices, so
        // lookup exceptions reach the caller unwrapped.
        ServiceRegistration.Info[] vcServiceInfos = lookupManager.getVpxdServices(false, false);
        for (ServiceRegistration.Info vcServiceInfo : vcServiceInfos) {
            // find a matching VC service (case insensitive comparison)
            if (vcServiceInfo.getServiceId().equalsIgnoreCase(vcServerGuid)) {
                return true;
            }
        }
        return false;
    }
}
