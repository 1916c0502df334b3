// Stands in for the maker's library: only what this project calls.
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vmodl.DataObject;

public class NumericSensorInfo extends DataObject {
   private static final long serialVersionUID = 1L;

   public String name;
   public String id;
   public String sensorType;
   public ElementDescription healthState;
   public long currentReading;
   public int unitModifier;
   public String baseUnits;
   public String rateUnits;
   public String timeStamp;
   public Long sensorNumber;
   public Fru fru;

   public String getName() {
      return name;
   }

   public String getId() {
      return id;
   }

   public String getSensorType() {
      return sensorType;
   }

   public ElementDescription getHealthState() {
      return healthState;
   }

   public long getCurrentReading() {
      return currentReading;
   }

   public int getUnitModifier() {
      return unitModifier;
   }

   public String getBaseUnits() {
      return baseUnits;
   }

   public String getRateUnits() {
      return rateUnits;
   }

   public String getTimeStamp() {
      return timeStamp;
   }

   public Long getSensorNumber() {
      return sensorNumber;
   }

   public Fru getFru() {
      return fru;
   }

   /**
    * Holds no unknown constant here, while the vSphere API defines unknown as a fourth sensor
    * health state.
    */
   public enum HealthState {
      green, red, yellow;
   }
}
