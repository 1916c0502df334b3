/*
 * Three binding status levels; ordinal order runs RED, YELLOW, GREEN.
 */
package com.vmware.vsphere.client.provisioning.spec;

public enum VirtualServiceBindingStatus {
   RED,
   YELLOW,
   GREEN;
}
