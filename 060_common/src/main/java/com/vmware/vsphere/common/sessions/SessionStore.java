/*
 * Contract for a store of sessions created from SAML tokens, covering lookup by id, explicit and
 * timeout-based invalidation, keep-alive, and total and per-principal session counts.
 */
package com.vmware.vsphere.common.sessions;

import com.vmware.vapi.security.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.common.sessions.impl.Session;

public interface SessionStore {

	public Session createSession(SamlToken samlToken);

	public Session getSession(String sessionId);

	public void invalidateSession(String sessionId);

	public void keepAlive(String sessionId);

	public int invalidateSessions(long sessionIdleTimeout);

	public int getSessionCount();

    public int getUserSessionCount(PrincipalId principalId);

}
