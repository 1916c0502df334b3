package com.vmware.vsphere.client.spbm.spec;

public class ResetVsanDefaultProfileSpec {
   //This wrapper spec does not have additional parameters for now.
}
