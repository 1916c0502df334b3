// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.techpreview.networking.firewall.addr;

import java.io.Serializable;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

/**
 * FirewallRulePolicy here has no Values enum or getEnumValue, which generated vAPI enumerations
 * have. FirewallAddressRule lacks their equals, hashCode and validate, so equal fields do not make
 * equal rules.
 */
public class InboundTypes {

   public static final class FirewallRulePolicy extends ApiEnumeration<FirewallRulePolicy> {
      private static final long serialVersionUID = 1L;

      public static final FirewallRulePolicy allow = new FirewallRulePolicy("allow");
      public static final FirewallRulePolicy deny = new FirewallRulePolicy("deny");

      private static final FirewallRulePolicy[] VALUES = { allow, deny };

      private FirewallRulePolicy(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static FirewallRulePolicy valueOf(String name) {
         for (FirewallRulePolicy v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new FirewallRulePolicy(name);
      }
   }

   public static class FirewallAddressRule implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String address;
      private long prefix;
      private FirewallRulePolicy policy;
      private String interfaceName;

      public String getAddress() {
         return address;
      }

      public void setAddress(String address) {
         this.address = address;
      }

      public long getPrefix() {
         return prefix;
      }

      public void setPrefix(long prefix) {
         this.prefix = prefix;
      }

      public FirewallRulePolicy getPolicy() {
         return policy;
      }

      public void setPolicy(FirewallRulePolicy policy) {
         this.policy = policy;
      }

      public String getInterfaceName() {
         return interfaceName;
      }

      public void setInterfaceName(String interfaceName) {
         this.interfaceName = interfaceName;
      }
   }
}
