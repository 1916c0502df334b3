package com.vmware.vsphere.vcde.diagnostics.impl;

import com.vmware.vsphere.vcde.diagnostics.DiagnosticValueProvider;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;

import javax.management.MBeanServer;

import org.json.JSONObject;

/**
 * By default all instances register to a singleton collector.
 */
public class DiagnosticsValueCollector {

   /** The instance is used to assign the DiagnosticsValueCollector instance. **/
   private static DiagnosticsValueCollector instance = new DiagnosticsValueCollector();

   /** The Constant logger. **/
   private final Logger logger = LoggerHelper.getLogger(DiagnosticsValueCollector.class);

   /** The allProviders is used to assign the collection of DiagnosticValueProvider objects. **/
   private Collection<DiagnosticValueProvider> allProviders = new ArrayList<DiagnosticValueProvider>();

   /** The mBeanServer is used to assign the MBeanServer object. **/
   private MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

   /** The mBeanDomain is used to assign the MBean domain name. **/
   private String mBeanDomain;

   /**
    * Get the singleton instance.
    */
   public static DiagnosticsValueCollector getInstance() {
      // Created eagerly when the class loads, so every caller shares one collector.
      return instance;
   }

   /**
    * Create a new instance of the collector.
    */
   private DiagnosticsValueCollector() {
      // Nothing to do
   }

   /**
    * Register the diagnostic value provider with the collector
    * @param provider
    */
   public void register(DiagnosticValueProvider provider) {
      synchronized (allProviders) {
         // This is only an assertion. With assertions off, a provider registered twice is listed
         // twice.
         assert !allProviders.contains(provider);
         allProviders.add(provider);
         // MBeans are registered only once a domain is set. Providers added earlier are registered
         // by setMBeanDomain.
         if (mBeanDomain != null) {
            DiagnosticsValueMBean.register(mBeanServer, mBeanDomain, provider);
         }
      }
      // Logged outside the lock to keep the critical section short.
      logger.info("Register provider: {0}", provider.toString());
   }

   /**
    * Register the diagnostic value providers with the collector
    * @param providers
    */
   public void registerAll(Collection<DiagnosticValueProvider> providers) {
      for (DiagnosticValueProvider p : providers) {
         register(p);
      }
   }

   /**
    * Unregister the value provider so it is removed from the dumps and MBeans
    * @param provider
    */
   public void unregister(DiagnosticValueProvider provider) {
      synchronized (allProviders) {
         logger.info("Unregister provider: {0}", provider.toString());
         allProviders.remove(provider);
         DiagnosticsValueMBean.unregister(mBeanServer, mBeanDomain, provider);
      }
   }

   /**
    * Set the MBeanServer the providers are registered with
    * @param mBeanServer
    */
   public void setMBeanServer(MBeanServer mBeanServer) {
      // Affects only later registrations. MBeans already registered stay on the previous server.
      this.mBeanServer = mBeanServer;
   }

   /**
    * Allow registered DiagnosticValueProviders to be exposed as MBeans
    */
   public void setMBeanDomain(String mBeanDomain) {
      // Too late to change once set!
      assert this.mBeanDomain == null : "The mBeanDomain can only be set once";
      synchronized (allProviders) {
         // This runs under the same lock as register, so each provider gets exactly one MBean
         // registration, whichever call comes first.
         this.mBeanDomain = mBeanDomain;
         for (DiagnosticValueProvider provider : allProviders) {
            DiagnosticsValueMBean.register(mBeanServer, mBeanDomain, provider);
         }
      }
   }

   /**
    * Output diagnostic values as JSON.
    * @return json dumps
    */
   public String getDiagnosticValuesAsJsonString() {
      JSONObject jsonSample = getDiagnosticValuesAsJson();
      return jsonSample.toString();
   }

   /**
    * The getDiagnosticValuesAsJson is used to return the diagnostic values as JSON object.
    * @return JSONObject sample
    */
   public JSONObject getDiagnosticValuesAsJson(){
      JSONObject sample = new JSONObject();
      // The size read without the lock is only a capacity hint.
      Collection<DiagnosticValueProvider> localCopy = new ArrayList<DiagnosticValueProvider>(allProviders.size());

      // Create a read only copy of the registered providers
      synchronized (allProviders) {
         // Providers are queried outside the lock, so a slow provider does not block register or
         // unregister.
         localCopy.addAll(allProviders);
      }

      for (DiagnosticValueProvider provider : localCopy) {
         try {
            JSONObject samples = provider.getProviderValues();
            if (samples != null) {
               // Entries are keyed by provider name, so providers sharing a name overwrite each
               // other and the last in the list wins.
               sample.put(provider.getProviderName(), provider.getProviderValues());
            }
         } catch (Exception e) {
            // Should never happen but if it did the rest of the stats should not be impacted
            logger.error(e, "Failed to read dump statistics for provider {0}", provider.getProviderName());
         }

      }

      return sample;
   }

}
