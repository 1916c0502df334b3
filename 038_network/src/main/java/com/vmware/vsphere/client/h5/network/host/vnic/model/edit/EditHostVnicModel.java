/*
 * Holds one page model per edit page: port properties, IPv4, IPv6 and physical-NIC binding.
 */
package com.vmware.vsphere.client.h5.network.host.vnic.model.edit;

public class EditHostVnicModel {

   public EditPortPropertiesPageModel editPortPropertiesPageModel;

   public EditIpv4PageModel editIpv4PageModel;

   public EditIpv6PageModel editIpv6PageModel;

   public EditBindToPnicPageModel editBindToPnicPageModel;
}
