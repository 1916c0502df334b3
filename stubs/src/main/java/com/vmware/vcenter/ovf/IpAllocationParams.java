// Stands in for the maker's library: only what this project calls.
package com.vmware.vcenter.ovf;

import java.io.Serializable;

import com.vmware.vapi.bindings.ApiEnumeration;
import com.vmware.vapi.bindings.Structure;

public class IpAllocationParams implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private IpAllocationPolicy ipAllocationPolicy;
   private IpProtocol ipProtocol;

   public IpAllocationPolicy getIpAllocationPolicy() {
      return ipAllocationPolicy;
   }

   public void setIpAllocationPolicy(IpAllocationPolicy ipAllocationPolicy) {
      this.ipAllocationPolicy = ipAllocationPolicy;
   }

   public IpProtocol getIpProtocol() {
      return ipProtocol;
   }

   public void setIpProtocol(IpProtocol ipProtocol) {
      this.ipProtocol = ipProtocol;
   }

   public static final class IpAllocationPolicy extends ApiEnumeration<IpAllocationPolicy> {
      private static final long serialVersionUID = 1L;

      public static final IpAllocationPolicy STATIC_IPPOOL = new IpAllocationPolicy("STATIC_IPPOOL");
      public static final IpAllocationPolicy TRANSIENT_IPPOOL = new IpAllocationPolicy("TRANSIENT_IPPOOL");

      private static final IpAllocationPolicy[] VALUES = { STATIC_IPPOOL, TRANSIENT_IPPOOL };

      private IpAllocationPolicy(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static IpAllocationPolicy valueOf(String name) {
         for (IpAllocationPolicy v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new IpAllocationPolicy(name);
      }
   }

   public static final class IpProtocol extends ApiEnumeration<IpProtocol> {
      private static final long serialVersionUID = 1L;

      public static final IpProtocol IPV4 = new IpProtocol("IPV4");
      public static final IpProtocol IPV6 = new IpProtocol("IPV6");

      private static final IpProtocol[] VALUES = { IPV4, IPV6 };

      private IpProtocol(String name) {
         super(name);
      }

      /** The constant of that name, or a value of that name that this binding does not know. */
      public static IpProtocol valueOf(String name) {
         for (IpProtocol v : VALUES) {
            if (v.name().equals(name)) {
               return v;
            }
         }
         return new IpProtocol(name);
      }
   }
}
