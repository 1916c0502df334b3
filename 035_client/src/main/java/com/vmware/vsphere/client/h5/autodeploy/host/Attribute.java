/*
 * Host attributes that a deployment rule can match on. Each pairs a lowercase key string with the
 * AttributeType of its value. Nine of the twelve are plain strings; IPv4 and GATEWAYv4 use the
 * IPv4 type and IPv6 uses the IPv6 type.
 */
package com.vmware.vsphere.client.h5.autodeploy.host;

/**
 * Defines possible attributes used by the rule engine to match a host with a deployment rule.
 */
public enum Attribute {

   IPv4("ipv4", AttributeType.IPv4),
   IPv6("ipv6", AttributeType.IPv6),
   HOSTNAME("hostname", AttributeType.STRING),
   MAC("mac", AttributeType.STRING),
   SERIAL("serial", AttributeType.STRING),
   MODEL("model", AttributeType.STRING),
   VENDOR("vendor", AttributeType.STRING),
   UUID("uuid", AttributeType.STRING),
   GATEWAYv4("gatewayv4", AttributeType.IPv4),
   DOMAIN("domain", AttributeType.STRING),
   OEMSTRING("oemstring", AttributeType.STRING),
   ASSET("asset", AttributeType.STRING);

   /**
    * Lowercase key name, e.g. GATEWAYv4 maps to "gatewayv4".
    */
   private final String _key;
   private final AttributeType _type;

   Attribute(String key, AttributeType type) {
      _key = key;
      _type = type;
   }

   public String getKey(){
      return _key;
   }

   public AttributeType getType(){
      return _type;
   }
}
