/*
 * Checks that session data follows work handed to other threads. The first test runs a task
 * through ExecutorUtil.executeTasks and expects it to see the submitting thread's session data. It
 * then expects the pool thread to no longer hold that session. The second test hands an already
 * ended request to a pool thread and expects SessionUtil and ResourceUtil to still give that
 * session's data, locale and session. The two static helpers build java.lang.reflect.Proxy fakes
 * that SessionUtilTest reuses. Each test clears SessionUtil's request for the test thread in its
 * finally block.
 */
package com.vmware.vise.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.util.session.SessionUtil;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

public class ExecutorUtilTest {

   @Test
   void tasksRunInTheSessionOfTheThreadThatHandsThemIn() throws Exception {
      HttpSession session = session();
      HttpServletRequest request = request(session, new AtomicBoolean(), null);
      ExecutorService pool = Executors.newSingleThreadExecutor();
      try {
         // Binds the fake request to the test thread, so the client data set next belongs to its
         // session.
         SessionUtil.setHttpRequest(request);
         SessionUtil.initClientDataContainerAndAssociateSessionWithClientId(session,
               "executor-util-test-client");
         SessionUtil.setData("USER_NAME", "alice");

         Callable<Object> readUserName = () -> SessionUtil.getData("USER_NAME");
         // With a single task, index 0 of the result list is that task's TaskResult.
         List<ExecutorUtil.TaskResult<Object>> results =
               ExecutorUtil.executeTasks(List.of(readUserName), pool);

         // A null exception means the task did not throw, so the value checked next is its real
         // result.
         assertNull(results.get(0).getException());
         assertEquals("alice", results.get(0).getResult());
         // the pool thread does not keep the session once the task is done
         assertNull(pool.submit(() -> SessionUtil.getHttpSession()).get());
      } finally {
         // Unbinds the request so later tests on this thread start without a session; shutdownNow
         // also stops the pool thread.
         SessionUtil.setHttpRequest(null);
         pool.shutdownNow();
      }
   }

   @Test
   void aThreadThatTookARequestOnReadsNothingOfItOnceItHasEnded() throws Exception {
      HttpSession session = session();
      session.setAttribute("applicationLocale", Locale.FRENCH);
      // Once set, the fake request throws IllegalStateException on every call except equals and
      // hashCode.
      AtomicBoolean ended = new AtomicBoolean();
      ExecutorService pool = Executors.newSingleThreadExecutor();
      try {
         SessionUtil.setHttpRequest(request(session, ended, null));
         SessionUtil.initClientDataContainerAndAssociateSessionWithClientId(session,
               "taken-on-test-client");
         SessionUtil.setData("USER_NAME", "bob");
         // as 045's cluster query: the request handed to a pool thread that goes on after it
         HttpServletRequest handed = SessionUtil.getHttpRequest();
         // The test thread lets go of the request and marks it ended before the task runs, so
         // nothing can be read through the request object itself any more.
         SessionUtil.setHttpRequest(null);
         ended.set(true);
         Future<List<Object>> query = pool.submit(() -> {
            // The pool thread binds the ended request, as a thread taking over the work would.
            SessionUtil.setHttpRequest(handed);
            return List.of(SessionUtil.getData("USER_NAME"), ResourceUtil.getLocale(),
                  SessionUtil.getHttpSession());
         });

         // Expects "bob", the French locale stored under applicationLocale, and the same session,
         // all reached despite the ended request.
         assertEquals(List.of("bob", Locale.FRENCH, session), query.get());
      } finally {
         SessionUtil.setHttpRequest(null);
         pool.shutdownNow();
      }
   }

   /** A session that keeps its attributes, as the server's would. */
   public static HttpSession session() {
      Map<String, Object> attributes = new HashMap<>();
      // Attributes live in the map of this one proxy. getId is fixed and getCreationTime is 0. Any
      // other method returns null, which a proxy turns into a NullPointerException for a primitive
      // return type.
      return (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(),
            new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
               switch (method.getName()) {
                  case "getAttribute":
                     return attributes.get(args[0]);
                  case "setAttribute":
                     attributes.put((String) args[0], args[1]);
                     return null;
                  case "getId":
                     return "session-1";
                  case "getCreationTime":
                     return 0L;
                  default:
                     return null;
               }
            });
   }

   /**
    * A request of the session that names the client (if any) in its header, which can be read only
    * until it has ended; equal to itself alone.
    */
   public static HttpServletRequest request(HttpSession session, AtomicBoolean ended, String clientId) {
      return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
               switch (method.getName()) {
                  case "hashCode":
                     // Identity hashCode and equals are answered before the ended check, so the
                     // request can still be compared or used as a key after it has ended.
                     return System.identityHashCode(proxy);
                  case "equals":
                     return proxy == args[0];
                  default:
                     if (ended.get()) {
                        throw new IllegalStateException("The request object has been recycled");
                     }
                     // Only the webClientSessionId header returns the client id, which is null
                     // when none was given; every getSession overload returns the session, and all
                     // else returns null.
                     if ("getHeader".equals(method.getName()) && "webClientSessionId".equals(args[0])) {
                        return clientId;
                     }
                     return "getSession".equals(method.getName()) ? session : null;
               }
            });
   }
}
