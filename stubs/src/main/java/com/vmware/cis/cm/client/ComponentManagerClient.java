// Stands in for the maker's library: only what this project calls.
package com.vmware.cis.cm.client;

import java.net.URI;
import java.util.concurrent.ExecutionException;

import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceEndPoint;
import com.vmware.vim.binding.cis.cm.ServiceEndPointType;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

/**
 * A client of the component manager, which knows the services of the installation. The stand-in
 * registry holds the sign-in stand-in's STS (system property {@code sso.standin.url}, default
 * {@code https://localhost}, path {@code /sts/STSService}); a search for any other service finds none.
 */
public class ComponentManagerClient {
   private final URI uri;
   private final HttpClientConfiguration clientConfig;

   public ComponentManagerClient(URI uri, HttpClientConfiguration clientConfig) {
      this.uri = uri;
      this.clientConfig = clientConfig;
   }

   public ServiceInfo[] lookup(SearchCriteria criteria) throws InterruptedException, ExecutionException {
      if (criteria.serviceType == null
            || !CisServiceType.SSO.getServiceType().getTypeId().equals(criteria.serviceType.getTypeId())) {
         return new ServiceInfo[0];
      }
      ServiceEndPointType type = new ServiceEndPointType();
      type.setTypeId(CisEndPointType.SSOSTS.getTypeId());
      type.setEndPointProtocol("wsTrust");
      ServiceEndPoint sts = new ServiceEndPoint();
      sts.endPointType = type;
      sts.url = URI.create(System.getProperty("sso.standin.url", "https://localhost")).resolve("/sts/STSService");
      ServiceInfo sso = new ServiceInfo();
      sso.serviceId = "sso";
      sso.serviceType = CisServiceType.SSO.getServiceType();
      sso.serviceEndPoints = new ServiceEndPoint[] { sts };
      return new ServiceInfo[] { sso };
   }
}
