package com.vmware.vsphere.client.spbm.spec;

public class VmProfileReapplySpec {
   // this wrapper class does not contain any parameters
}
