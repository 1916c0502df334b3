package com.vmware.vsphere.client.h5.host.config.spec;

/**
 * Spec for refreshing DateTimeSystem(Time service)
 *
 */
public class RefreshDateTimeSystemSpec {

   /**
    * No members.
    * DateTime object is available as part of the
    * object that is provided to the apply method.
    */
}
