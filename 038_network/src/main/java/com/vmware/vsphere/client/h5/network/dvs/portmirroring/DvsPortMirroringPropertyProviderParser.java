package com.vmware.vsphere.client.h5.network.dvs.portmirroring;

import com.vmware.vim.binding.vim.dvs.PortConnectee;
import com.vmware.vim.binding.vim.dvs.PortCriteria;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VspanPorts;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VspanSession;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VspanSessionEncapType;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch.VspanSessionType;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.ParameterSpec;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.ResourceSpec;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.dvs.api.spec.DistributedVirtualPortFilterSpec;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringDestinationPorts;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringPortData;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringSessionData;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringSourcePorts;
import com.vmware.vsphere.client.h5.network.util.DvsPortMirrorUtil;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns a VspanSession into display strings and port rows for the port mirroring views.
 * Out-of-range numeric values throw IllegalArgumentException instead of being shown.
 */
public class DvsPortMirroringPropertyProviderParser {
   
   private static final String DVPORT_KEY_PROPERTY_NAME = "key";
   private static final String DVPORT_CONNECTED_ENTITY_PROPERTY_NAME = "connectedEntityName";
   private static final String DVPORT_CONNECTEE_PROPERTY_NAME = "connectee";
   private static final String DVPORT_PROXY_HOST_PROPERTY_NAME = "proxyHostName";
   private static final String HOST_VMK_VNIC_CONNECTEE_TYPE = "hostVmkVnic";
   private static final String HOST_PNIC_CONNECTEE_TYPE = "pnic";
   private static final String VM_VNIC_CONNECTEE_TYPE = "vmVnic";
   private static final Log _logger = LogFactory.getLog(DvsPortMirroringPropertyProvider.class);
   private QueryExecutor _queryExecutor;
   
   public  DvsPortMirroringPropertyProviderParser(QueryExecutor queryExecutor) {
      this._queryExecutor = queryExecutor;
   }
   
   /**
    * Fills the MirroredPacketLength property.
    * @param session The session data.
    * @param sessionData Dvs port mirroring session data.
    */
   public void parseMirroredPacketLength(VspanSession session, DvsPortMirroringSessionData sessionData) {
       
      // -1 means unset and is shown as "na". Any other value must be within 60..9000, so 59 throws
      // while 60 and 9000 pass.
      if ((session.mirroredPacketLength > 9000) ||
          ((session.mirroredPacketLength != -1) && (session.mirroredPacketLength < 60))) {
         throw new IllegalArgumentException("Mirrored packet length should be between 60 and 9000");
      }
      sessionData.mirroredPacketLength = (session.mirroredPacketLength != -1) ? 
            NetworkStringUtil.getString("dvPortMirror.packet.length", String.valueOf(session.mirroredPacketLength)) :
            NetworkStringUtil.getString("na");
    
   }
   
   /**
    * Get properties related to session type.
    * @param session The vspan session.
    * @param sessionData The data of the session.
    */
   public void parseSessionPropertiesBasedOnSessionType(VspanSession session, DvsPortMirroringSessionData sessionData) {
       
      // If it is Tunneled session type set the encapsulation type property.
      if(VspanSessionType.encapsulatedRemoteMirrorSource.name().equals(session.sessionType)) {
    
         this.fillEncapsulationTypeAndSessionId(session, sessionData);
  
      }
      // If not tunneled session type set the normal traffic property.
      else {
       
         // Only non-encapsulated session types report normal traffic on destination ports.
         sessionData.normalTrafficOnDestPorts = session.normalTrafficAllowed ?
                  NetworkStringUtil.getString("dvPortMirror.normalTraffix.allowed") :
                  NetworkStringUtil.getString("dvPortMirror.normalTraffix.disallowed");
      }
      // Set VLAN information.
      if(VspanSessionType.mixedDestMirror.name().equals(session.sessionType) ||
         VspanSessionType.remoteMirrorSource.name().equals(session.sessionType)) {
         // The shown value is the inverse of stripOriginalVlan.
         sessionData.preserveOriginalVlan = !session.stripOriginalVlan ? NetworkStringUtil.getString("yes") : NetworkStringUtil.getString("no");
         // EncapsulationVlanId may be unset, so null check here.
         if(session.encapsulationVlanId != null) {
            sessionData.encapsulationVlanId = session.encapsulationVlanId != 0 ? String.valueOf(session.encapsulationVlanId) :
                                                                  NetworkStringUtil.getString("na");
            // A VLAN id of 0 shows "na" and clears preserveOriginalVlan to null. A null id keeps
            // the value set above.
            sessionData.preserveOriginalVlan = session.encapsulationVlanId != 0 ? sessionData.preserveOriginalVlan : null;
         }
      }
      
      
      // mixedDestMirror sessions never get a sampling rate.
      if(!(VspanSessionType.mixedDestMirror.name().equals(session.sessionType)))
      {
    	  this.fillSamplingRate(session, sessionData);
      }
   }
   
