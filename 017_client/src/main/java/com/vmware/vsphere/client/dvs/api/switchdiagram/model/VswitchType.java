/*
 * Switch kinds whose toString returns a lowercase code, vss or ovs, instead of the constant name.
 */
package com.vmware.vsphere.client.dvs.api.switchdiagram.model;

public enum VswitchType {
   VSS("vss"),
   OVS("ovs");

   private final String type;

   private VswitchType(String name) {
      this.type = name;
   }

   @Override
   public String toString() {
      return this.type;
   }
}
