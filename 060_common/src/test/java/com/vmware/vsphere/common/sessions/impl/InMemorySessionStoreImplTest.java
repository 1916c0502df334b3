/*
 * Checks that a session created from a token ends once that token has expired. The store first
 * counts it for its principal; after the wait, invalidateSessions reports one session removed,
 * lookup by id returns null and the principal's count drops to zero.
 */
package com.vmware.vsphere.common.sessions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.StandInSts;

import org.junit.jupiter.api.Test;

class InMemorySessionStoreImplTest {

   @Test
   void aSessionEndsWhenItsTokenExpires() throws Exception {
      InMemorySessionStoreImpl store = new InMemorySessionStoreImpl();
      SamlToken token = StandInSts.serviceToken("administrator", 1);
      Session session = store.createSession(token);
      assertEquals(1, store.getUserSessionCount(session.getPrincipalId()));

      // Waits so the token has expired before sessions are invalidated.
      Thread.sleep(1200);

      assertEquals(1, store.invalidateSessions(60000));
      assertNull(store.getSession(session.getSessionId()));
      assertEquals(0, store.getUserSessionCount(session.getPrincipalId()));
   }
}
