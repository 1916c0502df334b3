package com.vmware.vise.plugin.session;

/**
 * The token a remote plug-in uses to call the client's API in a user's session
 * (header "vmware-api-session-id").
 */
public final class PluginSessionToken {
   private final String _value;

   private PluginSessionToken(String value) {
      _value = value;
   }

   /**
    * @return the token of the serialized form, null when the text is null or blank
    */
   public static PluginSessionToken fromString(String serialized) {
      if (serialized == null || serialized.trim().isEmpty()) {
         return null;
      }
      return new PluginSessionToken(serialized.trim());
   }

   /**
    * @return the serialized form, as the header carries it
    */
   public String serialize() {
      return _value;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof PluginSessionToken && _value.equals(((PluginSessionToken) obj)._value);
   }

   @Override
   public int hashCode() {
      return _value.hashCode();
   }

   @Override
   public String toString() {
      // the value is a credential: not for logs
      return "PluginSessionToken";
   }
}
