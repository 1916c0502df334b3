package com.vmware.vsphere.client.vcde.util;

import com.vmware.vapi.bindings.ApiEnumeration;

import flex.messaging.io.PropertyProxyRegistry;
import flex.messaging.io.SerializationContext;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class ProxyRegistrar {

   public ProxyRegistrar(BundleContext bundleContext) {
      // Without a context no listener is added, so the proxy is registered only once, here.
      if (null != bundleContext) {
         initBundleListener(bundleContext);
      }
      // register our custom proxy class
      registerCustomProxies();
   }

   private void initBundleListener(BundleContext bundleContext) {

      bundleContext.addBundleListener(new BundleListener() {

         public void bundleChanged(BundleEvent event) {

            // Any bundle stopping, not only this one, triggers another registration of the
            // enumeration proxy.
            if (BundleEvent.STOPPED == event.getType()) {
               // re-register our proxy when a bundle stops
               registerCustomProxies();
            }
         }

      });

   }

   // called on creation and on bundle stop
   private void registerCustomProxies() {
      // Initialize the thread-local serialization objects before using the
      // registry.
      SerializationContext.createThreadLocalObjects();

      PropertyProxyRegistry.getRegistry().register(ApiEnumeration.class, new ApiEnumProxy());
   }

}
