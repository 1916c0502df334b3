package com.vmware.vise.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vise.util.session.SessionUtil;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class ExecutorUtilTest {

   @Test
   void tasksRunInTheSessionOfTheThreadThatHandsThemIn() throws Exception {
      HttpSession session = session();
      HttpServletRequest request = request(session);
      ExecutorService pool = Executors.newSingleThreadExecutor();
      try {
         SessionUtil.setHttpRequest(request);
         SessionUtil.initClientDataContainerAndAssociateSessionWithClientId(session,
               "executor-util-test-client");
         SessionUtil.setData("USER_NAME", "alice");

         Callable<Object> readUserName = () -> SessionUtil.getData("USER_NAME");
         List<ExecutorUtil.TaskResult<Object>> results =
               ExecutorUtil.executeTasks(List.of(readUserName), pool);

         assertNull(results.get(0).getException());
         assertEquals("alice", results.get(0).getResult());
         // the pool thread does not keep the session once the task is done
         assertNull(pool.submit(() -> SessionUtil.getHttpSession()).get());
      } finally {
         SessionUtil.setHttpRequest(null);
         pool.shutdownNow();
      }
   }

   private static HttpSession session() {
      Map<String, Object> attributes = new HashMap<>();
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

   private static HttpServletRequest request(HttpSession session) {
      return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class },
            (proxy, method, args) -> "getSession".equals(method.getName()) ? session : null);
   }
}
