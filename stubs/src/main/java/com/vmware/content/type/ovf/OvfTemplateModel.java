// Stands in for the maker's library: only what this project calls.
package com.vmware.content.type.ovf;

import java.io.Serializable;

import com.vmware.vapi.bindings.Structure;

/** The OVF template of a library item: the virtual machine it describes, or whether it is a vApp's. */
public class OvfTemplateModel implements Structure, Serializable {
   private static final long serialVersionUID = 1L;

   private Boolean isVappTemplate;
   private VmTemplate vmTemplate;

   public Boolean getIsVappTemplate() {
      return isVappTemplate;
   }

   public VmTemplate getVmTemplate() {
      return vmTemplate;
   }

   /** The virtual machine of a template: its guest system. */
   public static class VmTemplate implements Serializable {
      private static final long serialVersionUID = 1L;

      private String osDescription;
      private String osType;

      public String getOsDescription() {
         return osDescription;
      }

      public String getOsType() {
         return osType;
      }
   }
}
