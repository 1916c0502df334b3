/*
 * Enumerates six test kinds as constants, from sourceTests through storagePodTests.
 */
package com.vmware.vsphere.client.vm.check;

public enum CheckType {
   sourceTests,
   hostTests,
   networkTests,
   resourcePoolTests,
   datastoreTests,
   storagePodTests
}
