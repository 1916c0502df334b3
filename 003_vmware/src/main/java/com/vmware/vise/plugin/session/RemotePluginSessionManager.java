package com.vmware.vise.plugin.session;

/**
 * Knows the active sessions of remote plug-ins.
 */
public interface RemotePluginSessionManager {

   /**
    * @return the active session of the token, null when there is none (also
    *       for a null token)
    */
   RemotePluginSession getSessionByToken(PluginSessionToken token);
}
