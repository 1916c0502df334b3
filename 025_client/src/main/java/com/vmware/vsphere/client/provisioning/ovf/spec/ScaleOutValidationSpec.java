/*
 * Holds a common context list together with the scale-out parameters as one validation input.
 */
package com.vmware.vsphere.client.provisioning.ovf.spec;

import com.vmware.vcenter.ovf.ScaleOutParams;

import java.util.List;

public class ScaleOutValidationSpec {
   
   public List<Object> commonContext;

   public ScaleOutParams params;
}
