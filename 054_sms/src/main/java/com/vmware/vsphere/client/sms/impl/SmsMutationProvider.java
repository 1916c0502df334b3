package com.vmware.vsphere.client.sms.impl;

import com.vmware.vim.binding.sms.Task;
import com.vmware.vim.binding.sms.TaskInfo;
import com.vmware.vim.binding.sms.fault.CertificateNotTrusted;
import com.vmware.vim.binding.sms.provider.VasaProvider;
import com.vmware.vim.binding.sms.provider.VasaProviderSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.SslUtil;
import com.vmware.vise.core.model.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vsphere.client.sms.BaseStorageProviderSpec;
import com.vmware.vsphere.client.sms.CertificateInfo;
import com.vmware.vsphere.client.sms.ReconnectStorageProviderSpec;
import com.vmware.vsphere.client.sms.RefreshStorageProviderCertificateSpec;
import com.vmware.vsphere.client.sms.ResyncVsanProvidersSpec;
import com.vmware.vsphere.client.sms.RevokeStorageProviderCertificateSpec;
import com.vmware.vsphere.client.sms.SmsService;
import com.vmware.vsphere.client.sms.StorageProviderRegisterSpec;
import com.vmware.vsphere.client.sms.StorageProviderSyncSpec;
import com.vmware.vsphere.client.sms.StorageProviderUnregisterSpec;
import com.vmware.vsphere.client.sms.util.SmsSessionUtil;
import com.vmware.vsphere.client.sms.util.SmsUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MutationProvider for SMS providers
 */
public class SmsMutationProvider implements MutationProvider {
   private static final Log _logger = LogFactory.getLog(SmsMutationProvider.class);
   /**
    * 8 * 60 * 1000 = 480000 ms, eight minutes; the (long) cast makes the product long. Shared by
    * every task wait in this class.
    */
   private static final long SMS_TASK_TIMEOUT_IN_MS = (long) 8 * 60 * 1000;

   private final SmsServiceFactory _smsServiceFactory;

   /**
    * Constructor.
    *
    * @param smsServiceFactory
    *           - factory for getting a Storage Management Service
    */
   public SmsMutationProvider(SmsServiceFactory smsServiceFactory) {
      _smsServiceFactory = smsServiceFactory;
   }

