/*
 * Routes SSO administration edits to backend services. Each apply, add, remove or validate
 * overload takes a spec and hands its fields to one service, or for users and groups to a few
 * calls in order. Each overload reports the outcome in a fresh result object instead of throwing.
 * Exceptions are logged and caught, then stored in the result's error field, in most cases after
 * getOperationResultError has run. That helper leaves SsoBackendException as is and sends other
 * exceptions through the shared exception transformer. User and password edits also go through
 * getLocalizedOperationResultError, and the class keeps no mutable state beyond its final service
 * references.
 */
package com.vmware.vsphere.client.sso.admin;

import com.vmware.vim.binding.sso.admin.fault.PasswordPolicyViolationFault;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.core.model.ValidationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.util.ArrayUtil;
import com.vmware.vise.vim.security.sso.SsoService;
import com.vmware.vsphere.client.sso.admin.exception.BackendExceptionTransformer;
import com.vmware.vsphere.client.sso.admin.exception.PasswordRequiredException;
import com.vmware.vsphere.client.sso.admin.exception.SsoBackendException;
import com.vmware.vsphere.client.sso.admin.impl.ConfigurationManagementServiceImpl;
import com.vmware.vsphere.client.sso.admin.impl.IdentityProviderServiceImpl;
import com.vmware.vsphere.client.sso.admin.impl.IdentitySourceDomainManagementService;
import com.vmware.vsphere.client.sso.admin.impl.LockoutPolicyServiceImpl;
import com.vmware.vsphere.client.sso.admin.impl.PasswordPolicyServiceImpl;
import com.vmware.vsphere.client.sso.admin.impl.PrincipalManagementServiceImpl;
import com.vmware.vsphere.client.sso.admin.impl.TokenPolicyServiceImpl;
import com.vmware.vsphere.client.sso.admin.model.DecodeKeyStoreSpec;
import com.vmware.vsphere.client.sso.admin.model.DefaultDomainsSpec;
import com.vmware.vsphere.client.sso.admin.model.ExternalDomainCertificateSpec;
import com.vmware.vsphere.client.sso.admin.model.GroupSpec;
import com.vmware.vsphere.client.sso.admin.model.IdentitySourceAdSpec;
import com.vmware.vsphere.client.sso.admin.model.IdentitySourceLdapSpec;
import com.vmware.vsphere.client.sso.admin.model.IdentitySourceSpec;
import com.vmware.vsphere.client.sso.admin.model.ImportIdentityProviderSpec;
import com.vmware.vsphere.client.sso.admin.model.LockoutPolicySpec;
import com.vmware.vsphere.client.sso.admin.model.PasswordPolicySpec;
import com.vmware.vsphere.client.sso.admin.model.PasswordSpec;
import com.vmware.vsphere.client.sso.admin.model.PrincipalSpec;
import com.vmware.vsphere.client.sso.admin.model.ProbeConnectivitySpec;
import com.vmware.vsphere.client.sso.admin.model.StsCertificateSpec;
import com.vmware.vsphere.client.sso.admin.model.TokenPolicySpec;
import com.vmware.vsphere.client.sso.admin.model.UserSpec;
import com.vmware.vsphere.client.sso.admin.util.SsoAdminUtil;

import java.net.URI;
import java.security.KeyStoreException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutation provider for the SSO specific MOs
 */
