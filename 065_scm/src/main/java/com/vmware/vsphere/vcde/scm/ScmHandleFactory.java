/*
 * Creates handles to the SCM service whose work runs on one executor that the factory owns, and
 * stops that executor when the container destroys the factory. Each borrow builds a fresh handle
 * from a service locator and security token manager and passes the shared pool.
 */
package com.vmware.vsphere.vcde.scm;

import com.vmware.vcde.concurrent.impl.ExecutorFactory;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.client.VlsiClientFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

//  
// A factory for providing access to SCM service.
// 

public class ScmHandleFactory {
   //
   // All handles share a single worker thread
   //
   static final int numMaxThreads = 1;
   private final long SHUTDOWN_TIMEOUT_MSECS = 2000;
   private static final Logger log = LoggerHelper.getLogger(ScmHandleFactory.class.getName());
   private final ExecutorService threadPool;

   public ScmHandleFactory()
   {
      // Every handle returned by borrow gets this same pool, so they all share its workers.
      threadPool = ExecutorFactory.createExecutor("vdcs-scm", numMaxThreads);
   }

   
   @PreDestroy
   public void destroy()
   {
      if(threadPool != null) {
         // shutdownNow interrupts running tasks and drops queued ones, and the wait below is
         // capped at 2000 ms, so destroy may return before tasks finish.
         threadPool.shutdownNow();
         try {
            threadPool.awaitTermination(SHUTDOWN_TIMEOUT_MSECS, TimeUnit.MILLISECONDS);
         }
         catch (InterruptedException e) {
            // Restores the interrupt flag so the thread calling destroy can still see the
            // interruption.
            Thread.currentThread().interrupt();
         }
      }

   }
   
   
   /**
    * Function to get the stub of the service. This function will return the service stub.  
    */
   public ScmHandle borrow()
   {
      // Each call builds a new handle, and no handle is ever given back to the factory.
      ScmHandle retval = new ScmHandle(
            VlsiClientFactory.getServiceLocator(VlsiClientFactory.Service.SCA),
            VlsiClientFactory.getSecurityTokenManager(),
            threadPool);
      log.trace("borrow called on {0}",retval.getEndPointHandle().getUri());
      return retval;
   }
}
