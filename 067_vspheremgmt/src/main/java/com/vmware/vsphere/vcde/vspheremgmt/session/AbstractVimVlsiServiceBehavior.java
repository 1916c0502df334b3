package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vcloud.vlsi.core.AbstractVlsiServiceBehavior;
import com.vmware.vcloud.vlsi.core.FutureMap;
import com.vmware.vcloud.vlsi.core.SessionMapValue;
import com.vmware.vcloud.vlsi.core.VlsiServiceBehaviorContext;
import com.vmware.vcloud.vlsi.core.VlsiServiceContainer;
import com.vmware.vcloud.vlsi.vim.VimServiceInstanceContentAccessor;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

/**
 * Basic usage of Vim behavior. For VIM connection handling.<br>
 * Retries calls that fail with NotAuthenticated and detects NotAuthenticated
 * faults embedded in property collector results.
 *
 * @param <TKey>
 *           The key type used by the container to index the service behavior
 *           instances stored in the container.
 */
public abstract class AbstractVimVlsiServiceBehavior<TKey> extends AbstractVlsiServiceBehavior<TKey> {
   private static final Logger log = LoggerHelper.getLogger(AbstractVimVlsiServiceBehavior.class.getName());

   /**
    * These are looked up lazily by the getters below. Nothing synchronizes the lookup, so
    * concurrent first calls may each perform it.
    */
   private static ManagedMethod retrieveContentsMethod;
   private static ManagedMethod retrievePropertiesExMethod;

   public AbstractVimVlsiServiceBehavior(VlsiServiceBehaviorContext context, TKey key) {
      super(context, key);
   }

   public AbstractVimVlsiServiceBehavior(VlsiServiceBehaviorContext context, TKey key, FutureMap<TKey, SessionMapValue> sessionMap) {
      super(context, key, sessionMap);
   }

   /**
    * Creates a separate client used to validate a session.
    *
    * @return a new client; the caller shuts it down
    */
   public abstract Client createWorkerClient();

   /**
    * The decision depends only on the exception type. Neither count nor context is consulted, so
    * any cap on attempts has to come from the caller.
    */
   @Override
   public final boolean needRetry(Exception exception, InvocationContext context, int count) {
      // Currently we only consider NotAuthenticated, makes sense.
      if (exception instanceof NotAuthenticated) {
         return true;
      }
      return false;
   }

   /**
    * Throws the first NotAuthenticated found among the missing-property faults. Any other fault
    * stays in the result for the caller to see.
    */
   private void validateResult(PropertyCollector.ObjectContent[] objectContents) {
      // The retrieveContents() has a side effect that it NEVER throws NotAuthenticated.
      // Instead, NotAuthenticated is embedded in the return value. Therefore, we need
      // to manually throw NotAuthenticated exception here if it appears in the return value.
      for (PropertyCollector.ObjectContent objectContent : objectContents) {
         PropertyCollector.MissingProperty[] missingSet = objectContent.getMissingSet();
         // Objects whose properties were all retrieved carry a null missing set.
         if (missingSet == null) {
            continue;
         }
         for (PropertyCollector.MissingProperty missingProperty : missingSet) {
            Exception exception = missingProperty.getFault();
            if (exception instanceof NotAuthenticated) {
               throw (NotAuthenticated) exception;
            }
         }
      }
   }

   /**
    * Checks whether the given session is still authenticated.
    * @return false if the session is null or no longer authenticated
    */
   private boolean validateSession(Session session) {
      // Null session
      if (session == null) {
         return false;
      }

      // Probe the session with a cheap call on a separate client
      Client workerClient = this.createWorkerClient();
      // The worker client carries the session being checked, so currentTime() runs as that
      // session. Only NotAuthenticated marks the session invalid; any other failure propagates.
      VimServiceInstanceContentAccessor content = VlsiServiceContainer.getVimAccessor(workerClient);
      workerClient.getBinding().setSession(session);
      try {
         content.getServiceInstance().currentTime();
      } catch (NotAuthenticated e) {
         if (log.isTraceEnabled()) {
            log.trace(e, "Session not Authenticated.");
         }
         return false;
      } finally {
         // The worker client is shut down whether the probe succeeds, fails or throws.
         if (workerClient != null) {
            workerClient.shutdown();
         }
      }
      return true;
   }

   /**
    * Turns a lost session on RetrieveProperties or RetrievePropertiesEx into a thrown
    * NotAuthenticated, the same fault needRetry accepts. Results of all other methods pass through
    * untouched.
    */
   @Override
   public final Object sessionMapHandleReturnVal(Object returnVal,
         InvocationContext context) {
      // We only validate the session related APIs.
      if (context.getMethod() != getRetrieveContentsMethod() && context.getMethod() != getRetrievePropertiesExMethod()) {
         return returnVal;
      }


      // A null result costs an extra round trip: validateSession opens a worker client and calls
      // currentTime().
      if (returnVal == null) {
         // A null result carries no fault to inspect, so check the session directly.
         boolean isSessionValid = validateSession(context.getBinding().getSession());
         if (!isSessionValid) {
            throw new NotAuthenticated();
         }
         return returnVal;
      } else {
         PropertyCollector.ObjectContent[] objectContent;

         if (context.getMethod() == getRetrieveContentsMethod()) {
            assert returnVal instanceof PropertyCollector.ObjectContent[];
            objectContent = (PropertyCollector.ObjectContent[]) returnVal;
         } else {
            assert returnVal instanceof PropertyCollector.RetrieveResult;
            // RetrievePropertiesEx wraps its objects in a RetrieveResult, while RetrieveProperties
            // returns the array directly.
            objectContent = ((PropertyCollector.RetrieveResult) returnVal).getObjects();
         }
         validateResult(objectContent);

         return returnVal;
      }
   }

   /**
    * The method is resolved by its VMODL name, which is RetrieveProperties and not the Java-side
    * name retrieveContents.
    */
   private static final ManagedMethod getRetrieveContentsMethod() {
      if (retrieveContentsMethod == null) {
         retrieveContentsMethod = VmodlTypeMap.Factory.getTypeMap().getManagedMethod("RetrieveProperties");
      }
      return retrieveContentsMethod;
   }

   private static final ManagedMethod getRetrievePropertiesExMethod() {
      if (retrievePropertiesExMethod == null) {
         retrievePropertiesExMethod = VmodlTypeMap.Factory.getTypeMap().getManagedMethod("RetrievePropertiesEx");
      }
      return retrievePropertiesExMethod;
   }
}
