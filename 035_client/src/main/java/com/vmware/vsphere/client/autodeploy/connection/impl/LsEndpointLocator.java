/*
 * Resolves a service endpoint URI for a vCenter through the lookup service in two queries. First,
 * all vCenter registrations are fetched, and the one whose service ID matches the vCenter GUID
 * (ignoring case) supplies a node ID. Then the registrations on that node are filtered by the
 * configured protocol and endpoint type. The URL comes from the first matching registration's
 * endpoint whose type equals the type ID. A failure at either step is logged and yields null
 * rather than an exception.
 */
package com.vmware.vsphere.client.autodeploy.connection.impl;

import com.google.common.base.Preconditions;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vsphere.client.autodeploy.connection.EndpointLocator;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A locator that searches for endpoints in Service Registry which match the specified protocol and
 * service type.
 */
public class LsEndpointLocator implements EndpointLocator {

   private static final Log _logger = LogFactory.getLog(LsEndpointLocator.class);
   private final LookupService _lsService;
   private final String _endPointProtocol;
   private final String _typeId;

   /**
    * All three arguments are required; a null fails at once with a NullPointerException from
    * checkNotNull.
    */
   public LsEndpointLocator(LookupService lsService, String endPointProtocol, String typeId) {
      _lsService = Preconditions.checkNotNull(lsService);
      _endPointProtocol = Preconditions.checkNotNull(endPointProtocol);
      _typeId = Preconditions.checkNotNull(typeId);
   }

   /* (non-Javadoc)
    * @see com.vmware.vsphere.client.autodeploy.connection.EndpointLocator#getEndpoint(VcService)
    */
   @Override
   public URI getEndpoint(VcService vcService) {
      Preconditions.checkNotNull(vcService, String.format(
            "VcService is null when retrieving endpoint for endPointProtocol=%s and typeId=%s.",
            _endPointProtocol, _typeId));

      // The node ID ties the wanted service to the same node as this vCenter; without a match
      // nothing further is searched.
      String nodeId = getNodeId(vcService.getServiceGuid());
      if (nodeId == null) {
         _logger.error(String.format(
               "Node ID for protocol='%s', type='%s' and vc '%s' is null.",
               _endPointProtocol, _typeId, vcService.getServiceGuid()));
         return null;
      }

      // The filter combines node ID, protocol and type, so only registrations on that vCenter's
      // node with the wanted endpoint kind come back.
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.nodeId = nodeId;
      filter.endpointType = new ServiceRegistration.EndpointType();
      filter.endpointType.protocol = _endPointProtocol;
      filter.endpointType.type = _typeId;
      ServiceRegistration.Info[] searchResult =
            _lsService.getServiceRegistrationInfos(filter);

      URI endpointUri = null;

      // A null or empty result returns null without logging; when several registrations match,
      // only the first one is used.
      if (searchResult != null && searchResult.length > 0) {
         ServiceRegistration.Info serviceInfo = searchResult[0];
         // The type ID is matched again against each endpoint of the chosen registration, since
         // one registration can hold several endpoints.
         ServiceRegistration.Endpoint endpoint = getEndpoint(serviceInfo, _typeId);

         if (endpoint != null) {
            endpointUri = endpoint.url;
         } else {
            _logger.error(String.format(
                  "Service endpoint for protocol='%s', type='%s' and vc '%s' is null.",
                  _endPointProtocol, _typeId, vcService.getServiceGuid()));
         }
      }

      return endpointUri;
   }

   /**
    * Scans every vCenter registration linearly and the first match wins; the GUID must be non-null
    * because equalsIgnoreCase is called on it.
    */
   private String getNodeId(String vcServiceGuid) {
      ServiceRegistration.Filter vcFilter = getVCentersFilter();
      ServiceRegistration.Info[] vcServiceInfos =
            _lsService.getServiceRegistrationInfos(vcFilter);

      String nodeId = null;
      if (vcServiceInfos != null) {
         for (ServiceRegistration.Info vcServiceInfo : vcServiceInfos) {
            if (vcServiceGuid.equalsIgnoreCase(vcServiceInfo.serviceId)) {
               nodeId = vcServiceInfo.getNodeId();
               break;
            }
         }
      }
      return nodeId;
   }

   /**
    * Retrieves a filter to perform search of all registered vCenter services.
    *
    * @return LS filter for vCenter services.
    */
   private static ServiceRegistration.Filter getVCentersFilter() {
      // Selects vCenter server registrations that expose a vmomi endpoint of the vim type, which
      // is the set the GUID is compared against.
      ServiceRegistration.Filter vcFilter = new ServiceRegistration.Filter();
      vcFilter.serviceType = new ServiceRegistration.ServiceType();
      vcFilter.serviceType.product = "com.vmware.cis";
      vcFilter.serviceType.type = "vcenterserver";
      vcFilter.endpointType = new ServiceRegistration.EndpointType();
      vcFilter.endpointType.protocol = "vmomi";
      vcFilter.endpointType.type = "com.vmware.vim";

      return vcFilter;
   }

   /**
    * Gets the endpoint tied by the specified typeId.
    *
    * @param serviceInfo service item containing one or more endpoints.
    * @param endpointTypeId type id of the endpoint to retrieve.
    * @return service Endpoint object matching the specified typeId; null in case there is no
    *         endpoint with such typeId.
    */
   public static ServiceRegistration.Endpoint getEndpoint(ServiceRegistration.Info serviceInfo,
         String endpointTypeId) {
      // The type comparison uses equals on the given ID, so it is case-sensitive, unlike the GUID
      // match in getNodeId.
      if (serviceInfo.getServiceEndpoints() == null) {
         return null;
      }

      for (ServiceRegistration.Endpoint endpoint : serviceInfo.getServiceEndpoints()) {
         if (endpointTypeId.equals(endpoint.getEndpointType().getType())) {
            return endpoint;
         }
      }

      return null;
   }
}
