/*
 * Searches the injected ComponentManagerService for services that match one fixed set of criteria,
 * and reads the host from the URL of each result's first service endpoint. getHostId maps a given
 * host name to the host id of the matching service. getNodes collects every such host into a
 * normalized set. Both methods build the same criteria again on each call from the four constants.
 * Both log any failure from the search and then rethrow it to the caller.
 */
package com.vmware.psc.client.cm.impl;

import com.vmware.vim.binding.cis.cm.SearchCriteria;
import com.vmware.vim.binding.cis.cm.ServiceEndPointType;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.ServiceType;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceEndPointTypeImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceTypeImpl;
import com.vmware.vise.vim.cm.ComponentManagerService;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Retrieves information from Component Manager service
 *
 */
public class ComponentManagerServiceImpl {

   private static final Log _logger = LogFactory
         .getLog(ComponentManagerServiceImpl.class);

   /**
    * This constant and the next three make up the endpoint-type and service-type filters. Both
    * methods apply all four to every search.
    */
   private static final String ENDPOINT_TYPE_ID = "com.vmware.cis.sca";

   private static final String ENDPOINT_PROTOCOL = "vmomi";

   private static final String SERVICE_TYPE_PRODUCT_ID = "com.vmware.cis";

   private static final String SERVICE_TYPE_TYPE_ID = "sca";

   private ComponentManagerService _cmService;

   @Autowired
   public ComponentManagerServiceImpl(ComponentManagerService cmService) {
      this._cmService = cmService;
   }

   /**
    * The result depends on what the search returns. An empty result gives null, and results with
    * no matching host give the empty string. Otherwise the host id of the last matching service is
    * returned, because each later match overwrites guid.
    */
   public String getHostId(String host) throws Exception {
      ServiceEndPointType endpointType = new ServiceEndPointTypeImpl();
      ServiceType serviceType = new ServiceTypeImpl();
      endpointType.setTypeId(ENDPOINT_TYPE_ID);
      endpointType.setEndPointProtocol(ENDPOINT_PROTOCOL);
      serviceType.setProductId(SERVICE_TYPE_PRODUCT_ID);
      serviceType.setTypeId(SERVICE_TYPE_TYPE_ID);
      SearchCriteria criteria = null;
      criteria = new SearchCriteriaImpl();
      criteria.setEndPointType(endpointType);
      criteria.setServiceType(serviceType);
      ServiceInfo[] serviceInfo;
      String guid = "";

      try {
         serviceInfo = this._cmService.search(criteria);

         if (serviceInfo.length == 0) {
            _logger.error("Could not find ServiceInfo");
            return null;
         }
         for (ServiceInfo si : serviceInfo) {
            // Only the first endpoint of each service is examined. Its host is compared without
            // trimming and ignoring case, so "NODE1" matches "node1" but " node1" does not.
            String hostname = si.getServiceEndPoints()[0].getUrl().getHost();

            if (hostname.equalsIgnoreCase(host)) {
               guid = si.getHostId();
            }

         }

         return guid;
      } catch (Exception e) {
         _logger.error(
               "Failed to search Component Manager. Unable to get GUID for "
                     + host, e);
         // The error is logged here with the requested host and then passed on unchanged, so
         // callers still see the original exception.
         throw e;
      }
   }
   
   public Set<String> getNodes() throws Exception {
      ServiceEndPointType endpointType = new ServiceEndPointTypeImpl();
      ServiceType serviceType = new ServiceTypeImpl();
      endpointType.setTypeId(ENDPOINT_TYPE_ID);
      endpointType.setEndPointProtocol(ENDPOINT_PROTOCOL);
      serviceType.setProductId(SERVICE_TYPE_PRODUCT_ID);
      serviceType.setTypeId(SERVICE_TYPE_TYPE_ID);
      ServiceInfo[] serviceInfo = null;
      SearchCriteria criteria = new SearchCriteriaImpl();
      criteria.setEndPointType(endpointType);
      criteria.setServiceType(serviceType);
      Set<String> nodes = new HashSet<String>();
      
      try {
         serviceInfo = _cmService.search(criteria);

         for (ServiceInfo si : serviceInfo) {
            _logger.info("Found node: "
                  + si.getServiceEndPoints()[0].getUrl());
            // The host is trimmed and lower-cased, and the result is a set, so hosts that differ
            // only in case or in surrounding spaces collapse into one entry. For example, " Node1"
            // and "node1" both add "node1".
            nodes.add(si.getServiceEndPoints()[0].getUrl().getHost().trim().toLowerCase());
         }
         return nodes;
      } catch (Exception e) {
         _logger.error("Failed to get hosts from component manager", e);
         throw e;
      }
   }
}
