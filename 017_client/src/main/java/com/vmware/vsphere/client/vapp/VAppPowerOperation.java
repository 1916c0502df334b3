package com.vmware.vsphere.client.vapp;

/**
 * The power operations of a vApp, as the manager server offers them.
 */
public enum VAppPowerOperation {
   powerOn,
   powerOff,
   suspend
}
