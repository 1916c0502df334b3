/*
 * Turns a query ResultItem for a distributed port into one of two UI models, a port browser row or
 * a port list row. Each parser first copies the item's property name and value pairs into a map,
 * so a later duplicate name overwrites an earlier one. It then walks the map's keys and fills the
 * model field that matches each key. Keys it does not know are ignored, and a null item or
 * property array yields an empty model.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring;

import com.vmware.vim.binding.vim.dvs.PortConnectee;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vsphere.client.dvs.api.spec.GenericVlanSpec;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.portbrowser.DvsSpanSessionPortBrowserPortData;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.portlist.DvsSpanSessionPortListItemData;
import com.vmware.vsphere.client.h5.network.util.NetworkUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DvsAddSpanSessionWizardPortParser {
   private static final String DVPORT_KEY = "key";
   private static final String DVPORT_NAME = "name";
   private static final String DVPORT_CONN_ENTITY = "connectedEntityName";
   private static final String DVPORT_CONNECTEE = "connectee";
   private static final String DVPORT_MAC = "macAddress";
   private static final String DVPORT_PGNAME = "portgroupName";
   private static final String DVPORT_PORTSTATE = "portState";
   private static final String DVPORT_VLAN = "vlanInfo";
   private static final String DVPORT_PROXYHOST = "proxyHostName";

   /**
    * Fills id, name, connected entity and its type, MAC, portgroup, state, VLAN and host, each
    * only when the matching property was returned.
    */
   public static DvsSpanSessionPortBrowserPortData parsePortBrowserPortData(ResultItem ri) {
      DvsSpanSessionPortBrowserPortData portData = new DvsSpanSessionPortBrowserPortData();
      Map<String, Object> portProperties = new HashMap();
      if (ri != null && ri.properties != null) {
         PropertyValue[] properties = ri.properties;
         int count = properties.length;

         for(int i = 0; i < count; ++i) {
            PropertyValue prop = properties[i];
            portProperties.put(prop.propertyName, prop.value);
         }
      }

      Iterator keyIterator = portProperties.keySet().iterator();

      while(keyIterator.hasNext()) {
         String key = (String)keyIterator.next();
         PortConnectee connectee;
         String connecteeName;
         GenericVlanSpec vlanSpec;
         switch(key) {
         case "key":
            portData.portId = (String)getPropertyValue(key, portProperties);
            break;
         case "name":
            portData.name = (String)getPropertyValue(key, portProperties);
            break;
         // Both connectee keys lead here and read both values from the map, so when both are
         // present this branch runs twice with the same result. The connectee object decides the
         // outcome: for a VM vNIC the connected entity name is shown, otherwise the connectee's
         // nicKey, and nothing is set when the connectee is absent.
         case "connectedEntityName":
         case "connectee":
            connectee = (PortConnectee)getPropertyValue("connectee", portProperties);
            connecteeName = (String)getPropertyValue("connectedEntityName", portProperties);
            if (connectee != null) {
               // valueOf throws when connectee.type is not a ConnecteeType constant.
               if (PortConnectee.ConnecteeType.vmVnic.equals(PortConnectee.ConnecteeType.valueOf(connectee.type))) {
                  portData.connectedEntity = connecteeName;
               } else {
                  portData.connectedEntity = connectee.nicKey;
               }

               portData.connectedEntityType = connectee.type;
            }
            break;
         case "macAddress":
            portData.mac = (String)getPropertyValue(key, portProperties);
            break;
         case "portgroupName":
            portData.portgroup = (String)getPropertyValue(key, portProperties);
            break;
         case "portState":
            portData.state = (String)getPropertyValue(key, portProperties);
            break;
         case "vlanInfo":
            vlanSpec = (GenericVlanSpec)getPropertyValue(key, portProperties);
            // The single matching PVLAN map entry is wrapped in a one-element array, which is the
            // form getVlanIdBySpec takes.
            portData.vlan = NetworkUtil.getVlanIdBySpec(vlanSpec.vlanSpec, new VmwareDistributedVirtualSwitch.PvlanMapEntry[]{vlanSpec.matchingPvlanMapEntry});
            break;
         case "proxyHostName":
            portData.host = (String)getPropertyValue(key, portProperties);
         }
      }

      return portData;
   }

   /**
    * Same two passes as the port browser parser, but only the port id, connectee and its type, and
    * host are filled.
    */
   public static DvsSpanSessionPortListItemData parsePortListPortData(ResultItem ri) {
      DvsSpanSessionPortListItemData portData = new DvsSpanSessionPortListItemData();
      Map<String, Object> portProperties = new HashMap();
      if (ri != null && ri.properties != null) {
         PropertyValue[] properties = ri.properties;
         int count = properties.length;

         for(int i = 0; i < count; ++i) {
            PropertyValue prop = properties[i];
            portProperties.put(prop.propertyName, prop.value);
         }
      }

      Iterator keyIterator = portProperties.keySet().iterator();

      while(keyIterator.hasNext()) {
         String key = (String)keyIterator.next();
         PortConnectee connectee;
         String connecteeName;
         switch(key) {
         case "key":
            portData.portId = (String)getPropertyValue(key, portProperties);
            break;
         case "connectedEntityName":
         case "connectee":
            connectee = (PortConnectee)getPropertyValue("connectee", portProperties);
            connecteeName = (String)getPropertyValue("connectedEntityName", portProperties);
            if (connectee != null) {
               if (PortConnectee.ConnecteeType.vmVnic.equals(PortConnectee.ConnecteeType.valueOf(connectee.type))) {
                  portData.connectee = connecteeName;
               } else {
                  portData.connectee = connectee.nicKey;
               }

               portData.connecteeType = connectee.type;
            }
            break;
         case "proxyHostName":
            portData.host = (String)getPropertyValue(key, portProperties);
         }
      }

      return portData;
   }

   /**
    * Unchecked cast to whatever the caller assigns to, so a value of the wrong type fails with a
    * ClassCastException at the caller's assignment. A key missing from the map yields null.
    */
   private static <T> T getPropertyValue(String key, Map<String, Object> properties) {
      Object value = properties.get(key);
      T castedValue = (T) value;
      return castedValue;
   }
}