   /**
    * Fills the Encapsulation Type and Session Id properties.
    * @param session The session data.
    * @param sessionData Dvs port mirroring session data.
    */
   private void fillEncapsulationTypeAndSessionId(VspanSession session, DvsPortMirroringSessionData sessionData) {
      
      // A null encapType leaves both type and session id unset, but tcpIpStack is still filled
      // below.
      if(session.encapType != null) {
          
         sessionData.encapsulationType = DvsPortMirrorUtil.formatDvsPortMirrorEncapsulationType(session.encapType);
            
            // Every encapsulation type other than gre requires erspanId in 0..1023, and null
            // throws. For gre, sessionId is left untouched.
            if(!(VspanSessionEncapType.gre.name().equals(session.encapType))) {
             
               if((session.erspanId == null) || (session.erspanId > 1023) || (session.erspanId < 0)) {
                  throw new IllegalArgumentException("ERSPAN ID should be between 0 and 1023");
               }
               
               sessionData.sessionId = session.erspanId;
            }
      }
      
      if (session.netstack != null) {
         sessionData.tcpIpStack = DvsPortMirrorUtil.formatDvsPortMirrorNetStack(session.netstack);
      }
   }
   
   /**
    * Fills the LocalMirrorSamplingRate property.
    * @param session The session data.
    * @param sessionData Dvs port mirroring session data.
    */
   private void fillSamplingRate(VspanSession session, DvsPortMirroringSessionData sessionData) {
       
      // A null rate leaves the property unset. A non-null rate must be within 1..65535.
      if(session.samplingRate == null) {
      	  
      	   return;
         }
         
      if ((session.samplingRate > 65535) || (session.samplingRate < 1)) {
         throw new IllegalArgumentException("Sampling rate for the vspan session must be set and between 1 and 65535");
      }
      
      sessionData.samplingRate = NetworkStringUtil.getString("dvPortMirror.sampling.rate", String.valueOf(session.samplingRate));
   }
   /**
    * Fills source port data.
    * @param dvsMor Indicates input DVS mor.
    * @param session The vspan session.
    * @param sourcePortsSessionData The source ports data of the session.
    */
   public void parseSourcePortData(ManagedObjectReference dvsMor, VspanSession session, DvsPortMirroringSourcePorts sourcePortsSessionData) {
      // remoteMirrorDest sessions list the VLANs of the received side instead of port keys. Other
      // types need at least one source side, or nothing is filled.
      if(!VspanSessionType.remoteMirrorDest.name().equals(session.sessionType)
            && (session.sourcePortReceived != null || session.sourcePortTransmitted != null)) {  
         this.fillNonRemoteDestinationPortsData(dvsMor, session, sourcePortsSessionData);         
      }
      else if(VspanSessionType.remoteMirrorDest.name().equals(session.sessionType)
            && session.sourcePortReceived != null) {
         this.fillRemoteDestinationPortData(session, sourcePortsSessionData);         
      }
   }
   
