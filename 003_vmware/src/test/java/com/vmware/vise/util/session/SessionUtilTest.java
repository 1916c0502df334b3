/*
 * Checks that a request whose webClientSessionId header names another session's client still reads
 * the data of its own session's client.
 */
package com.vmware.vise.util.session;

import static com.vmware.vise.util.concurrent.ExecutorUtilTest.session;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.vise.util.concurrent.ExecutorUtilTest;

import java.util.concurrent.atomic.AtomicBoolean;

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
         // The other session's client gets "bob" first, so a wrong lookup by header would return
         // it.
         SessionUtil.setHttpRequest(request(other, null));
         SessionUtil.setData("USER_NAME", "bob");
         SessionUtil.setHttpRequest(request(own, null));
         SessionUtil.generateAndSaveClientId(own);
         SessionUtil.setData("USER_NAME", "alice");

         // The header names the other client while getSession returns the own session; "alice"
         // shows the session wins.
         SessionUtil.setHttpRequest(request(own, otherClientId));
         assertEquals("alice", SessionUtil.getData("USER_NAME"));
      } finally {
         SessionUtil.setHttpRequest(null);
      }
   }

   private static HttpServletRequest request(HttpSession session, String clientId) {
      return ExecutorUtilTest.request(session, new AtomicBoolean(), clientId);
   }
}