   /**
    * Failures are never thrown to the caller: they end up in result.error. Unlike the other
    * mutations, this waits with waitRegistrationTaskToComplete so that an untrusted provider
    * certificate comes back as CertificateInfo.
    */
   public OperationResult apply(ManagedObjectReference rootVcFolder,
         StorageProviderRegisterSpec spec) {
      OperationResult result = new OperationResult();

      // Ensure the url is valid
      try {
         // The URL object is discarded; it is built only so that a malformed url fails before any
         // SMS session is obtained.
         new URL(spec.providerUrl);
      } catch (MalformedURLException e) {
         _logger.error("Failed to register storage provider: invalid provider url", e);
         result.error = SmsUtil.getMethodFault(e);
         return result;
      }

      try {
         // Create a vasa provider spec containing all needed data
         VasaProviderSpec vasaProviderSpec = createVasaProviderSpec(spec);

         // Register vasa provider
         SmsService smsService =
               SmsSessionUtil.getService(rootVcFolder.getServerGuid(), _smsServiceFactory);
         // registerProvider is asynchronous: future.get() yields the task reference, and only then
         // can the task itself be awaited.
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
         smsService.getStorageManager().registerProvider(vasaProviderSpec, future);
         Task registrationTask =
               (Task) smsService.getManagedObject(future.get());
         waitRegistrationTaskToComplete(registrationTask, result);
      } catch (Exception ex) {
         _logger.error("Failed to register storage provider", ex);
         result.error = SmsUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult apply(ManagedObjectReference rootVcFolder,
         StorageProviderSyncSpec spec) {
      OperationResult result = new OperationResult();

      try {
         SmsService smsService =
               SmsSessionUtil.getService(rootVcFolder.getServerGuid(), _smsServiceFactory);
         VasaProvider vasaProvider =
               (VasaProvider) smsService.getManagedObject(spec.vasaStorageProvider);
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
         vasaProvider.sync(null, future);
         Task syncTask =
               (Task) smsService.getManagedObject(future.get());
         waitTaskToComplete(syncTask, result);
      } catch (Exception ex) {
         _logger.error("Failed to synchronize storage provider", ex);
         result.error = SmsUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult apply(ManagedObjectReference rootVcFolder,
         ResyncVsanProvidersSpec spec) {
      OperationResult result = new OperationResult();

      try {
         SmsService smsService =
               SmsSessionUtil.getService(rootVcFolder.getServerGuid(), _smsServiceFactory);
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
         smsService.getStorageManager().resyncVsanProviders(spec.resyncSpec, future);
         Task resyncTask = (Task) smsService.getManagedObject(future.get());
         waitTaskToComplete(resyncTask, result);
      } catch (Exception ex) {
         _logger.error("Failed to resynchronize vsan storage providers", ex);
         result.error = SmsUtil.getMethodFault(ex);
      }

      return result;
   }

   public OperationResult apply(ManagedObjectReference rootVcFolder,
         final RefreshStorageProviderCertificateSpec spec) {
      // The anonymous subclass only supplies the provider call. mainMutationMethod sets
      // vasaProvider, future and result before calling mutateStorageProvider, so those fields are
      // usable there.
      return (new StorageProviderMutationTemplateHolder() {
         @Override
         public void mutateStorageProvider() throws Exception {
            vasaProvider.refreshCertificate(future);
         }

         @Override
         public void handleException(Exception exception) {
            _logger.error("Failed to refresh storage provider certificate", exception);
            result.error = SmsUtil.getMethodFault(exception);
         }
      }).mainMutationMethod(rootVcFolder, spec);
   }

   public OperationResult apply(ManagedObjectReference rootVcFolder,
         final ReconnectStorageProviderSpec spec) {
      return (new StorageProviderMutationTemplateHolder() {
         @Override
         public void mutateStorageProvider() throws Exception {
            vasaProvider.reconnect(future);
         }

         @Override
         public void handleException(Exception exception) {
            _logger.error("Failed to reconnect storage provider ", exception);
            result.error = SmsUtil.getMethodFault(exception);
         }
      }).mainMutationMethod(rootVcFolder, spec);
   }

   public OperationResult apply(ManagedObjectReference rootVcFolder,
         final RevokeStorageProviderCertificateSpec spec) {
      return (new StorageProviderMutationTemplateHolder() {
         @Override
         public void mutateStorageProvider() throws Exception {
            vasaProvider.revokeCertificate(future);
         }

         @Override
         public void handleException(Exception exception) {
            _logger.error("Failed to revoke storage provider certificate", exception);
            result.error = SmsUtil.getMethodFault(exception);
         }
      }).mainMutationMethod(rootVcFolder, spec);
   }

   /**
    * Unregistering goes by spec.uid through the storage manager, so no VasaProvider object is
    * looked up.
    */
   public OperationResult remove(ManagedObjectReference rootVcFolder,
         StorageProviderUnregisterSpec spec) {
      OperationResult result = new OperationResult();

      try {
         SmsService smsService =
               SmsSessionUtil.getService(rootVcFolder.getServerGuid(), _smsServiceFactory);
         BlockingFuture<ManagedObjectReference> future = new BlockingFuture<ManagedObjectReference>();
         smsService.getStorageManager().unregisterProvider(spec.uid, future);
         Task unregistertask =
               (Task) smsService.getManagedObject(future.get());
         waitTaskToComplete(unregistertask, result);
      } catch (Exception ex) {
         _logger.error("Failed to unregister storage provider", ex);
         result.error = SmsUtil.getMethodFault(ex);
      }

      return result;
   }

   /**
    * Generates a VasaProviderSpec from a StorageProviderRegisterSpec
    *
    * @param spec
    *           The StorageProviderRegisterSpec
    * @return The VasaProviderSpec with all needed data
    * @throws Exception
    *            for invalid spec
    */
   private static VasaProviderSpec createVasaProviderSpec(StorageProviderRegisterSpec spec) throws Exception {
      VasaProviderSpec vasaProviderSpec = new VasaProviderSpec();
      vasaProviderSpec.name = spec.providerName;
      vasaProviderSpec.url = spec.providerUrl;
      vasaProviderSpec.username = spec.username;
      vasaProviderSpec.password = spec.password;

      // Only if a certificate has been specified, assign it and call the corresponding data
      vasaProviderSpec.certificate = null;
      // A null or empty certificate leaves vasaProviderSpec.certificate null, and the provider is
      // registered without one.
      if (spec.certificate != null && spec.certificate.length > 0) {
         try {
            // Parsing then re-encoding means the provider always receives Base64 of the DER form,
            // whatever encoding the X.509 factory accepted. Any parse failure becomes the
            // localized "error.invalidCertificateFile" exception, which the register apply stores
            // in result.error.
            X509Certificate cert = generateCertificateFromByteArray(spec.certificate);
            byte[] decodedCertificate = Base64.encodeBase64(cert.getEncoded());
            vasaProviderSpec.certificate = new String(decodedCertificate);
         } catch (Exception ex) {
            _logger.error("Invalid StorageProviderRegisterSpec: invalid certificate");
            throw SmsUtil.getLocalizedException("error.invalidCertificateFile", ex);
         }
      }
      return vasaProviderSpec;
   }

   /**
    * Wait SMS task to complete.
    *
    * @param task
    *           SMS task object to be waited.
    * @param opResult
    *           Object to assign results from sms task.
    * @throws Exception of sms task
    */
   private static void waitTaskToComplete(Task task,
         OperationResult opResult) throws Exception {
      SmsTaskWaiter taskWaiter = new SmsTaskWaiter(task);
      TaskInfo taskInfo = taskWaiter.waitTaskToComplete(SMS_TASK_TIMEOUT_IN_MS);

      // A task error does not stop the result from being copied, so both error and result may be
      // set.
      if (taskInfo.error != null) {
         opResult.error = SmsUtil.getMethodFault(taskInfo.error);
      }

      opResult.result = taskInfo.result;
   }

   /**
    * Waits for the SMS task to complete. In case the service throws a
    * CertificateNotTrusted exception a certificate information is generated
    * that can be used when creating a CertificateNotTrustedFault.
    *
    * @param task
    *        The task for which we expect the CertificateNotTrusted exception
    * @param opResult
    *        The result into which we will write the certificate info
    * @throws ExecutionException
    *        if the task fails with Exception for some other reason
    * @throws InterruptedException
    *        interrupt
    * @throws TimeoutException
    *        if the task does not finish in the specified timeout
    * @throws CertificateException
    *        if there is an exception generating the certificate
    * @throws NoSuchAlgorithmException
    *        we cannot generate the certificate thumbprint
    * @throws IOException
    *        cannot read the certificate byte array
    */
   private static void waitRegistrationTaskToComplete(Task task, OperationResult opResult)
         throws ExecutionException, InterruptedException, TimeoutException,
         CertificateException, NoSuchAlgorithmException, IOException {
      SmsTaskWaiter taskWaiter = new SmsTaskWaiter(task);
      TaskInfo taskInfo = taskWaiter.waitTaskToComplete(SMS_TASK_TIMEOUT_IN_MS);

      // For an untrusted certificate, result holds the CertificateInfo (thumbprint and bytes)
      // instead of the task result, and error is still set. The caller therefore sees a failure
      // and has what it needs to show the certificate. If building the info throws, the exception
      // reaches the register apply, which sets only result.error.
      if (taskInfo.error instanceof CertificateNotTrusted) {
         opResult.result = getCertificateInfo((CertificateNotTrusted) taskInfo.error);
         opResult.error = SmsUtil.getMethodFault(taskInfo.error);
      } else {
         opResult.result = taskInfo.result;
         if (taskInfo.error != null) {
            opResult.error = SmsUtil.getMethodFault(taskInfo.error);
         }
      }
   }

   /**
    * Generates an CertificateInfo structure that corresponds with the provided
    * CertificateNotTrusted fault.
    *
    * @param fault
    *        The CertificateNotTrusted fault for which we want to generate the info.
    * @return The generated CertificateInfo containing a thumbprint and the actual certificate.
    * @throws CertificateException
    *        if there is an exception generating the certificate
    * @throws IOException
    *        cannot read the certificate byte array
    * @throws NoSuchAlgorithmException
    *        we cannot generate the certificate thumbprint
    */
   private static CertificateInfo getCertificateInfo(CertificateNotTrusted fault)
         throws CertificateException, IOException, NoSuchAlgorithmException {
      // The fault carries the certificate as Base64 text. The decoded bytes are both stored and
      // parsed, so the thumbprint and the returned bytes describe the same certificate.
      byte[] certificateData = Base64.decodeBase64(fault.getCertificate().getBytes());
      X509Certificate cert = generateCertificateFromByteArray(certificateData);

      CertificateInfo untrustedCertificateInfo = new CertificateInfo();
      untrustedCertificateInfo.certificate = certificateData;
      untrustedCertificateInfo.sslThumbprint = SslUtil.computeCertificateThumbprint(cert);

      return untrustedCertificateInfo;
   }

   /**
    * Generates a X509Certificate from an array of bytes containing the certificate
    * data.
    *
    * @param certificate
    *        The byte array for which we want to generate an X509Certificate
    * @return The generated X509Certificate
    * @throws CertificateException
    *        if there is an exception generating the certificate
    * @throws IOException
    *        cannot read the certificate byte array
    */
   private static X509Certificate generateCertificateFromByteArray(byte[] certificate)
         throws CertificateException, IOException {
       // A new factory and stream per call; finally closes the stream whether parsing succeeds or
       // throws.
       CertificateFactory cf = CertificateFactory.getInstance("X.509");
       ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(certificate);
       try {
           X509Certificate cert = (X509Certificate) cf.generateCertificate(byteArrayInputStream);
           return cert;
       } finally {
           byteArrayInputStream.close();
       }
   }

   /**
    * Abstract class as a template for storage provider mutations
    */
   private abstract class StorageProviderMutationTemplateHolder {
      OperationResult result;
      SmsService smsService;
      VasaProvider vasaProvider;
      BlockingFuture<ManagedObjectReference> future;

      /**
       * Main mutation method to be reused from all mutation actions for a storage provider
       *
       * @param rootVcFolder
       *           the folder containing the storage provider
       * @param spec
       *           the spec that should contain the vasa provider
       * @return OperationResult with a bit more detailed result
       */
      public OperationResult mainMutationMethod(
            ManagedObjectReference rootVcFolder, BaseStorageProviderSpec spec) {
         // Created before anything can fail, so handleException always has a result to write the
         // fault into, even when the session lookup throws.
         result = new OperationResult();

         try {
            smsService =
                  SmsSessionUtil.getService(rootVcFolder.getServerGuid(), _smsServiceFactory);
            vasaProvider =
                  (VasaProvider) smsService.getManagedObject(spec.vasaStorageProvider);
            future = new BlockingFuture<ManagedObjectReference>();

            // Call the mutation method that all derivates will implement
            mutateStorageProvider();

            // future is read only after mutateStorageProvider has handed it to the provider call;
            // reversing these two steps would wait on a future nothing has been given to. Task
            // errors land in result via waitTaskToComplete, while thrown exceptions go to
            // handleException.
            Task mutationTask =
                  (Task) smsService.getManagedObject(future.get());
            waitTaskToComplete(mutationTask, result);
         } catch (Exception exception) {
            handleException(exception);
         }

         return result;
      }

      /**
       * Each derivate will have some different mutation operation.
       *
       * @throws Exception
       *            if there are any exceptions in the method
       */
      public abstract void mutateStorageProvider() throws Exception;

      /**
       * Each derivate implements its own exception handling logic
       *
       * @param exception
       *           the caught exception we should handle
       */
      public abstract void handleException(Exception exception);
   }
}
