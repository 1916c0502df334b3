/*
 * Answers isDeployOvfAvailable for resource pools and vApps by following the owner relationship to
 * a ComputeResource and reading its environmentBrowser. The result is true when an environment
 * browser is present, false when the query succeeds without one, and true when any exception
 * occurs.
 */
package com.vmware.vsphere.client.h5.vm.impl;

import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.commonservice.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provider for ova deploy related properties visibility.
 */
public class OvfDeployPropertyProvider implements PropertyProviderBean {

   private static final Log _logger = LogFactory.getLog(OvfDeployPropertyProvider.class);

   private static final String OWNER_RELATIONSHIP = "owner";
   private static final String ENVIRONMENT_BROWSER = "environmentBrowser";

   private final QueryExecutor _queryExecutor;

   public OvfDeployPropertyProvider(QueryExecutor queryExecutor) {
      _queryExecutor = queryExecutor;
   }

   @type(value = "ResourcePool,VirtualApp")
   public boolean getIsDeployOvfAvailable(ManagedObjectReference target) {
      try {
         if (target == null) {
            _logger.debug("getIsDeployOvfAvailable: target is null!");

            // The fault is caught just below, so a null target still yields true, logged only at
            // debug level.
            throw MixedUtil.getInvalidEntityFault();
         }

         PropertyValue[] values =
            _queryExecutor.getPropertiesForRelatedObjects(
               target, OWNER_RELATIONSHIP, ComputeResource.class.getSimpleName(),
                  new String[] {ENVIRONMENT_BROWSER});

         ManagedObjectReference envBrowser = (ManagedObjectReference)
            Util.getProperty(values, ENVIRONMENT_BROWSER);

         // False is returned only when the query succeeds and the owning compute resource has no
         // environment browser.
         return envBrowser != null;
      } catch (Exception e) {
         _logger.debug(e.getMessage());

         return true;
      }
   }
}
