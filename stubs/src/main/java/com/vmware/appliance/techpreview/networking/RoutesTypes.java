// Stands in for the maker's library: only what this project calls.
package com.vmware.appliance.techpreview.networking;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

/**
 * Route and RouteReadOnly are plain beans here, without the equals, hashCode and validate of the
 * generated vAPI structures. Equal fields do not make equal routes, and no required field is
 * checked.
 */
public class RoutesTypes {

   public static class RouteReadOnly implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String destination;
      private long prefix;
      private String gateway;
      private String interfaceName;

      public String getDestination() {
         return destination;
      }

      public void setDestination(String destination) {
         this.destination = destination;
      }

      public long getPrefix() {
         return prefix;
      }

      public void setPrefix(long prefix) {
         this.prefix = prefix;
      }

      public String getGateway() {
         return gateway;
      }

      public void setGateway(String gateway) {
         this.gateway = gateway;
      }

      public String getInterfaceName() {
         return interfaceName;
      }

      public void setInterfaceName(String interfaceName) {
         this.interfaceName = interfaceName;
      }
   }

   /** A route to set. */
   public static class Route implements Structure, Serializable {
      private static final long serialVersionUID = 1L;

      private String destination;
      private long prefix;
      private String gateway;
      private String interfaceName;

      public String getDestination() {
         return destination;
      }

      public void setDestination(String destination) {
         this.destination = destination;
      }

      public long getPrefix() {
         return prefix;
      }

      public void setPrefix(long prefix) {
         this.prefix = prefix;
      }

      public String getGateway() {
         return gateway;
      }

      public void setGateway(String gateway) {
         this.gateway = gateway;
      }

      public String getInterfaceName() {
         return interfaceName;
      }

      public void setInterfaceName(String interfaceName) {
         this.interfaceName = interfaceName;
      }
   }
}