   /**
    * Fills destination port data.
    * @param dvsMor Indicates input DVS mor.
    * @param session The vspan session.
    * @param destinationPortsSessionData The destination ports data of the session.
    */
   public void parseDestinationPortData(ManagedObjectReference dvsMor, VspanSession session, DvsPortMirroringDestinationPorts destinationPortsSessionData) {
      
      VspanPorts destinationPort = session.destinationPort;
      if(destinationPort == null) {
         return;
      }
      
      // Rows are added as dv ports, then uplinks, then IP addresses.
      List<DvsPortMirroringPortData> portsData = new ArrayList<DvsPortMirroringPortData>();
      //Fills the dv ports data.
      if(!ArrayUtils.isEmpty(destinationPort.portKey)) {
        
         ResultSet resultSet = this.getDvPortComputedProperties(dvsMor, destinationPort.portKey);
         // The null direction lists mean destination dv ports get no traffic direction.
         portsData.addAll(this.formatDvPortDataFromResultSet(resultSet, null, null, null));
      }
      
      //Fills the uplink names data.
      if(!ArrayUtils.isEmpty(destinationPort.uplinkPortName)) {
         
         for(String uplinkName : destinationPort.uplinkPortName) {
            DvsPortMirroringPortData portData = new DvsPortMirroringPortData();
            // Uplinks are not queried. Their name is stored as portKey and the other fields show
            // "na".
            portData.isUplinkPort = true;
            portData.portKey = uplinkName;
            portData.connectedEntityName = NetworkStringUtil.getString("na");
            portData.hostProxyName = NetworkStringUtil.getString("na");
            portsData.add(portData);
         }
      }
      
      //Fills the IP addresses data.
      if(!ArrayUtils.isEmpty(destinationPort.ipAddress)) {
         
         for(String ipAddress : destinationPort.ipAddress) {
            DvsPortMirroringPortData portData = new DvsPortMirroringPortData();
            portData.ipAddress = ipAddress;
            portsData.add(portData);
         }
         
         //Sort the ports data by ip addresses.
         Collections.sort(portsData, new Comparator<DvsPortMirroringPortData>() {
           public int compare(DvsPortMirroringPortData port1, DvsPortMirroringPortData port2) {
              return port1.ipAddress.compareTo(port2.ipAddress);
           }
         });
      }
      
      // With no rows, destinationPortData keeps its previous value instead of becoming an empty
      // array.
      if(!portsData.isEmpty()) {  
         destinationPortsSessionData.destinationPortData = portsData.toArray(new DvsPortMirroringPortData[portsData.size()]);
      }
   }
   
   /**
    * Fills the source ports data with their traffic directions.
    * @param dvsMor Indicates input DVS mor.
    * @param session The vspan session.
    * @param sourcePortsSessionData The source ports data of the session.
    */
   private void fillNonRemoteDestinationPortsData(ManagedObjectReference dvsMor, VspanSession session, DvsPortMirroringSourcePorts sourcePortsSessionData) {
      
      VspanPorts sourcePortReceived = session.sourcePortReceived;
      VspanPorts sourcePortTransmitted = session.sourcePortTransmitted;
      
      // Returns only when the received side exists with null port keys and the transmitted side
      // has none either. If sourcePortReceived is null, processing goes on.
      if (!(sourcePortReceived == null || (sourcePortReceived.portKey != null
            || (sourcePortTransmitted != null && sourcePortTransmitted.portKey != null)))) {
         return;
      }
      
      // bothDirectionsPorts always exists, while ingress and egress stay null when a side has no
      // keys.
      List<String> bothDirectionsPorts = new ArrayList<String>();
      List<String> egressPorts = null;
      List<String> ingressPorts = null;
      
      // Initializes list of ingress port keys.
      if (sourcePortReceived != null && (!ArrayUtils.isEmpty(sourcePortReceived.portKey))) {
         ingressPorts = new ArrayList<String>();
         ingressPorts.addAll(Arrays.asList(sourcePortReceived.portKey));
      }

      // Initializes list of egress port keys.
      if (sourcePortTransmitted != null && (!ArrayUtils.isEmpty(sourcePortTransmitted.portKey))) {
         egressPorts = new ArrayList<String>();
         egressPorts.addAll(Arrays.asList(sourcePortTransmitted.portKey));
      }
      
      // Initializes list of ports which are in ingress and egress list.
      if (egressPorts != null && !CollectionUtils.isEmpty(egressPorts) && ingressPorts != null && !CollectionUtils.isEmpty(ingressPorts)) {
         // Splits the keys so each one has exactly one direction. Received [1,2] and transmitted
         // [2,3] give ingress [1], egress [3] and both [2].
         for (String ingressPort : ingressPorts) {
            if (egressPorts.contains(ingressPort)) {
               bothDirectionsPorts.add(ingressPort);
            }
         }

         if (bothDirectionsPorts != null && !CollectionUtils.isEmpty(bothDirectionsPorts)) {
            // removeAll drops every occurrence, including duplicate keys.
            ingressPorts.removeAll(bothDirectionsPorts);
            egressPorts.removeAll(bothDirectionsPorts);
         }
      }
      
      List<String> allPorts = new ArrayList<String>();
      if (ingressPorts != null && CollectionUtils.isNotEmpty(ingressPorts)) {
         allPorts.addAll(ingressPorts);
      }
      
      if (egressPorts != null && CollectionUtils.isNotEmpty(egressPorts)) {
         allPorts.addAll(egressPorts);
      }

      if (bothDirectionsPorts != null && CollectionUtils.isNotEmpty(bothDirectionsPorts)) {
         allPorts.addAll(bothDirectionsPorts);
      }
      
      // One query covers all keys, and none runs without keys. Row order follows the result set, not this list.
      ResultSet resultSet = allPorts.isEmpty() ? null :
            this.getDvPortComputedProperties(dvsMor, allPorts.toArray(new String[allPorts.size()]));
      List<DvsPortMirroringPortData> portsData = this.formatDvPortDataFromResultSet(resultSet, ingressPorts, egressPorts, bothDirectionsPorts);
      
      // This always replaces sourcePortData, with an empty array if the query found nothing.
      sourcePortsSessionData.sourcePortData = portsData.toArray(new DvsPortMirroringPortData[portsData.size()]);
   }
   
