package com.vmware.vsphere.client.autodeploy.host;

/**
 * Enumeration of possible attribute types.
 */
public enum AttributeType {
   IPv4("ipv4"),
   IPv6("ipv6"),
   STRING("string");

   /**
    * Lowercase key matching the constant name, e.g. STRING has key "string".
    */
   private final String _key;

   private AttributeType(String key) {
      _key = key;
   }

   /**
    * Get attribute type key.
    *
    * @return Key.
    */
   public String getKey() {
      return _key;
   }
}
