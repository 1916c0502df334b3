package com.vmware.vsphere.client.h5.network.dvs.portmirroring.model;

import com.vmware.vise.core.model.annotation.Dto;

/**
 * Plain data object of port mirroring capability flags; any flag not explicitly set stays false,
 * so that capability reads as unsupported.
 */
@Dto
public class DvsPortMirroringCapabilitiesData {

   // Indicates whether Mixed Destination Session is supported.
   public boolean mixedDestSupported;

   // Indicates whether ERSPAN Protocol is supported.
   public boolean erspanProtocolSupported;

   // Indicates whether DV Port is supported.
   public boolean dvPortSupported;

   // Indicates whether Remote Source Session is supported.
   public boolean remoteSourceSupported;

   // Indicates whether Encapsulated Remote Source Session is supported.
   public boolean encapRemoteSourceSupported;

   // Indicates whether Remote Destination Session is supported.
   public boolean remoteDestSupported;

}
