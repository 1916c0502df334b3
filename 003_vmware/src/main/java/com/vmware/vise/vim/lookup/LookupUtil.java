package com.vmware.vise.vim.lookup;

import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.lookup.ServiceRegistration;

import java.util.Optional;

/**
 * The service types of the registrations, and what a registration says:
 * endpoints by type, attributes (host id, SSO domain).
 */
public final class LookupUtil {
   private static final String CIS_PRODUCT = "com.vmware.cis";
   /** The VCs. */
   public static final ServiceRegistration.ServiceType VCENTER =
         new ServiceRegistration.ServiceType(CIS_PRODUCT, "vcenterserver");
   /** The inventory services. */
   public static final ServiceRegistration.ServiceType IS =
         new ServiceRegistration.ServiceType(CIS_PRODUCT, "cs.inventory");
   /** The storage monitoring services. */
   public static final ServiceRegistration.ServiceType SMS =
         new ServiceRegistration.ServiceType("com.vmware.vim.sms", "sms");
   /** The web clients. */
   public static final ServiceRegistration.ServiceType H5C =
         new ServiceRegistration.ServiceType("com.vmware.vsphere.client", "vsphere-ui");

   /** The attribute of the id of the host a service runs on. */
   public static final String HOST_ID_ATTRIBUTE = "com.vmware.cis.cm.HostId";
   /** The attribute of the SSO domain of a service. */
   public static final String SSO_DOMAIN_ATTRIBUTE = "com.vmware.cis.cm.SsoDomain";

   private LookupUtil() {
   }

   /**
    * @return the registration's first endpoint of the type, null when it has none
    */
   public static ServiceRegistration.Endpoint getEndpoint(ServiceRegistration.Info info,
         String endpointType) {
      if (info == null || info.getServiceEndpoints() == null) {
         return null;
      }
      for (ServiceRegistration.Endpoint endpoint : info.getServiceEndpoints()) {
         if (endpoint.getEndpointType() != null
               && endpointType.equals(endpoint.getEndpointType().getType())) {
            return endpoint;
         }
      }
      return null;
   }

   /**
    * @return whether the endpoint is of the type (and protocol, when the type
    *       names one)
    */
   static boolean isOfType(ServiceRegistration.Endpoint endpoint,
         ServiceRegistration.EndpointType type) {
      ServiceRegistration.EndpointType actual = endpoint.getEndpointType();
      return actual != null && (type.getType() == null || type.getType().equals(actual.getType()))
            && (type.getProtocol() == null || type.getProtocol().equals(actual.getProtocol()));
   }

   /**
    * @return the value of the registration's attribute, null when it has none
    */
   public static String getServiceAttribute(ServiceRegistration.Info info, String key) {
      if (info == null || info.serviceAttributes == null) {
         return null;
      }
      for (ServiceRegistration.Attribute attribute : info.serviceAttributes) {
         if (key.equals(attribute.key)) {
            return attribute.value;
         }
      }
      return null;
   }

   /**
    * @return the id of the host the service runs on
    */
   public static String getServiceHostId(ServiceRegistration.Info info) {
      return getServiceAttribute(info, HOST_ID_ATTRIBUTE);
   }

   /**
    * @return the SSO domain the service belongs to, when the registration names
    *       one
    */
   public static Optional<SsoDomain> getSsoDomain(ServiceRegistration.Info info) {
      String domain = getServiceAttribute(info, SSO_DOMAIN_ATTRIBUTE);
      return domain == null ? Optional.<SsoDomain>empty() : Optional.of(new SsoDomain(domain));
   }

   /**
    * @return the lookup service's id of the node the client runs on
    */
   public static String getLocalHostLduGuid(LookupService lookupService) {
      return lookupService.getLocalHostNodeId();
   }
}
