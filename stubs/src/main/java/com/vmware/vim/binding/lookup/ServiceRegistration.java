// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.lookup;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import java.net.URI;

public interface ServiceRegistration extends ManagedObject {
   ServiceRegistration.Info[] list(ServiceRegistration.Filter filter);
   void setTrustAnchor(ServiceRegistration.Filter filter, String[] trustAnchors);
   public static class Attribute extends DataObject {
      public String key;
      public String value;
   }
   public static class Endpoint extends DataObject {
      public URI url;
      public ServiceRegistration.EndpointType endpointType;
      public String[] sslTrust;
      public URI getUrl() {
         return url;
      }
      public ServiceRegistration.EndpointType getEndpointType() {
         return endpointType;
      }
      public String[] getSslTrust() {
         return sslTrust;
      }
   }
   public static class EndpointType extends DataObject {
      public String protocol;
      public String type;

      public EndpointType() {
      }

      public EndpointType(String protocol, String type) {
         this.protocol = protocol;
         this.type = type;
      }
      public String getProtocol() {
         return protocol;
      }
      public void setProtocol(String protocol) {
         this.protocol = protocol;
      }
      public String getType() {
         return type;
      }
      public void setType(String type) {
         this.type = type;
      }
   }
   /**
    * This stub gives Filter setters but no getters, unlike the library, whose data objects have
    * both for each property.
    */
   public static class Filter extends DataObject {
      public ServiceRegistration.ServiceType serviceType;
      public ServiceRegistration.EndpointType endpointType;
      public String endpointTrustAnchor;
      public Boolean searchAllSsoDomains;
      public String nodeId;
      public void setServiceType(ServiceRegistration.ServiceType serviceType) {
         this.serviceType = serviceType;
      }
      public void setEndpointType(ServiceRegistration.EndpointType endpointType) {
         this.endpointType = endpointType;
      }
      public void setEndpointTrustAnchor(String endpointTrustAnchor) {
         this.endpointTrustAnchor = endpointTrustAnchor;
      }
      public void setSearchAllSsoDomains(Boolean searchAllSsoDomains) {
         this.searchAllSsoDomains = searchAllSsoDomains;
      }
      public void setNodeId(String nodeId) {
         this.nodeId = nodeId;
      }
   }
   public static class Info extends DataObject {
      public String serviceId;
      public String ownerId;
      public String serviceVersion;
      public String nodeId;
      public String serviceNameDefault;
      public ServiceRegistration.Endpoint[] serviceEndpoints;
      public ServiceRegistration.Attribute[] serviceAttributes;
      /**
       * Info here has getters for only some fields (none for serviceNameDefault or
       * serviceAttributes), unlike the library, which has one for each property.
       */
      public String getServiceId() {
         return serviceId;
      }
      public String getOwnerId() {
         return ownerId;
      }
      public String getServiceVersion() {
         return serviceVersion;
      }
      public String getNodeId() {
         return nodeId;
      }
      public ServiceRegistration.Endpoint[] getServiceEndpoints() {
         return serviceEndpoints;
      }
   }
   public static class ServiceType extends DataObject {
      public String product;
      public String type;

      public ServiceType() {
      }

      public ServiceType(String product, String type) {
         this.product = product;
         this.type = type;
      }
      public void setProduct(String product) {
         this.product = product;
      }
      public void setType(String type) {
         this.type = type;
      }
   }
}
