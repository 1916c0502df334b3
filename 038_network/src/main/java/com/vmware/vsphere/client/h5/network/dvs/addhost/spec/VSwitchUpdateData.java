/*
 * Collects the pending physical NIC changes for one switch object, which is either a standard
 * vswitch or a host proxy switch. The changes are device names to remove, plus device-to-uplink
 * data to add or update. Callers create one instance per switch and fill it through removePnic,
 * addPnic and updatePnic.
 */
package com.vmware.vsphere.client.h5.network.dvs.addhost.spec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class VSwitchUpdateData {

   private Object _vSwitch;

   /**
    * Removals are a list, so a device removed twice appears twice; adds and updates are maps,
    * where a repeated device replaces its earlier entry.
    */
   private List<String> _pnicsToRemove;
   private Map<String, PnicUpdateData> _pnicsToAdd;
   private Map<String, PnicUpdateData> _pnicsToUpdate;

   public Object getVswitch() {
      return _vSwitch;
   }

   public VSwitchUpdateData(Object vswitch) {
      if (vswitch == null) {
         throw new IllegalArgumentException("vswitch cannot be null");
      }
      _pnicsToAdd = new HashMap<String, PnicUpdateData>();
      _pnicsToRemove = new ArrayList<String>();
      _pnicsToUpdate = new HashMap<String, PnicUpdateData>();

      this._vSwitch = vswitch;
   }

   public String[] getPnicsToRemove() {
      return _pnicsToRemove.toArray(new String[_pnicsToRemove.size()]);
   }

   public Map<String, PnicUpdateData> getPnicsToAdd() {
      return _pnicsToAdd;
   }

   public Map<String, PnicUpdateData> getPnicsToUpdate() {
      return _pnicsToUpdate;
   }

   public void removePnic(String pnicDevice) {
      _pnicsToRemove.add(pnicDevice);
   }

   public void addPnic(String pnicDevice, PnicUpdateData uplinkData) {
      _pnicsToAdd.put(pnicDevice, uplinkData);
   }

   public void updatePnic(String pnicDevice, PnicUpdateData uplinkData) {
      _pnicsToUpdate.put(pnicDevice, uplinkData);
   }

}