public class SsoMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(SsoMutationProvider.class);

   /**
    * Backend services and the exception transformer, set once in the constructor and shared by
    * every overload.
    */
   private final PasswordPolicyServiceImpl _passwordPolicyService;
   private final LockoutPolicyServiceImpl _lockoutPolicyService;
   private final TokenPolicyServiceImpl _tokenPolicyService;
   private final ConfigurationManagementServiceImpl _configurationManagementService;
   private final DomainManagementService _domainManagementService;
   private final PrincipalManagementServiceImpl _principalManagementServiceImpl;
   private final IdentityProviderService _identityProviderService;
   private final BackendExceptionTransformer _exceptionTransformer;

   public SsoMutationProvider(
            SsoService ssoService,
            PasswordPolicyServiceImpl passwordPolicyService,
            LockoutPolicyServiceImpl lockoutPolicyService,
            TokenPolicyServiceImpl tokenPolicyService,
            ConfigurationManagementServiceImpl configurationManagementService,
            IdentitySourceDomainManagementService domainManagementService,
            PrincipalManagementServiceImpl principalManagementServiceImpl,
            IdentityProviderServiceImpl identityProviderService,
            BackendExceptionTransformer exceptionTransformer) {
      super();

      _passwordPolicyService = passwordPolicyService;
      _lockoutPolicyService = lockoutPolicyService;
      _tokenPolicyService = tokenPolicyService;
      _configurationManagementService = configurationManagementService;
      _domainManagementService = domainManagementService;
      _principalManagementServiceImpl = principalManagementServiceImpl;
      _identityProviderService = identityProviderService;
      _exceptionTransformer = exceptionTransformer;
   }

   /**
    * Only the policy object inside the spec reaches the service; a failure leaves the returned
    * result with its error set rather than propagating.
    */
   public OperationResult apply(URI objectId, PasswordPolicySpec spec) {
      final OperationResult result = new OperationResult();

      try {
         // A null spec throws NullPointerException here, which the catch below handles and
         // transforms like any backend failure.
         _passwordPolicyService.updatePasswordPolicy(spec.passwordPolicy);
      } catch (Exception e) {
         _logger.error("apply(ManagedObjectReference, PasswordPolicySpec)", e);
         result.error = getOperationResultError(e);
      }

      return result;
   }
   
   public OperationResult apply(URI objectId, LockoutPolicySpec lockoutPolicySpec) {
      final OperationResult result = new OperationResult();
      
      try {
         _lockoutPolicyService.updateLockoutPolicy(lockoutPolicySpec.lockoutPolicy);
      } catch (Exception e) {
         _logger.error("apply(ManagedObjectReference, LockoutPolicySpec)", e);
         result.error = getOperationResultError(e);
      }

      return result;
   }
   
   public OperationResult apply(URI objectId, TokenPolicySpec tokenPolicySpec) {
      final OperationResult result = new OperationResult();
      
      try {
         // Unlike the password and lockout overloads, the whole spec is forwarded, not a field
         // unwrapped from it.
         _tokenPolicyService.updateTokenPolicy(tokenPolicySpec);
      } catch (Exception e) {
         _logger.error("apply(ManagedObjectReference, TokenPolicySpec)", e);
         result.error = getOperationResultError(e);
      }

      return result;
   }
   
   public OperationResult apply(URI objectId, StsCertificateSpec spec) {
      final OperationResult result = new OperationResult();
      
      try {
         // Forwards the keystore file, its type, the keystore password, the entry alias and the
         // private key password, in that order.
         _configurationManagementService.setNewSignerIdentity(spec.file, spec.type, spec.keyStorePassword, spec.alias, spec.privateKeyPass);
      } catch (Exception e) {
         _logger.error("apply(ManagedObjectReference, StsCertificateSpec)", e);
         result.error = getOperationResultError(e);
      }
      
      return result;
   }
   
   public OperationResult apply(URI objectId, ImportIdentityProviderSpec spec) {
      OperationResult result = new OperationResult();
      try {
         _identityProviderService.importIdentityProviderConfiguration(spec);
      } catch (Exception e) {
         _logger.error("apply(ManagedObjectReference, IdentityProviderSpec)", e);
         result.error = getOperationResultError(e);
      }

      return result;
   }
   
   /**
    * Registers a local OS identity source from the domain name alone; the rest of the spec's
    * domainSpec is not forwarded.
    */
   public OperationResult add(IdentitySourceSpec spec) {
      final OperationResult result = new OperationResult();
      
      try {
         // A spec without a domainSpec fails here with NullPointerException, which is caught and
         // reported through the result.
         _domainManagementService.registerLocalOSDomain(spec.domainSpec.domainName);
      } catch (Exception e) {
         _logger.error("add(IdentitySourceSpec)", e);
         result.error = getOperationResultError(e);
      }
      
      return result;
   }
   
   public OperationResult add(IdentitySourceLdapSpec spec) {
       final OperationResult result = new OperationResult();
       
       try {
          // LDAP sources pass the whole domainSpec, unlike the local OS case, which passes only
          // its name.
          _domainManagementService.registerLdapDomain(spec.domainSpec);
       } catch (Exception e) {
          _logger.error("add(IdentitySourceSpec)", e);
          result.error = getOperationResultError(e);
       }
       
       return result;
   }
   
   public OperationResult add(IdentitySourceAdSpec spec) {
      final OperationResult result = new OperationResult();
      
      try {
         _domainManagementService.registerNativeAd(spec.domainSpec);
      } catch (Exception e) {
         _logger.error("add(IdentitySourceSpec)", e);
         result.error = getOperationResultError(e);
      }
      
      return result;
   }
   
   public OperationResult apply(URI objectId, IdentitySourceAdSpec spec) {
      final OperationResult result = new OperationResult();
      
      try {
         _domainManagementService.updateActiveDirectoryDomain(spec.domainSpec);
      } catch (Exception e) {
         _logger.error("apply(URI, IdentitySourceAdSpec)", e);
         result.error = getOperationResultError(e);
      }
      
      return result;
   }
   
   public OperationResult apply(URI objectId, IdentitySourceLdapSpec spec) {
       final OperationResult result = new OperationResult();
       
      try {
          _domainManagementService.updateExternalDomain(spec.domainSpec);
       } catch (Exception e) {
          _logger.error("apply(URI, IdentitySourceLdapSpec)", e);
          result.error = getOperationResultError(e);
       }
       
       return result;
   }

   /**
    * Removal is keyed only by the domain name carried in the spec.
    */
   public OperationResult remove(URI objectId, IdentitySourceSpec spec) {
      final OperationResult result = new OperationResult();
      
      try {
         _domainManagementService.removeDomain(spec.domainSpec.domainName);
      } catch (Exception e) {
         _logger.error("remove(ManagedObjectReference, IdentitySourceSpec)", e);
         result.error = getOperationResultError(e);
      }
      
      return result;
   }
   
   public OperationResult add(ExternalDomainCertificateSpec spec) {
      final OperationResult result = new OperationResult();
      
      try {
         // Only the certificate content is forwarded.
         _domainManagementService.addExternalDomainCertificate(spec.content);
      } catch (Exception e) {
         _logger.error("add(ExternalDomainCertificateSpec)", e);
         result.error = getOperationResultError(e);
      }
      
      return result;
   }
   
   /**
    * Creates a user from the principal's name, details and password; errors go through the
    * localized path so password policy failures carry a translated message.
    */
   public OperationResult add(UserSpec spec) {
      final OperationResult result = new OperationResult();
      
      try {
         this._principalManagementServiceImpl.createUser(spec.principalId.name, spec.personDetails, spec.password);
      } catch (Exception e) {
         _logger.error("add(UserSpec)", e);
         result.error = getLocalizedOperationResultError(e);
      }
      
      return result;
   }
   
   /**
    * Edits a user either as a self-service edit or as an admin edit that may also change enabled
    * or locked state before updating details.
    */
   public OperationResult apply(URI objectId, UserSpec spec) {
      final OperationResult result = new OperationResult();
      
      try {
         // A self-service edit returns early inside the try, so principalId and state are ignored
         // and no admin change is made.
         if (spec.editOwnDetails) {
            _principalManagementServiceImpl.editUserOwnDetails(spec.personDetails, spec.password);
            return result;
         }

         if (spec.state != null) {
            // The enabled flag is passed as given whenever present; leaving it null skips the call
            // entirely.
            if (spec.state.enabled != null) {
               _principalManagementServiceImpl.enableUser(spec.principalId, spec.state.enabled);
            }
            
            // Unlocking happens only when unlocked is TRUE; null or FALSE leave the lock state
            // alone, since there is no call to lock.
            if (spec.state.unlocked != null && spec.state.unlocked) {
               _principalManagementServiceImpl.unlockUser(spec.principalId);
            }
         }

         // Runs on every admin edit, after any state changes. If enableUser succeeded and this
         // call fails, that change is not undone here, and the error is still reported.
         _principalManagementServiceImpl.editUser(spec.principalId.domain,
                  spec.principalId.name,
                  spec.personDetails, spec.password);
      } catch (Exception e) {
         _logger.error("apply(ManagedObjectReference, UserSpec)", e);
         result.error = getLocalizedOperationResultError(e);
      }
      
      return result;

   }
   
   public OperationResult add(GroupSpec spec) {
      final OperationResult result = new OperationResult();
      
      try {
         _principalManagementServiceImpl.createGroup(spec.groupname, spec.groupDetails);
      } catch (Exception e) {
         _logger.error("add(GroupSpec)", e);
         result.error = getOperationResultError(e);
      }
      
      return result;
   }
   
   /**
    * Applies group changes in a fixed order: add members, remove members, then update details. The
    * first failure stops the later steps, and earlier steps are not rolled back here.
    */
   public OperationResult apply(URI objectId, GroupSpec spec) {
      final OperationResult result = new OperationResult();
      // Records whether the add step was reached; this decides below how an error is reported.
      boolean memberAdded = false;
      
      try {
         // Adding runs when either list has entries. For example, empty userIds with one groupId
         // still calls addToGroup, and both lists may be passed even if one is null or empty.
         if (!ArrayUtil.isNullOrEmpty(spec.userIds) || !ArrayUtil.isNullOrEmpty(spec.groupIds)) {
            memberAdded = true;
            _principalManagementServiceImpl.addToGroup(spec.userIds, spec.groupIds, spec.groupname);
         }
         
         // If only removePrincipalIds has entries, addToGroup is skipped and memberAdded stays
         // false.
         if (!ArrayUtil.isNullOrEmpty(spec.removePrincipalIds)) {
            _principalManagementServiceImpl.removeFromGroup(spec.removePrincipalIds, spec.groupname);
         }
         
         if (spec.groupDetails != null) {
            _principalManagementServiceImpl.updateGroup(spec.groupname, spec.groupDetails);
         }
      } catch (Exception e) {
         _logger.error("apply(ManagedObjectReference, GroupSpec)", e);
         // Once memberAdded is true, a failure in any later step is also passed raw, unless it is
         // an InvalidArgument. For instance, a failure in removeFromGroup after a successful add
         // skips the transformer.
         if (memberAdded && !(e instanceof InvalidArgument)) {
            // Adding members was attempted and the failure is not an InvalidArgument:
            // pass the original exception through untransformed.
            result.error = e;
         } else {
            result.error = getOperationResultError(e);
         }
      }

      return result;
   }
   
   public OperationResult remove(URI objectId, PrincipalSpec spec) {
      OperationResult result = new OperationResult();
      
      try {
         this._principalManagementServiceImpl.deletePrincipal(spec.principalId);
      } catch (Exception e) {
         _logger.error("remove(ManagedObjectReference, PrincipalSpec)", e);
         result.error = getOperationResultError(e);
      }
      
      return result;
   }
   
   /**
    * Unlike the other mutations, this overload takes a ManagedObjectReference. The password change
    * uses only the old and new passwords, and errors are localized.
    */
   public OperationResult apply(ManagedObjectReference taskContextRef, PasswordSpec spec) {
      OperationResult result = new OperationResult();
      
      try {
         this._principalManagementServiceImpl.changePassword(spec.oldPassword, spec.newPassword);
      } catch (Exception e) {
         _logger.error("apply(ManagedObjectReference, PasswordSpec)", e);
         result.error = getLocalizedOperationResultError(e);        
      }
      
      return result;
   }
   
   public OperationResult apply(URI objectId, DefaultDomainsSpec spec) {
      OperationResult result = new OperationResult();
      
      try {
         // Passes the list of domain names through unchanged.
         _domainManagementService.setDefaultDomains(spec.domainNames);
      } catch (Exception e) {
         _logger.error("apply(ManagedObjectReference, DefaultDomainsSpec)", e);
         result.error = getOperationResultError(e);
      }
      
      return result;
   }
   
   /**
    * Probing succeeds when no exception occurs: result.result is never set here, so callers judge
    * success by whether error is present.
    */
   public ValidationResult validate(URI objectId, ProbeConnectivitySpec spec) {
      ValidationResult result = new ValidationResult();

      try {
         _domainManagementService.probeConnectivity(spec.url, spec.authenticationSpec);
      } catch (Exception e) {
         _logger.error("validate(URI, ProbeConnectivitySpec)", e);
         result.error = getOperationResultError(e);
      }

      return result;
   }
   
   public ValidationResult validate(URI objectId, DecodeKeyStoreSpec spec) {
      final ValidationResult result = new ValidationResult();
      
      try {
         // On success the decoded keystore content is returned in result.result; result.result is
         // not assigned when decoding throws.
         result.result = _configurationManagementService.decodeKeyStore(spec.file, spec.type, spec.password);
      } catch (KeyStoreException e) {
         _logger.error("Error validating keystore", e);
         // A keystore failure is wrapped with only its message, so the transformer is bypassed and
         // the original stack trace is not carried in the result.
         result.error = new SsoBackendException(e.getMessage());
      } catch (PasswordRequiredException e) {
         // Logged at debug, not error, because it reports a condition the client can act on by
         // supplying a password.
         _logger.debug("Password required for this keystore type", e);
         // Passed to the client as is.
         result.error = e;
      } catch (Exception e) {
         // Any remaining exception falls to the generic transform; this handler must stay after
         // the more specific catches above.
         _logger.error("validate(ManagedObjectReference, DecodeKeyStoreSpec)", e);
         result.error = getOperationResultError(e);
      }
      
      return result;
   }
   
   /**
    * Converts a caught exception into the one stored on a result. For example, an
    * SsoBackendException comes back unchanged, while any other exception is replaced by whatever
    * the transformer returns.
    */
   private Exception getOperationResultError(Exception e) {
      // We've already transformed the exception in our impl classes.
      if (e instanceof SsoBackendException) {
         return e;
      }
      
      Exception result = _exceptionTransformer.transformException(e);

      return result;
   }

   /**
    * Applies the shared transform, then localizes password policy violations. Other exceptions are
    * returned exactly as getOperationResultError produced them.
    */
   private Exception getLocalizedOperationResultError(Exception e) {
      Exception result = getOperationResultError(e);

      // Replace the fault's default message with a localized one.
      if (result instanceof PasswordPolicyViolationFault) {
         PasswordPolicyViolationFault fault = (PasswordPolicyViolationFault) result;
         // Mutates the fault object in place, so the same instance carries the new message.
         fault.setMessage(SsoAdminUtil.getString("sso.admin.password.policyViolation.error"));
         return fault;
      }

      return result;
   }
}
