/*
 * Reuses every create field unchanged and adds no fields of its own.
 */
package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

public class EditImageProfileSpec extends CreateImageProfileSpec {

   /*
    Same as CreateImageProfileSpec
    */
}
