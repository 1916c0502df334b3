/*
 * Holds a host's compliance status, the time of the check and a raw status string, none of which
 * can change. RemediateExtendedDataModel fills both status fields from the same ComplianceResult
 * status when it derives complianceResult65.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import java.util.Calendar;

public class H5HostComplianceData {

   private final String _rawComplianceStatus;
   private final String _complianceStatus;
   private final Calendar _checkTime;

   public H5HostComplianceData(String complianceStatus, Calendar checkTime, String rawComplianceStatus) {
      this._complianceStatus = complianceStatus;
      this._checkTime = checkTime;
      this._rawComplianceStatus = rawComplianceStatus;
   }

   public Calendar getCheckTime() {
      return _checkTime;
   }

   public String getComplianceStatus() {
      return _complianceStatus;
   }

   public String getRawComplianceStatus() {
      return _rawComplianceStatus;
   }

}
