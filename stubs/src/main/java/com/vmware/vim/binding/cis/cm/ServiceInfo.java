// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.cis.cm;

import com.vmware.vim.binding.vmodl.DataObject;

public class ServiceInfo extends DataObject {
   public String serviceId;
   public ServiceType serviceType;
   public String serviceVersion;
   public String serviceNameResourceKey;
   public String hostId;
   public ServiceEndPoint[] serviceEndPoints;
   public String getServiceId() {
      return serviceId;
   }
   public ServiceType getServiceType() {
      return serviceType;
   }
   public String getServiceVersion() {
      return serviceVersion;
   }
   public String getServiceNameResourceKey() {
      return serviceNameResourceKey;
   }
   public String getHostId() {
      return hostId;
   }
   public ServiceEndPoint[] getServiceEndPoints() {
      return serviceEndPoints;
   }
   public enum ServiceField {
      SERVICE_TYPE;
   }
}
