package com.vmware.vise.vim.cloudvm;

/**
 * An IPv6 address of a network interface of the appliance.
 */
public class IPv6Address {
   /**
    * Where the address comes from.
    */
   public enum Ipv6Origin {
      DHCP, RANDOM, MANUAL, LINKLAYER, OTHER
   }

   /**
    * The state of the address.
    */
   public enum Ipv6Status {
      TENTATIVE, UNKNOWN, INACCESSIBLE, INVALID, DUPLICATE, PREFERRED, DEPRECATED, OPTIMISTIC
   }

   public String address;
   public int prefix;
   public Ipv6Origin origin;
   public Ipv6Status status;
}
