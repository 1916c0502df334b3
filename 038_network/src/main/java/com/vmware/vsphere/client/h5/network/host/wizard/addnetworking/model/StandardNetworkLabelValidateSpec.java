/*
 * Carries one network label string to be checked.
 */
package com.vmware.vsphere.client.h5.network.host.wizard.addnetworking.model;

public class StandardNetworkLabelValidateSpec {
   public String label;
}
