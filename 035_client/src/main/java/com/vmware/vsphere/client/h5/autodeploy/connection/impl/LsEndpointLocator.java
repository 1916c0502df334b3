/*
 * Resolves the URI of a service registered in the Lookup Service on the same node as a given
 * vCenter, chosen by the endpoint protocol and type id fixed at construction. It reads the
 * vCenter's own registration to learn its node id, then searches all SSO domains for registrations
 * on that node with the configured endpoint type. It takes the first hit's endpoint and turns its
 * URL into a sidecar URL using the VECS certificate authority. When nothing is found, or an
 * EntryNotFoundFault is raised, it returns null.
 */
package com.vmware.vsphere.client.h5.autodeploy.connection.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.fault.EntryNotFoundFault;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupUtil;
import com.vmware.vsphere.client.h5.autodeploy.connection.EndpointLocator;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Endpoint locator that obtains an endpoint URL from Lookup Service
 *
 */
public class LsEndpointLocator implements EndpointLocator {
   private static final Log _logger = LogFactory.getLog(LsEndpointLocator.class);
   private final LookupService _lsService;
   private final SidecarUrlService _sidecarUrlService;
   private final String _endPointProtocol;
   private final String _typeId;

   public LsEndpointLocator(LookupService lsService, SidecarUrlService sidecarUrlService,
         String endPointProtocol, String typeId) {
      _lsService = Preconditions.checkNotNull(lsService);
      _sidecarUrlService = Preconditions.checkNotNull(sidecarUrlService);
      _endPointProtocol = Preconditions.checkNotNull(endPointProtocol);
      _typeId = Preconditions.checkNotNull(typeId);
   }

   @Override
   public URI getEndpoint(VcService vcService) {
      Preconditions.checkNotNull(vcService,
            String.format(
                  "VcService is null when retrieving endpoint for endPointProtocol=%s and typeId=%s.",
                  _endPointProtocol, _typeId));

      ServiceRegistration.Endpoint endpoint = null;
      try {
         String vcServiceGuid = vcService.getServiceGuid();
         // An EntryNotFoundFault from this lookup or the search below is caught, logged, and
         // leaves endpoint null.
         ServiceRegistration.Info vcServiceInfo = _lsService.find(vcServiceGuid);
         ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
         // Restricting to the vCenter's node keeps the result on the machine serving that vCenter.
         filter.setNodeId(vcServiceInfo.getNodeId());
         filter.setEndpointType(new ServiceRegistration.EndpointType(_endPointProtocol, _typeId));
         filter.setSearchAllSsoDomains(true);

         ServiceRegistration.Info[] searchResult = _lsService.getServiceRegistrationInfos(filter);
         if (searchResult != null && searchResult.length > 0) {
            // Only the first registration is used, in the order the Lookup Service returns them. A
            // null or empty result leaves endpoint null.
            ServiceRegistration.Info autoDeployServiceVersion = searchResult[0];
            // LookupUtil picks, from that registration, the endpoint matching the configured type
            // id.
            endpoint = LookupUtil.getEndpoint(autoDeployServiceVersion, _typeId);
         }
      } catch (EntryNotFoundFault ex) {
         String errorMessage = String.format("Error when retrieving endpoint for endPointProtocol=%s and typeId=%s :",
               _endPointProtocol, _typeId);
         _logger.error(errorMessage, ex);
      }

      // The guard skips building the message string when debug logging is off.
      if (_logger.isDebugEnabled()) {
         _logger.debug("Url retrieved from lookup service " + (endpoint == null ? " not found." : endpoint.getUrl()));
      }

      if( endpoint != null ) {
         // The raw registered URL is not returned directly; it is rewritten through the sidecar
         // service with VECS as the certificate authority.
         return _sidecarUrlService.createSidecarUrl(endpoint.getUrl(), SidecarUrlService.CertificateAuthority.VECS);
      } else {
         return null;
      }
   }
}
