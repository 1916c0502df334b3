package com.vmware.vsphere.client.h5.autodeploy.host;

/**
 * Defines possible attribute types used by the rule engine to match a host with a deployment rule.
 */
public enum AttributeType {

   /**
    * getKey returns the lowercase key, for example IPv6 gives "ipv6".
    */
   IPv4("ipv4"),
   IPv6("ipv6"),
   STRING("string");

   private final String _key;

   AttributeType(String key) {
      _key = key;
   }

   public String getKey(){
      return _key;
   }
}
