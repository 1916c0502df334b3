/*
 * Creates, updates and removes local user accounts through the host's local account manager, which
 * is reached by a reference built from a fixed type and value. Add and apply first change the
 * account and then push the spec's permission changes onto the root folder through the injected
 * mutation service. Each operation catches every exception, logs it and stores a method fault in
 * the returned OperationResult, so no failure is thrown to the caller. On success, add sets the
 * result field, while apply and remove set the entity field instead.
 */
package com.vmware.vsphere.client.host.impl;

import com.vmware.vim.binding.vim.host.LocalAccountManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.security.data.UpdatePermissionsSpec;
import com.vmware.vsphere.client.host.config.LocalUserSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalUserMutationProvider implements MutationProvider {
   private final static Log _logger =
         LogFactory.getLog(LocalUserMutationProvider.class);
   /**
    * Fixed type and value of the account manager reference; every lookup in getLocalAccountManager
    * builds a new reference from these two.
    */
   private static final String LOCAL_ACCOUNT_MANAGER_TYPE = "HostLocalAccountManager";
   private static final String LOCAL_ACCOUNT_MANAGER_VALUE = "ha-localacctmgr";

   /**
    * Used only to apply permission specs to the root folder after a user is created or updated.
    */
   private final MutationService _mutationService;

   public LocalUserMutationProvider(MutationService mutationService) {
      _mutationService = mutationService;
   }
   
   /**
    * If creation fails, the permission step is skipped; if only the permission step fails, the
    * user stays created but the result still carries an error.
    */
   public OperationResult add(LocalUserSpec spec) {
      final OperationResult operationResult = new OperationResult();
      try {
         final LocalAccountManager.AccountSpecification accountSpecification =
               new LocalAccountManager.AccountSpecification(spec.username, spec.password,
                     spec.description);
         final LocalAccountManager localAccountManager =
               getLocalAccountManager();
         localAccountManager.createUser(accountSpecification);
         operationResult.result = localAccountManager._getRef();

         applyPermissionsToRootFolder(spec.permissionSpec);
      }  catch (Exception e) {
         // The failure is logged and turned into a method fault on the result rather than
         // rethrown, so callers must check the error field.
         _logger.error(e.getMessage(), e);
         operationResult.error = MixedUtil.getMethodFault(e);
      }
      return operationResult;
   }

   /**
    * Updates the account from the spec's name, password and description, sets the given host
    * reference as the entity, and then applies the permissions again.
    */
   public OperationResult apply(ManagedObjectReference hostRef, LocalUserSpec spec) {
      final OperationResult operationResult = new OperationResult();
      try {
         final LocalAccountManager.AccountSpecification accountSpecification =
               new LocalAccountManager.AccountSpecification(spec.username, spec.password,
                     spec.description);
         final LocalAccountManager localAccountManager =
               getLocalAccountManager();
         localAccountManager.updateUser(accountSpecification);
         operationResult.entity = hostRef;

         applyPermissionsToRootFolder(spec.permissionSpec);
      } catch (Exception e) {
         _logger.error(e.getMessage(), e);
         operationResult.error = MixedUtil.getMethodFault(e);
      }
      return operationResult;
   }

   /**
    * Removes the account by username only; the other spec fields, including the permissions, are
    * ignored, and the entity is the account manager reference rather than the host.
    */
   public OperationResult remove(ManagedObjectReference hostRef, LocalUserSpec spec) {
      final OperationResult operationResult = new OperationResult();
      try {
         final LocalAccountManager localAccountManager =
               getLocalAccountManager();
         localAccountManager.removeUser(spec.username);
         operationResult.entity = localAccountManager._getRef();
      } catch (Exception e) {
         _logger.error(e.getMessage(), e);
         operationResult.error = MixedUtil.getMethodFault(e);
      }
      return operationResult;
   }

   private LocalAccountManager getLocalAccountManager() throws Exception {
      ManagedObjectReference localAccountManagerReference =
            new ManagedObjectReference(LOCAL_ACCOUNT_MANAGER_TYPE,
                  LOCAL_ACCOUNT_MANAGER_VALUE);
      return (LocalAccountManager)ManagedObjectUtil.getManagedObject(
               localAccountManagerReference);
   }

   /**
    * Applies the given permissions on the root folder.
    */
   private void applyPermissionsToRootFolder(UpdatePermissionsSpec spec) {
      ManagedObjectReference rootFolder = ManagedObjectUtil.getRootFolder(null);
      // Exceptions from the mutation service reach the catch block in add or apply, which reports
      // them as the operation's error.
      _mutationService.apply(rootFolder, spec);
   }

}