   /**
    * Fills the data for the remote destination port.
    * @param session The vspan session.
    * @param sourcePortsSessionData The source ports data of the session.
    */
   private void fillRemoteDestinationPortData(VspanSession session, DvsPortMirroringSourcePorts sourcePortsSessionData) {
      
      VspanPorts sourcePortReceived = session.sourcePortReceived;
      // Null vlans leave sourcePortData unset.
      if(sourcePortReceived.vlans == null) {
         return;
      }
      
      List<DvsPortMirroringPortData> portsData = new ArrayList<DvsPortMirroringPortData>();
      for(Integer vlanId : sourcePortReceived.vlans) {
        
         DvsPortMirroringPortData sourcePortData = new DvsPortMirroringPortData();
         sourcePortData.vlan = vlanId;
         portsData.add(sourcePortData);
      }
      
      sourcePortsSessionData.sourcePortData = portsData.toArray(new DvsPortMirroringPortData[portsData.size()]);
   }
   
   /**
    * This method return the result set with the executed query for obtaining the properties of the DV Ports.
    * @param dvsMor The DV Swich managed object reference.
    * @param portKeys The keys of the DV Ports.
    * @return The result set of the executed query.
    */
   private ResultSet getDvPortComputedProperties(final ManagedObjectReference dvsMor, final String[] portKeys) {

      ResultSet resultSet = null;
      try {
         PortCriteria portCriteria = new PortCriteria();
         // An empty or null key array leaves portKey unset, so the query is then not narrowed to
         // specific port keys.
         if (portKeys != null && portKeys.length > 0) {
            portCriteria.portKey = portKeys;
         }
         
         DistributedVirtualPortFilterSpec filter = new DistributedVirtualPortFilterSpec();
         filter.dvs = dvsMor;
         filter.portCriteria = portCriteria;
         
         // Create a constraint instance in order specify our target type
         Constraint constraint = new Constraint();
         constraint.targetType = "DVPort";
     
         // Create a parameter spec instance, which will be used for
         // passing the port filter
         ParameterSpec paramSpec = new ParameterSpec();
         // The port filter is passed as a parameter of the "key" property.
         paramSpec.propertyName = "key";
         paramSpec.parameter = filter;
     
         // Create propertySpec instance with the DV Port properties
         // that we are interested in.
         PropertySpec propertySpec = new PropertySpec();
         propertySpec.propertyNames = new String[] {DVPORT_CONNECTED_ENTITY_PROPERTY_NAME, DVPORT_CONNECTEE_PROPERTY_NAME,
               DVPORT_KEY_PROPERTY_NAME, DVPORT_PROXY_HOST_PROPERTY_NAME};
         propertySpec.parameters = new ParameterSpec[] {paramSpec};
         propertySpec.type = "DVPort";
     
         // Create resource spec
         // Allocate an array because we want to add the PropertySpec that
         // we just created
         ResourceSpec resourceSpec = new ResourceSpec();
         resourceSpec.constraint = constraint;
         resourceSpec.propertySpecs = new PropertySpec[] { propertySpec };
         
         // Create the query spec and pass along resource spec.
         QuerySpec querySpec = new QuerySpec();
         querySpec.resourceSpec = resourceSpec;
         querySpec.name = "CustomPortListQueryForH5C";
         // On any failure the error is logged and null is returned. formatDvPortDataFromResultSet
         // turns null into an empty list.
         resultSet = _queryExecutor.getData(querySpec);
      } catch (Exception ex) {
         _logger.error("Exception while getting data for CustomPortListQueryForH5C", ex);
      }

     return resultSet;
   }
   
