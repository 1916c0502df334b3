/*
 * Lists the lookup service's registrations, filtered by the endpoint type given at construction,
 * and maps each matching endpoint URL to its registration. The filter is sent to the lookup
 * service. Each endpoint of the returned registrations is then checked again with isOfType, so
 * only endpoints of that type, and of that protocol when the type names one, enter the map.
 */
package com.vmware.vise.vim.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the endpoints of a type (e.g. the vAPI endpoints) of all registered
 * services.
 */
public class UriBasedEndpointRetriever {
   private final LookupService _lookupService;
   private final ServiceRegistration.EndpointType _endpointType;

   public UriBasedEndpointRetriever(LookupService lookupService,
         ServiceRegistration.EndpointType endpointType) {
      _lookupService = lookupService;
      _endpointType = endpointType;
   }

   /**
    * @return the registration of each endpoint, by the endpoint's URL
    */
   public Map<URI, ServiceRegistration.Info> getEndpoints() {
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.setEndpointType(_endpointType);
      // LinkedHashMap keeps the listing order. A URL seen twice keeps its first position but maps
      // to the later registration.
      Map<URI, ServiceRegistration.Info> endpoints = new LinkedHashMap<URI, ServiceRegistration.Info>();
      for (ServiceRegistration.Info info : _lookupService.getServiceRegistrationInfos(filter)) {
         // Registrations without endpoints add nothing.
         if (info.getServiceEndpoints() == null) {
            continue;
         }
         for (ServiceRegistration.Endpoint endpoint : info.getServiceEndpoints()) {
            if (LookupUtil.isOfType(endpoint, _endpointType)) {
               endpoints.put(endpoint.getUrl(), info);
            }
         }
      }
      return endpoints;
   }
}
