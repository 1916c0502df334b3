/*
 * Keeps sessions in a concurrent map keyed by a random UUID and tracks, in a second map, how many
 * sessions each normalized principal holds. createSession adds to both maps. invalidateSession and
 * the timeout sweep in invalidateSessions remove from the session map and decrement the matching
 * count. Count changes are serialized on writeLock, while session reads and keepAlive go straight
 * to the concurrent map.
 */
package com.vmware.vsphere.common.sessions.impl;

import com.vmware.vapi.security.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vsphere.common.impl.AuthUtility;
import com.vmware.vsphere.common.sessions.SessionStore;
import com.vmware.vsphere.vcde.logging.Logger;
import com.vmware.vsphere.vcde.logging.helper.LoggerHelper;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class InMemorySessionStoreImpl implements SessionStore {

	private final Logger logger = LoggerHelper
			.getLogger(InMemorySessionStoreImpl.class.getName());
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	/**
	 * Keys come from getNormalizedPrincipalId, so differing domain casing does not split one
	 * principal's count; an entry is dropped when its last session goes.
	 */
	private final ConcurrentHashMap<String, AtomicInteger> userSessionCountMap = new ConcurrentHashMap<String, AtomicInteger>();
	/**
	 * Guards the check-then-act steps in the increment and decrement helpers, which the concurrent
	 * map alone would not make atomic.
	 */
	private final Object writeLock = new Object();

	@Override
	public Session createSession(SamlToken samlToken) {

		Date now = new Date();

		Session session = new Session();
		session.setSessionId(UUID.randomUUID().toString());
		session.setPrincipalId(AuthUtility.getPrincipalId(samlToken));
		session.setGroups(AuthUtility.convert(samlToken.getGroupList()));
		session.setCreateTime(now.getTime());
		// The absolute expiry comes from the token and is checked later by invalidateSessions
		// alongside the idle timeout.
		session.setExpirationTime(samlToken.getExpirationTime().getTime());
		session.setLastAccessTime(now.getTime());
		session.setActAsToken(samlToken);

		String normalizedPrincipalId = getNormalizedPrincipalId(session
				.getPrincipalId());

		sessions.put(session.getSessionId(), session);

		logger.debug("Created a new session with id {0} for principal {1}.",
				session.getSessionId(), session.getPrincipalId());

		// Counted after the session is stored, so for a moment getSessionCount may already include
		// it while the per-user count does not.
		incrementUserSessionCount(normalizedPrincipalId);

		return session;
	}

	@Override
	public Session getSession(String sessionId) {
		return sessions.get(sessionId);
	}

	@Override
	public void invalidateSession(String sessionId) {
		// Remove the session from the map
		Session invalidatedSession = sessions.remove(sessionId);
		// Only an actual removal decrements, so invalidating an unknown or already removed id
		// leaves the counts unchanged.
		if (invalidatedSession != null) {
			logger.debug("Invalidated session with id {0}.", sessionId);
			decrementUserSessionCount(getNormalizedPrincipalId(invalidatedSession.getPrincipalId()));
		} else
			logger.trace(
					"SessionId {0} not found in store, no need to invalidate.",
					sessionId);
	}

	@Override
	public void keepAlive(String sessionId) {
		Date now = new Date();
		Session session = sessions.get(sessionId);
		if (session != null) {
			session.setLastAccessTime(now.getTime());
			logger.trace("Updated lastAccessTime for session with id {0}.",
					sessionId);
			return;
		}
		logger.trace("SessionId {0} not found in store, ignoring keepAlive.",
				sessionId);
	}

	@Override
	public int invalidateSessions(long sessionIdleTimeout) {
		int count = 0;
		// Iterates over a snapshot of the ids so sessions added or removed during the sweep do not
		// disturb the loop.
		Set<String> sessionIds = new HashSet<String>(sessions.keySet());

		Date now = new Date();
		for (String sessionId : sessionIds) {
			// Thread.interrupted also clears the interrupt flag; the sessions removed so far are
			// still reported in the returned count.
			if (Thread.interrupted()) {
				logger.warn("Thread was interrupted, returning...");
				return count;
			}
			Session session = sessions.get(sessionId);
			// A session goes when its token expiry has passed or it has been idle longer than the
			// timeout; for example last access at 1000 ms with a 500 ms timeout is stale at any
			// time after 1500 ms.
			if (session != null
					&& (session.getExpirationTime() < now.getTime() || (session
							.getLastAccessTime() + sessionIdleTimeout) < now
							.getTime())) {
				// A null result means another thread removed it first, so it is neither counted
				// here nor decremented twice.
				if (sessions.remove(sessionId) == null)
					continue;
				logger.debug(
						"Invalidated session with id {0} based on absolute and/or idle session timeouts.",
						sessionId);
				count++;

				decrementUserSessionCount(getNormalizedPrincipalId(session.getPrincipalId()));
			}

		}
		return count;
	}

	@Override
	public int getSessionCount() {
		return sessions.size();
	}

	@Override
	public int getUserSessionCount(PrincipalId principalId) {
		AtomicInteger count = userSessionCountMap
				.get(getNormalizedPrincipalId(principalId));
		// A principal with no entry has zero sessions.
		return count == null ? 0 : count.get();
	}

	private void incrementUserSessionCount(String principalId) {
		synchronized (writeLock) {
			AtomicInteger count = userSessionCountMap.get(principalId);

			// The first session for a key creates its counter at 1.
			if (count == null)
				userSessionCountMap
						.put(principalId, new AtomicInteger(1));
			else
				count.incrementAndGet();
		}

	}

	private void decrementUserSessionCount(String principalId) {
		synchronized (writeLock) {
			AtomicInteger count = userSessionCountMap.get(principalId);

			// At count 1 the entry is removed rather than decremented, so the map never keeps zero
			// counters; remove(key, value) only drops that same counter object.
			if (count == null)
				logger.warn(
						"No active sessions for principal {0}, ignoring session invalidation.",
						principalId);
			else if (count.get() == 1)
				userSessionCountMap.remove(principalId, count);
			else
				count.decrementAndGet();
		}
	}


	// Domain is upper-cased so that the same user maps to one key regardless of domain casing
	private static String getNormalizedPrincipalId(PrincipalId principalId) {

		// For example domain 'corp' and name 'bob' give 'CORP\bob', and a null domain gives
		// '\bob'. The name keeps its case, so names differing only in case stay separate keys.
		if (principalId.getDomain() != null)
			return new StringBuilder(
					principalId.getDomain().toUpperCase(Locale.ENGLISH))
					.append("\\").append(principalId.getName()).toString();
		else
			return new StringBuilder("\\").append(principalId.getName())
					.toString();
	}

}
