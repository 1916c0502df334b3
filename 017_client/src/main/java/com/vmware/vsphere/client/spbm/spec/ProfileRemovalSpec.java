package com.vmware.vsphere.client.spbm.spec;

public class ProfileRemovalSpec {
   // this API does not require any additional parameters at this point
}
