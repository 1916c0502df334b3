/*
 * Turns exceptions from SMS calls into exceptions whose messages come localized from the
 * SmsService resource bundle. A static table maps exception classes to message keys.
 * handleSmsError checks the exception's exact class, then the class of its direct cause, and wraps
 * a match in a new Exception that carries the localized text and keeps the original as its cause.
 * getMethodFault passes that result to MixedUtil to obtain a MethodFault.
 */
package com.vmware.vsphere.client.sms.util;

import com.vmware.vim.binding.sms.fault.AuthConnectionFailed;
import com.vmware.vim.binding.sms.fault.CertificateAuthorityFault;
import com.vmware.vim.binding.sms.fault.CertificateNotTrusted;
import com.vmware.vim.binding.sms.fault.CertificateRefreshFailed;
import com.vmware.vim.binding.sms.fault.CertificateRevocationFailed;
import com.vmware.vim.binding.sms.fault.IncorrectUsernamePassword;
import com.vmware.vim.binding.sms.fault.InvalidCertificate;
import com.vmware.vim.binding.sms.fault.InvalidSession;
import com.vmware.vim.binding.sms.fault.InvalidUrl;
import com.vmware.vim.binding.sms.fault.MultipleSortSpecsNotSupported;
import com.vmware.vim.binding.sms.fault.NoCommonProviderForAllBackings;
import com.vmware.vim.binding.sms.fault.ProviderConnectionFailed;
import com.vmware.vim.binding.sms.fault.ProviderNotFound;
import com.vmware.vim.binding.sms.fault.ProviderRegistrationFault;
import com.vmware.vim.binding.sms.fault.ProviderSyncFailed;
import com.vmware.vim.binding.sms.fault.ProviderUnregistrationFault;
import com.vmware.vim.binding.sms.fault.ProxyRegistrationFailed;
import com.vmware.vim.binding.sms.fault.QueryExecutionFault;
import com.vmware.vim.binding.sms.fault.QueryNotSupported;
import com.vmware.vim.binding.sms.fault.ServiceNotInitialized;
import com.vmware.vim.binding.sms.fault.SyncInProgress;
import com.vmware.vim.binding.sms.fault.VmscProfileNotSupported;
import com.vmware.vim.binding.sms.fault.VsanProvidersResyncFailed;
import com.vmware.vim.binding.sms.fault.VvolRebindFault;
import com.vmware.vim.binding.vim.fault.AlreadyExists;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.client.common.UnexpectedStatusCodeException;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.MixedUtil;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A utility class that is used to get localized text for
 * the SmsService bundle.
 *
 */
public class SmsUtil {

   /**
    * The name of the resource bundle
    */
   private static final String RESOURCE_BUNDLE_NAME = "SmsService";

   /**
    * Maps each exception class to its bundle key; it is filled once in the static block and only
    * read afterwards. Lookups use the exact runtime class, so a subclass of a listed fault finds
    * no entry.
    */
   private static final Map<Class<?>, String> FAULT_KEYS;

   static {
      FAULT_KEYS = new HashMap<Class<?>, String>();
      FAULT_KEYS.put(AuthConnectionFailed.class, "error.authConnectionFailed");
      FAULT_KEYS
             .put(CertificateAuthorityFault.class, "error.certificateAuthorityFault");
      FAULT_KEYS.put(CertificateNotTrusted.class, "error.certificateNotTrusted");
      FAULT_KEYS.put(CertificateRefreshFailed.class, "error.certificateRefreshFailed");
      FAULT_KEYS.put(CertificateRevocationFailed.class,
              "error.CertificateRevocationFailed");
      FAULT_KEYS.put(IncorrectUsernamePassword.class,
              "error.incorrectUsernamePassword");
      FAULT_KEYS.put(InvalidCertificate.class, "error.invalidCertificate");
      FAULT_KEYS.put(InvalidSession.class, "error.invalidSession");
      FAULT_KEYS.put(InvalidUrl.class, "error.invalidUrl");
      FAULT_KEYS.put(MultipleSortSpecsNotSupported.class,
              "error.multipleSortSpecsNotSupported");
      FAULT_KEYS.put(NoCommonProviderForAllBackings.class,
              "error.noCommonProviderForAllBackings");
      FAULT_KEYS.put(ProviderConnectionFailed.class, "error.providerConnectionFailed");
      FAULT_KEYS.put(ProviderNotFound.class, "error.providerNotFound");
      FAULT_KEYS.put(ProviderRegistrationFault.class,
              "error.providerRegistrationFault");
      FAULT_KEYS.put(ProviderSyncFailed.class, "error.ProviderSyncFailed");
      FAULT_KEYS
             .put(ProviderUnregistrationFault.class,
                     "error.ProviderUnregistrationFault");
      FAULT_KEYS.put(ProxyRegistrationFailed.class, "error.proxyRegistrationFailed");
      FAULT_KEYS.put(QueryExecutionFault.class, "error.queryExecutionFault");
      FAULT_KEYS.put(QueryNotSupported.class, "error.queryNotSupported");
      FAULT_KEYS.put(ServiceNotInitialized.class, "error.serviceNotInitialized");
      FAULT_KEYS.put(SyncInProgress.class, "error.syncInProgress");
      FAULT_KEYS
             .put(VmscProfileNotSupported.class, "error.vmscProfileNotSupported");
      FAULT_KEYS.put(VsanProvidersResyncFailed.class,
              "error.VsanProvidersResyncFailed");
      FAULT_KEYS.put(VvolRebindFault.class, "error.vvolRebindFault");
      // AlreadyExists comes from the vim fault package but is reported with the provider-specific
      // key.
      FAULT_KEYS.put(AlreadyExists.class, "error.providerAlreadyExists");
      FAULT_KEYS.put(
              UnexpectedStatusCodeException.class,
              "error.serviceUnavailable");
      // Shares its key with InvalidUrl, so both produce the same message.
      FAULT_KEYS.put(MalformedURLException.class, "error.invalidUrl");
   }

   /**
    * Transforms an SMS exception into a localized exception.
    */
   public static Exception handleSmsError(Exception ex) {
      // The exception's own class takes precedence; only when it has no entry is its immediate
      // cause checked, and deeper causes are never examined.
      if (FAULT_KEYS.containsKey(ex.getClass())) {
         return getLocalizedException(FAULT_KEYS.get(ex.getClass()), ex);
      } else if (ex.getCause() != null && FAULT_KEYS.containsKey(ex.getCause().getClass())) {
         // The wrapper keeps the outer exception, not the matched cause, as its cause, so the full
         // chain stays available.
         return getLocalizedException(FAULT_KEYS.get(ex.getCause().getClass()), ex);
      }

      // Unmapped exceptions, including those with no cause, are returned unchanged.
      return ex;
   }

   /**
    * Transforms an exception to a method fault.
    */
   public static MethodFault getMethodFault(Exception ex) {
      // Unmapped exceptions reach MixedUtil exactly as they were passed in.
      return MixedUtil.getMethodFault(handleSmsError(ex));
   }

   /**
    * Creates a localized exception.
    */
   public static Exception getLocalizedException(String message, Exception cause) {
      // The message argument is a bundle key, not text; it is resolved here before the Exception
      // is built.
      return new Exception(getLocalizedString(message), cause);
   }

   /**
    * Returns a localized value of the given keyId
    */
   public static String getLocalizedString(String keyId) {
      // The bundle is loaded through this class's class loader, and keys are looked up exactly as
      // written, including their case.
      return ResourceUtil.getString(RESOURCE_BUNDLE_NAME, keyId, SmsUtil.class.getClassLoader());
   }

}
