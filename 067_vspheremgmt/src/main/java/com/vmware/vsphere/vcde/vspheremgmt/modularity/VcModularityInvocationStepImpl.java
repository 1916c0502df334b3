package com.vmware.vsphere.vcde.vspheremgmt.modularity;

import com.vmware.vapi.security.PrincipalId;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.http.HttpProtocolBinding;
import com.vmware.vim.vmomi.server.Activation;
import com.vmware.vim.vmomi.server.impl.InvocationStep;
import com.vmware.vsphere.common.impl.PrincipalIdImpl;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.map.LRUMap;
import org.springframework.beans.factory.annotation.Autowired;

public class VcModularityInvocationStepImpl extends InvocationStep {
   private static final Logger logger = LoggerHelper.getLogger(VcModularityInvocationStepImpl.class);

   /**
    * Injected by Spring and used only on a cache miss.
    */
   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * Wrapped in a synchronized map in the constructor because tasks may be built concurrently;
    * beyond LRU_CACHE_SIZE entries the least recently used is evicted.
    */
   private final Map<String, PrincipalId> idCache; // session cookie -> principal ID

   private static final int LRU_CACHE_SIZE = 100;

   public VcModularityInvocationStepImpl() {
      super();
      idCache = Collections.synchronizedMap(new LRUMap(LRU_CACHE_SIZE));
   }

   /**
    * The executor is handed to the superclass after the cache is set up by this().
    */
   public VcModularityInvocationStepImpl(ExecutorService executor) {
      this();
      this.setExecutor(executor);
   }

   private PrincipalId getPrincipalId(Activation activation) {
      String sessionId = activation.getRequest().getSessionCookie();
      // A cache hit skips the vCenter call entirely.
      PrincipalId id = (PrincipalId) idCache.get(sessionId);

      if (id == null) {
         try {
            final VcVimHandle vcHandle = vcVimHandleFactory.borrow();

            final HttpProtocolBinding binding = (HttpProtocolBinding) vcHandle
                  .getSvc().getClient().getBinding();

            // Saved so the handle's binding can be put back after the lookup.
            final Session oldSession = binding.getSession();


            // The session is created from the caller's cookie so that getCurrentSession reports
            // the caller's session rather than the handle's own.
            final Session session = binding.createSession(sessionId);
            binding.setSession(session);
            final UserSession userSession;
            try {
               final SessionManager sessionManager = (SessionManager) vcHandle.getSvc()
                     .getClient()
                     .createStub(SessionManager.class,
                                 vcHandle.getSvc().getServiceInstanceContent()
                                       .getSessionManager());
               userSession = sessionManager.getCurrentSession();
            } finally {
               // Restored in finally so that a failed call does not leave the handle's binding on
               // the caller's session.
               binding.setSession(oldSession);
            }

            if (userSession != null && userSession.getUserName() != null) {
               // The user name format is: <domain>\<user-name>
               String principal = userSession.getUserName();
               int pos = principal.indexOf('\\');
               // Example: "CORP\alice" gives pos 4, domain "CORP" and name "alice". "\alice" (pos
               // 0), "CORP\" (pos at the end) or a name with no backslash yields no id, and
               // nothing is cached.
               if (pos != -1 && pos != 0 && pos != (principal.length() - 1)) {
                  String domain = principal.substring(0, pos);
                  String name = principal.substring(pos + 1);
                  id = new PrincipalIdImpl(name, domain);
                  idCache.put(sessionId, id);
               }
            }
         } catch (Exception e) {
            // Errors are logged with the invoked method and swallowed, so id stays null.
            Method method = activation.getMethod().getMethod();
            if (logger.isErrorEnabled()) {
               logger.error(e, "Failed to get principal ID for session {0} when invoking {1}.{2}",
                            sessionId, method.getDeclaringClass().getName(), method.getName());
            }
         }
      }
      return id;
   }

   /**
    * Builds a task that runs the activation with the caller's principal ID.
    */
   public Runnable buildTask(Activation activation) {
      // The principal is resolved on the building thread, before the task runs on the executor.
      VcModularityInvocationTask task = new VcModularityInvocationTask(activation, getPrincipalId(activation));
      return task;
   }
}
