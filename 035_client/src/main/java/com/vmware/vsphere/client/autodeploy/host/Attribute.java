/*
 * Lists the host attributes a rule can use, pairing each with a fixed lowercase key and an
 * AttributeType; getKey and getType return that pair unchanged.
 */
package com.vmware.vsphere.client.autodeploy.host;

/**
 * Enumeration of possible rules attributes.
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
   /**
    * GATEWAYv4 shares the IPv4 type with IPv4 itself, only IPv6 has the IPv6 type, and the
    * remaining nine attributes are plain strings.
    */
   GATEWAYv4("gatewayv4", AttributeType.IPv4),
   DOMAIN("domain", AttributeType.STRING),
   OEMSTRING("oemstring", AttributeType.STRING),
   ASSET("asset", AttributeType.STRING);

   private final String _key;
   private final AttributeType _type;

   private Attribute(String key, AttributeType type) {
      _key = key;
      _type = type;
   }

   /**
    * Get attribute key.
    *
    * @return Key.
    */
   public String getKey() {
      return _key;
   }

   /**
    * Get attribute type.
    *
    * @return Type.
    */
   public AttributeType getType() {
      return _type;
   }
}
