/*
 * Creates SMS service connections for a vCenter connection. The setters supply the version class,
 * VMODL package, HTTP executor and optional keystore service that init and connectSmsService read.
 * init registers the configured VMODL package with VmodlContext. connectSmsService resolves the
 * SMS endpoint through SmsServiceLocationLookup, chooses keystore or thumbprint trust and opens a
 * VMOMI client. It then creates a stub for the fixed service instance reference, puts the VC
 * session cookie in the stub's request context, and wraps client, stub and context in an
 * SmsServiceImpl.
 */
package com.vmware.vsphere.client.sms.impl;

import com.vmware.vim.binding.sms.ServiceInstance;
import com.vmware.vim.binding.sms.StorageManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.mks.util.SslThumbprintVerifier;
import com.vmware.vise.vim.commons.ssl.KeystoreService;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vsphere.client.sms.SmsService;
import com.vmware.vsphere.client.sms.SmsServiceUnableToConnectException;
import com.vmware.vsphere.client.sms.util.SmsServiceLocationLookup;

import java.net.URI;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Factory for creating objects implementing the SmsService (contract)
 */
public class SmsServiceFactory {

   /**
    * Type and id of the fixed managed object reference from which connectSmsService creates the
    * service instance stub.
    */
   private static final String SERVICE_INSTANCE_MO_REF_TYPE = "SmsServiceInstance";
   private static final String SERVICE_INSTANCE_MO_REF_ID = "ServiceInstance";
   /**
    * Key under which the VC session cookie is stored in the stub's request context.
    */
   private static final String VC_SESSION_COOKIE = "vcSessionCookie";

   private Class<?> _versionClass;
   private String _vmodlPackage;
   private ThreadPoolExecutor _threadPoolExecutor;
   private KeystoreService _keystoreService;

   public void setVersionClass(Class<?> versionClass) {
      this._versionClass = versionClass;
   }

   public void setVmodlPackage(String vmodlPackage) {
      this._vmodlPackage = vmodlPackage;
   }

   public void setThreadPoolExecutor(ThreadPoolExecutor executor) {
      this._threadPoolExecutor = executor;
   }

   public void setKeystoreService(KeystoreService keystoreService) {
      this._keystoreService = keystoreService;
   }

   /**
    * Initializes the SMS SDK vmodl context
    *
    * @throws Exception
    */
   public void init() throws Exception {
      // VmodlContext.initContext runs with the class loader that loaded the SMS bindings as the
      // thread's context loader, and the finally block restores the caller's loader even when
      // initialization throws.
      ClassLoader bundleClassLoader = StorageManager.class.getClassLoader();
      ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
      try {
         Thread.currentThread().setContextClassLoader(bundleClassLoader);
         VmodlContext.initContext(new String[]{_vmodlPackage});
      } finally {
         Thread.currentThread().setContextClassLoader(currentLoader);
      }
   }

   public SmsService connectSmsService(VcService vcService) throws LocationLookupException,
           SmsServiceUnableToConnectException {

      // obtain SMS service location URI
      URI serviceLocation =
              SmsServiceLocationLookup.getSmsServiceLocation(vcService);

      // Keystore trust applies only when a keystore service was set and the version check on the
      // service guid passes; otherwise, including when no keystore service is set, the server
      // certificate is checked against the thumbprint stored on the VC service.
      HttpConfigurationImpl httpConfiguration = new HttpConfigurationImpl();
      // Use the keystore for 2014 or later VCs
      if (_keystoreService != null && VcServiceUtil.is2014VcOrLater(vcService.getServiceGuid())) {
         httpConfiguration.setTrustStore(_keystoreService.getKeyStore());
      } else { // try using thumbprint
         SslThumbprintVerifier sslThumbprintVerifier = new SslThumbprintVerifier();
         sslThumbprintVerifier.setThumbprint(vcService.getThumbprint());
         httpConfiguration.setThumbprintVerifier(sslThumbprintVerifier);
      }

      HttpClientConfiguration httpClientConfiguration =
              HttpClientConfiguration.Factory.newInstance();
      // The one injected executor is shared by every client this factory creates.
      httpClientConfiguration.setExecutor(_threadPoolExecutor);
      httpClientConfiguration.setHttpConfiguration(httpConfiguration);

      // connect to the SMS VMOMI endpoint
      Client client = Client.Factory
              .createClient(serviceLocation, _versionClass, httpClientConfiguration);
      // obtain a SMS service instance proxy
      ManagedObjectReference serviceMoRef = new ManagedObjectReference(
              SERVICE_INSTANCE_MO_REF_TYPE,
              SERVICE_INSTANCE_MO_REF_ID);
      ServiceInstance service =
              (ServiceInstance) client.createStub(ServiceInstance.class, serviceMoRef);

      // The same context object is set on the stub and handed to SmsServiceImpl, so both refer to
      // one instance.
      RequestContext sessionContext = new RequestContextImpl();

      // provide the VC session cookie
      sessionContext.put(VC_SESSION_COOKIE, vcService.getConnectionInfo().getSessionCookie());
      ((Stub) service)._setRequestContext(sessionContext);

      return new SmsServiceImpl(client, service, sessionContext);
   }

}
