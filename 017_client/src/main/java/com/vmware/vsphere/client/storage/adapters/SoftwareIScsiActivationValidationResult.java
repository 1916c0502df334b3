/*
 * Lists three activation validation outcomes: VMKERNEL, COMMONCONSOLE and SUCCESS.
 */
package com.vmware.vsphere.client.storage.adapters;

public enum SoftwareIScsiActivationValidationResult {
   VMKERNEL, COMMONCONSOLE, SUCCESS
}
