/*
 * Answers whether the current user holds a set of privileges on a VIM object. The object's
 * resource type comes from the object reference service, its granted privileges are read through
 * the query service, and AuthorizationUtil compares them with the required ones. Any failure along
 * the way is logged and reported as false.
 */
package com.vmware.vsphere.client.h5.vm.util;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.vise.data.query.ObjectReferenceService;
import com.vmware.vise.vim.security.AuthorizationUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VmPrivilegeUtil {

   private static Log _logger = LogFactory.getLog(VmPrivilegeUtil.class);

   private final ObjectReferenceService _objectReferenceService;
   private final QueryService _queryService;

   public VmPrivilegeUtil(
         ObjectReferenceService objectReferenceService,
         QueryServiceFactory queryServiceFactory) {

      this._objectReferenceService = objectReferenceService;
      this._queryService = queryServiceFactory.getQueryService();
   }

   /**
    * Checks if user has the required privileges on the provided object
    * @param object Any VIM object
    * @param requiredPrivileges Privileges to be checked
    * @return Returns false if at least one of the "requiredPrivileges" is missing
    */
   public boolean hasPrivileges(Object object, String... requiredPrivileges) {
      // Starts as false so that an exception anywhere in the lookup leaves the answer denied.
      boolean hasPrivileges = false;
      try {
         // Selects the object by its model key and takes the first item; an empty result makes
         // next() throw NoSuchElementException, which the catch turns into false.
         ResourceItem item = _queryService
               .select("grantedPrivileges")
               .from(_objectReferenceService.getResourceObjectType(object))
               .where("@modelKey", PropertyPredicate.ComparisonOperator.EQUAL, object)
               .fetch()
               .getItems()
               .iterator().next();

         // A null item is treated as having no granted privileges.
         String[] grantedPrivileges = item != null
               ? (String[]) item.get("grantedPrivileges")
               : new String[0];

         hasPrivileges = AuthorizationUtil.isPrivilegeGranted(requiredPrivileges, grantedPrivileges);
      } catch (Exception error) {
         // The error is logged, not rethrown, so callers only ever see false.
         _logger.error("Failed to retrieve privileges: ", error);
      }

      return hasPrivileges;
   }
}
