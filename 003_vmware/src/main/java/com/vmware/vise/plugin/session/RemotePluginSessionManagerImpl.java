/*
 * Keeps the sessions of remote plug-ins in one concurrent map from token to session, and all three
 * methods share it. openSession adds an entry under a random token for the current user's client
 * id. getSessionByToken reads the entry and drops it when that client id is no longer valid.
 * sessionEnded drops every entry of a client whose session has ended.
 */
package com.vmware.vise.plugin.session;

import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.util.session.SessionUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The sessions of remote plug-ins: one is opened for a plug-in instance inside a signed-in user's
 * session, and its token lets the plug-in call the client's API in that session. It ends with the
 * user's session.
 */
public class RemotePluginSessionManagerImpl
      implements RemotePluginSessionManager, ClientSessionEndListener {
   private static final Log _logger = LogFactory.getLog(RemotePluginSessionManagerImpl.class);

   private final Map<PluginSessionToken, RemotePluginSession> _sessions =
         new ConcurrentHashMap<PluginSessionToken, RemotePluginSession>();

   @Override
   public String openSession(String pluginInstanceId) {
      if (StringUtils.isBlank(pluginInstanceId)) {
         throw new IllegalArgumentException("No plug-in instance given");
      }
      String clientId = SessionUtil.getClientId(SessionUtil.getHttpSession());
      if (!SessionUtil.isValidClientId(clientId)) {
         throw new IllegalStateException("No user session to open a plug-in session in");
      }
      // A random UUID is never blank, so fromString gives a token here and the map never gets a
      // null key.
      PluginSessionToken token = PluginSessionToken.fromString(UUID.randomUUID().toString());
      _sessions.put(token, new RemotePluginSession(pluginInstanceId, clientId));
      _logger.info("Plug-in session of " + pluginInstanceId + " opened for client "
            + SessionUtil.getHashedClientId(clientId));
      return token.serialize();
   }

   @Override
   public RemotePluginSession getSessionByToken(PluginSessionToken token) {
      // A session whose user session has ended is removed when it is read, so an entry that
      // sessionEnded missed still stops working.
      RemotePluginSession session = token == null ? null : _sessions.get(token);
      if (session != null && !SessionUtil.isValidClientId(session.getParentId())) {
         // the user's session has ended
         _sessions.remove(token);
         return null;
      }
      return session;
   }

   @Override
   public void sessionEnded(String clientId) {
      // Removing through the values view removes whole entries from the map, and one client may
      // have several plug-in sessions.
      _sessions.values().removeIf(session -> session.getParentId().equals(clientId));
   }
}
