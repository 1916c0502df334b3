package com.vmware.vise.vim.security;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;

/**
 * The current user's privileges on objects of the manager servers: the
 * {@value #GRANTED_PRIVILEGES} property of the objects, read through the data
 * service.
 */
public class AuthorizationService {
   /** The property that lists the user's privileges on an object. */
   public static final String GRANTED_PRIVILEGES = "grantedPrivileges";

   private final DataService _dataService;

   public AuthorizationService(DataService dataService) {
      _dataService = dataService;
   }

   /**
    * @return the user's privileges (String[]) on each object
    */
   public PropertyValue[] getPrivileges(ManagedObjectReference[] objects) throws Exception {
      return QueryUtil.getProperty(_dataService, objects, GRANTED_PRIVILEGES);
   }

   /**
    * @return whether the user has all the privileges on each of the objects
    */
   public boolean checkPrivileges(ManagedObjectReference[] objects, String[] privileges)
         throws Exception {
      PropertyValue[] granted = getPrivileges(objects);
      for (ManagedObjectReference object : objects) {
         String[] objectPrivileges = null;
         for (PropertyValue value : granted) {
            if (object.equals(value.resourceObject)) {
               objectPrivileges = (String[]) value.value;
            }
         }
         if (!AuthorizationUtil.isPrivilegeGranted(privileges, objectPrivileges)) {
            return false;
         }
      }
      return true;
   }
}