   /**
    * Get the formatted properties with their names from the result set.
    * @param dvPortPropertiesResultSet The result of the executed query with the properties for the selected DV Ports.
    * @return The list with the DV Ports data.
    */
   private ArrayList<DvsPortMirroringPortData> formatDvPortDataFromResultSet(ResultSet dvPortPropertiesResultSet,
         List<String> ingressPorts, List<String> egressPorts, List<String> bothDirectionsPorts) {

      ArrayList<DvsPortMirroringPortData> portsData = new ArrayList<DvsPortMirroringPortData>();
      String naData = NetworkStringUtil.getString("na");
      
      // A null or empty result gives an empty list.
      if(dvPortPropertiesResultSet == null || (ArrayUtils.isEmpty(dvPortPropertiesResultSet.items))) {
         return portsData;
      }
             
      for (ResultItem resultItem : dvPortPropertiesResultSet.items) {
         DvsPortMirroringPortData portData = new DvsPortMirroringPortData();

         for (PropertyValue property : resultItem.properties) {
            //Fill DvPort domain data
            if (property.propertyName.equals(DVPORT_CONNECTED_ENTITY_PROPERTY_NAME)) {
               portData.connectedEntityName = (property.value != null ? property.value.toString() : naData);
            }

            if (property.propertyName.equals(DVPORT_CONNECTEE_PROPERTY_NAME) && property.value != null && property.value instanceof PortConnectee) {
               PortConnectee portConnectee = (PortConnectee) property.value;
               // For vmk and pnic connectees, nicKey overrides any name set earlier in this item
               // from connectedEntityName. If the connectee property comes first, a later
               // connectedEntityName wins. Unknown types change nothing.
               switch (portConnectee.type) {
               case HOST_VMK_VNIC_CONNECTEE_TYPE:
                  portData.connectedEntityName = portConnectee.nicKey;
                  portData.connecteeIconId = "network-lib-ui-icon-virtualAdapter";
                  break;
               case HOST_PNIC_CONNECTEE_TYPE:
                  portData.connectedEntityName = portConnectee.nicKey;
                  portData.connecteeIconId = "network-lib-ui-icon-physicalAdapter";
                  break;
               case VM_VNIC_CONNECTEE_TYPE:
                  portData.connecteeIconId = "vsphere-icon-vm";
                  break;
               }
            }
            
            if (property.propertyName.equals(DVPORT_PROXY_HOST_PROPERTY_NAME)) {
               portData.hostProxyName = property.value != null ? property.value.toString() : naData;
               // The host icon is set only when a proxy host name exists.
               portData.hostIcon = (property.value != null ? "vsphere-icon-host" : null);
            }

            if (property.propertyName.equals(DVPORT_KEY_PROPERTY_NAME)) {
               // Later checks overwrite earlier ones, but the source lists are disjoint after the
               // split, so at most one matches. Destination ports pass null lists and get no
               // direction.
               portData.portKey = property.value.toString();
               if(CollectionUtils.isNotEmpty(ingressPorts)
                     && ingressPorts.contains(portData.portKey)
                     ) {
                  portData.trafficDirection = NetworkStringUtil.getString("dvPortMirror.trafficDirection.ingress");
                  portData.trafficDirectionIconId = "network-lib-ui-icon-ingressTraffic";
               }
               if(CollectionUtils.isNotEmpty(egressPorts)
                     && egressPorts.contains(portData.portKey)
                     ) {
                  portData.trafficDirection = NetworkStringUtil.getString("dvPortMirror.trafficDirection.egress");
                  portData.trafficDirectionIconId = "network-lib-ui-icon-egressTraffic";
               }
               if(CollectionUtils.isNotEmpty(bothDirectionsPorts)
                     && bothDirectionsPorts.contains(portData.portKey)
                     ) {
                  portData.trafficDirection = NetworkStringUtil.getString("dvPortMirror.trafficDirection.both");
                  portData.trafficDirectionIconId = "network-lib-ui-icon-ingressEgressTraffic";
               }
            }
         }
         // One row is added per result item, even if the item lacks some properties.
         portsData.add(portData);
      }
      
      return portsData;
   }
}
