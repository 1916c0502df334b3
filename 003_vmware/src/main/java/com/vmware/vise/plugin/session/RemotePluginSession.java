package com.vmware.vise.plugin.session;

/**
 * The session of a remote plug-in inside a user's session.
 */
public class RemotePluginSession {
   private final String _pluginInstanceId;
   private final String _parentId;

   public RemotePluginSession(String pluginInstanceId, String parentId) {
      _pluginInstanceId = pluginInstanceId;
      _parentId = parentId;
   }

   /**
    * @return the id of the plug-in instance
    */
   public String getPluginInstanceId() {
      return _pluginInstanceId;
   }

   /**
    * @return the client id of the user's session the plug-in session belongs to
    */
   public String getParentId() {
      return _parentId;
   }
}
