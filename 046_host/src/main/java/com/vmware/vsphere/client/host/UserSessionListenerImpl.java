/*
 * When a user session starts, asks the Component Manager for services of endpoint type
 * com.vmware.gateway and stores under the session key com.vmware.mhm whether any of them has
 * product id com.vmware.mhm. The factory passed to the constructor supplies the Component Manager
 * service on each check. Session end does nothing.
 */
package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.cis.cm.ServiceEndPointType;
import com.vmware.vim.binding.cis.cm.ServiceInfo;
import com.vmware.vim.binding.cis.cm.fault.ComponentManagerFault;
import com.vmware.vim.binding.impl.cis.cm.SearchCriteriaImpl;
import com.vmware.vim.binding.impl.cis.cm.ServiceEndPointTypeImpl;
import com.vmware.vise.security.UserSessionListener;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.cm.ComponentManagerService;
import com.vmware.vise.vim.cm.UserSpecificCmFactory;

import java.util.Locale;

import javax.servlet.http.HttpSessionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserSessionListenerImpl implements UserSessionListener {

   private static final Log _logger = LogFactory.getLog(UserSessionListenerImpl.class);

   private final UserSpecificCmFactory _cmFactory;

   public UserSessionListenerImpl(UserSpecificCmFactory cmFactory) {
      _cmFactory = cmFactory;
   }

   @Override
   public void sessionStarted(HttpSessionEvent httpSessionEvent, Locale locale) throws Exception {
      // The flag is computed once per session, at its start. A gateway registered later is seen
      // only by a new session. A failed search stores false, while errors from getting the service
      // propagate out of sessionStarted.
      SessionUtil.setData("com.vmware.mhm", validateMhmServiceInstalled());
   }

   @Override
   public void sessionEnded(HttpSessionEvent httpSessionEvent) throws Exception {
      // do nothing
   }

   /**
    * Checks whether a gateway with the MHM product id is registered in the
    * Component Manager.
    */
   private boolean validateMhmServiceInstalled() {
      // create the endpoint type for GATEWAY service
      ServiceEndPointType endPointType = new ServiceEndPointTypeImpl();
      endPointType.setTypeId("com.vmware.gateway");

      // create a search specification
      SearchCriteriaImpl searchCriteria = new SearchCriteriaImpl();
      searchCriteria.setEndPointType(endPointType);
      // Only the service type field is requested, because the loop below reads nothing but
      // getServiceType.
      searchCriteria.setResultFieldList(new String[] {ServiceInfo.ServiceField.SERVICE_TYPE.toString() });

      // query the Component Management service
      ComponentManagerService cmService = this._cmFactory.getComponentManagerService();
      ServiceInfo[] allGateways = null;
      try {
         // A ComponentManagerFault is logged and not rethrown. allGateways then stays null, so the
         // check below returns false.
         allGateways = cmService.search(searchCriteria);
      } catch (ComponentManagerFault e) {
         _logger.error("Error while validating if MHM is installed", e);
      }

      if (ArrayUtil.isNullOrEmpty(allGateways)) {
         return false;
      }

      // iterate through the results
      for (ServiceInfo serviceInfo : allGateways) {
         // Returns at the first matching gateway. Calling equals on the constant treats a null
         // product id as a mismatch instead of throwing.
         final String productId = serviceInfo.getServiceType().getProductId();
         if ("com.vmware.mhm".equals(productId)) {
            return true;
         }
      }

      return false;
   }
}
