/*
 * Immutable, serializable snapshot that copies a SoftwarePackage's name, version, vendor,
 * acceptance level, description and creation date once, at construction.
 */
package com.vmware.vsphere.client.h5.host.model;

import com.vmware.vim.binding.vim.host.SoftwarePackage;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Data object holding data about a given software package.
 */
public final class SoftwarePackageData implements Serializable {

   private static final long serialVersionUID = 1L;

   private final String _name;
   private final String _version;
   private final String _vendor;
   private final String _acceptanceLevel;
   private final String _description;
   private final Calendar _installDate;

   public SoftwarePackageData(final SoftwarePackage softwarePackage) {
      _name = softwarePackage.getName();
      _version = softwarePackage.getVersion();
      _acceptanceLevel = softwarePackage.getAcceptanceLevel();
      _description = softwarePackage.getDescription();
      _vendor = softwarePackage.getVendor();
      // The package creation date is what is exposed as the install date.
      _installDate = softwarePackage.getCreationDate();
   }

   public String getName() {
      return _name;
   }

   public String getVersion() {
      return _version;
   }

   public String getVendor() {
      return _vendor;
   }

   public String getAcceptanceLevel() {
      return _acceptanceLevel;
   }

   public String getDescription() {
      return _description;
   }

   /**
    * The return type is a boxed Long so that null can be returned when the package has no creation
    * date.
    */
   public Long getInstallDateInMillis() {
      return _installDate != null ? _installDate.getTimeInMillis() : null;
   }
}
