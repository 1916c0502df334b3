package com.vmware.vise.util.session;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class SessionUtilTest {

   @Test
   void aRequestThatNamesTheClientOfAnotherSessionGetsTheDataOfItsOwnSessionsClient() {
      HttpSession own = session();
      HttpSession other = session();
      String otherClientId = SessionUtil.generateAndSaveClientId(other);
      try {
         SessionUtil.setHttpRequest(request(other, null));
         SessionUtil.setData("USER_NAME", "bob");
         SessionUtil.setHttpRequest(request(own, null));
         SessionUtil.generateAndSaveClientId(own);
         SessionUtil.setData("USER_NAME", "alice");

         SessionUtil.setHttpRequest(request(own, otherClientId));
         assertEquals("alice", SessionUtil.getData("USER_NAME"));
      } finally {
         SessionUtil.setHttpRequest(null);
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
                  case "getCreationTime":
                     return 0L;
                  default:
                     return null;
               }
            });
   }

   /** A request of the session that names the client in its header, if one is given. */
   private static HttpServletRequest request(HttpSession session, String clientId) {
      return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
               switch (method.getName()) {
                  case "hashCode":
                     return System.identityHashCode(proxy);
                  case "equals":
                     return proxy == args[0];
                  case "getSession":
                     return session;
                  case "getHeader":
                     return "webClientSessionId".equals(args[0]) ? clientId : null;
                  default:
                     return null;
               }
            });
   }
}
