/*
 * Read-only transfer object for one host compliance check. It holds a compliance status string, a
 * raw status string kept alongside it, and the time of the check.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.model;

import com.vmware.vise.core.model.annotation.Dto;

import java.util.Calendar;

@Dto
public class H5HostComplianceData {
   private final String _rawComplianceStatus;
   private final String _complianceStatus;
   private final Calendar _checkTime;

   /**
    * The arguments run status, time, raw status, which differs from the field order, so raw and
    * shown status are easy to swap.
    */
   public H5HostComplianceData(final String complianceStatus,
         final Calendar checkTime, final String rawComplianceStatus) {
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

   public String getRawComplianceStatus(){
      return _rawComplianceStatus;
   }
}
