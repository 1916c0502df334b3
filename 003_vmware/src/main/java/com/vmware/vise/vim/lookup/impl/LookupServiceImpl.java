/*
 * Implements the lookup service over a vmomi stub of the registration object at the given URL,
 * created once in the constructor. getServiceRegistrationInfos is the one method that calls list.
 * The find methods and getVcenterInfos build filters and go through it. They therefore all get an
 * empty array instead of null, and runtime failures wrapped in LookupServiceConnectionException.
 * Lookups by service id list every registration and search on the client side. The local host and
 * node ids are returned exactly as given.
 */
package com.vmware.vise.vim.lookup.impl;

import com.vmware.vim.binding.lookup.Service;
import com.vmware.vim.binding.lookup.ServiceEndpoint;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.lookup.LookupServiceConnectionException;
import com.vmware.vise.vim.lookup.LookupUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The lookup service at a URL, read through its service registration object
 * (a vmomi client of the URL). The node the client runs on is given, as the
 * lookup service does not tell it.
 */
public class LookupServiceImpl implements LookupService {
   /**
    * Fixed type and value of the registration object that every call of the stub addresses.
    */
   private static final ManagedObjectReference SERVICE_REGISTRATION =
         new ManagedObjectReference("LookupServiceRegistration", "ServiceRegistration");

   private final ServiceRegistration _registration;
   private final String _localHostId;
   private final String _localNodeId;

   /**
    * @param localHostId the id of the host the client runs on
    * @param localNodeId the lookup service's id of that node
    */
   public LookupServiceImpl(URI lookupServiceUrl, String localHostId, String localNodeId) {
      // The lookup service API has a single version.
      Client client = Client.Factory.createClient(lookupServiceUrl, null,
            HttpClientConfiguration.Factory.newInstance());
      _registration = client.createStub(ServiceRegistration.class, SERVICE_REGISTRATION);
      _localHostId = localHostId;
      _localNodeId = localNodeId;
   }

   @Override
   public ServiceRegistration.Info[] getServiceRegistrationInfos(ServiceRegistration.Filter filter) {
      try {
         ServiceRegistration.Info[] infos = _registration.list(filter);
         // A null answer becomes an empty array, so callers loop without a null check. For
         // example, find by id then returns null.
         return infos != null ? infos : new ServiceRegistration.Info[0];
      } catch (RuntimeException e) {
         // Only runtime exceptions are wrapped. setTrustAnchor calls the stub directly, so its
         // failures pass through unchanged.
         throw new LookupServiceConnectionException("Cannot list the registered services", e);
      }
   }

   @Override
   public ServiceRegistration.Info[] find(ServiceRegistration.ServiceType serviceType) {
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.setServiceType(serviceType);
      return getServiceRegistrationInfos(filter);
   }

   @Override
   public ServiceRegistration.Info find(String serviceId) {
      // An empty filter lists every registration, and the first whose id equals serviceId is
      // returned. serviceId must not be null, since equals is called on it.
      for (ServiceRegistration.Info info : getServiceRegistrationInfos(new ServiceRegistration.Filter())) {
         if (serviceId.equals(info.getServiceId())) {
            return info;
         }
      }
      return null;
   }

   @Override
   public Service findService(String serviceId) {
      ServiceRegistration.Info info = find(serviceId);
      if (info == null) {
         return null;
      }
      Service service = new Service();
      service.serviceName = info.serviceNameDefault;
      ServiceRegistration.Endpoint[] endpoints = info.getServiceEndpoints();
      // A registration without endpoints gives a zero-length array, never null.
      service.endpoints = new ServiceEndpoint[endpoints == null ? 0 : endpoints.length];
      for (int i = 0; i < service.endpoints.length; i++) {
         service.endpoints[i] = new ServiceEndpoint();
         // Only the URL of each endpoint is copied, at the same index.
         service.endpoints[i].url = endpoints[i].getUrl();
      }
      return service;
   }

   @Override
   public String getLocalHostId() {
      return _localHostId;
   }

   @Override
   public String getLocalHostNodeId() {
      return _localNodeId;
   }

   /**
    * @param link the SSO domain of the link
    */
   @Override
   public List<VcenterInfo> getVcenterInfos(String link) {
      ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
      filter.setServiceType(LookupUtil.VCENTER);
      // All SSO domains are searched. The loop below then keeps only registrations whose SSO
      // domain attribute equals link. Registrations without that attribute are skipped, and link
      // must not be null.
      filter.setSearchAllSsoDomains(Boolean.TRUE);
      List<VcenterInfo> vcenters = new ArrayList<VcenterInfo>();
      for (ServiceRegistration.Info info : getServiceRegistrationInfos(filter)) {
         if (!link.equals(LookupUtil.getServiceAttribute(info, LookupUtil.SSO_DOMAIN_ATTRIBUTE))) {
            continue;
         }
         VcenterInfo vcenter = new VcenterInfo();
         vcenter.serviceGuid = info.getServiceId();
         vcenter.name = info.serviceNameDefault;
         vcenter.version = info.getServiceVersion();
         // The URL is that of the first endpoint of type "com.vmware.vim". It is null when the
         // registration has no such endpoint.
         ServiceRegistration.Endpoint endpoint = LookupUtil.getEndpoint(info, "com.vmware.vim");
         vcenter.url = endpoint != null ? String.valueOf(endpoint.getUrl()) : null;
         vcenters.add(vcenter);
      }
      return vcenters;
   }

   /**
    * Makes the certificates the trusted ones of the endpoints that match the
    * filter.
    */
   public void setTrustAnchor(ServiceRegistration.Filter filter, String[] trustAnchors) {
      // Passed straight to the stub, outside the wrapping of getServiceRegistrationInfos.
      _registration.setTrustAnchor(filter, trustAnchors);
   }
}
