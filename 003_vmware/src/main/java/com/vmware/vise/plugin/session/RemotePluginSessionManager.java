package com.vmware.vise.plugin.session;

/**
 * Knows the active sessions of remote plug-ins.
 */
public interface RemotePluginSessionManager {

   /**
    * Opens a session of the plug-in instance inside the current user's session.
    *
    * @return the serialized token of the new session
    * @throws IllegalStateException when the current request has no user session
    */
   String openSession(String pluginInstanceId);

   /**
    * @return the active session of the token, null when there is none (also
    *       for a null token)
    */
   RemotePluginSession getSessionByToken(PluginSessionToken token);
}
