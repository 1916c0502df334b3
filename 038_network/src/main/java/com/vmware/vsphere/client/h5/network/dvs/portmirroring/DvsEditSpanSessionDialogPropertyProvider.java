/*
 * Loads the current settings of one VSPAN session of a distributed switch into the data shown by
 * the edit dialog. getEditSpanSessionDialogData fetches the switch's port-mirroring binding,
 * copies capability flags and the switch name, then finds the session by key and maps its fields.
 * That mapping is the inverse of the one in DvsEditSpanSessionDialogMutationProvider, for example
 * preserveOriginalVlan against stripOriginalVlan. For sessions with uplink destinations it also
 * queries the switch's uplink names to list the ones not yet selected.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.annotation.ModelMetadata;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.DvsPortMirroringQueryBinding;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.dialog.DvsEditSpanSessionDialogData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DvsEditSpanSessionDialogPropertyProvider implements PropertyProviderBean {

   //DVUplinks property
   private static final String VSPAN_DVS_UPLINKS = "config/uplinkPortPolicy/uplinkPortName";
   private final QueryBindingService _queryBindingService;
   private final QueryService _queryService;       

   public DvsEditSpanSessionDialogPropertyProvider(
         QueryBindingService queryBindingService, QueryService queryService) {

      _queryBindingService = queryBindingService;
      _queryService = queryService;
   }

   @ModelMetadata(propertyNamespace = "dvswitchportmirroring", 
         property = "editSpanSessionDialogData", 
         type = "VmwareDistributedVirtualSwitch")
   public DvsEditSpanSessionDialogData getEditSpanSessionDialogData(
         ManagedObjectReference dvsMor, 
         String sessionKey) {

      DvsPortMirroringQueryBinding spanSessionsQueryBinding = _queryBindingService
            .prepare(DvsPortMirroringQueryBinding.class).fetch(dvsMor);

      DvsEditSpanSessionDialogData dialogData = new DvsEditSpanSessionDialogData();
      // A null key, binding or session array returns empty dialog data, without even the switch
      // name.
      if (sessionKey == null || spanSessionsQueryBinding == null
            || spanSessionsQueryBinding.vspanSessions == null) {
         return dialogData;
      }

      // Capability flags are copied only when the capabilities object is present; otherwise they
      // keep their defaults.
      if (spanSessionsQueryBinding.vspanCapabilities != null) {
         dialogData.erspanSupported = spanSessionsQueryBinding.vspanCapabilities.erspanProtocolSupported;
         dialogData.mirrorNetstackSupported = spanSessionsQueryBinding.vspanCapabilities.mirrorNetstackSupported;
         
      }
      dialogData.dvsName = MixedUtil
            .unescapeVimEntityNameSpecialChars(spanSessionsQueryBinding.dvsName);  
      // Lookup the Span Session with session Key comparison
      for (VmwareDistributedVirtualSwitch.VspanSession session : spanSessionsQueryBinding.vspanSessions) {
         // The first session with an equal key wins and is returned at once; with no match the
         // dialog holds only the switch name and capability flags.
         if (sessionKey.equals(session.key)) {
            dialogData.key = sessionKey;
            dialogData.sessionName = session.name;
            dialogData.sessionType = session.sessionType;
            dialogData.description = session.description;
            dialogData.enabled = session.enabled;
            dialogData.samplingRate = session.samplingRate;
            // Enabled only for a non-null length above -1, so 0 counts as enabled while null or -1
            // leaves the length field at its default.
            dialogData.mirroredPacketLengthEnabled = 
                  session.mirroredPacketLength != null && session.mirroredPacketLength > -1;
            if (dialogData.mirroredPacketLengthEnabled) {
               dialogData.mirroredPacketLength = session.mirroredPacketLength;
            }
            dialogData.encapsulationType = session.encapType;
            dialogData.sessionId = session.erspanId;
            dialogData.tcpIpStack = session.netstack;
            dialogData.preserveOriginalVlan = !session.stripOriginalVlan;
            dialogData.encapsulationVlanId = session.encapsulationVlanId;
            dialogData.normalTrafficAllowed = session.normalTrafficAllowed;            
            if (session.sourcePortTransmitted != null) {
               dialogData.sourcePortsEgress = session.sourcePortTransmitted.getPortKey();
            }
            if (session.sourcePortReceived != null) {
               dialogData.sourcePortsIngress = session.sourcePortReceived.getPortKey();
               dialogData.sourceVlans = session.sourcePortReceived.vlans;
            }
            if (session.destinationPort != null) {
               dialogData.destinationAddresses = session.destinationPort.ipAddress;
               dialogData.destinationPorts = session.destinationPort.portKey;
            }
            // Existing uplinks are all switch uplinks minus the selected ones; uplinks [a, b, c]
            // with b selected give [a, c], and removeAll drops every copy of a selected name.
            if (session.destinationPort != null && session.destinationPort.uplinkPortName != null) {
               dialogData.uplinkPortsSelected = session.destinationPort.uplinkPortName;   
               List<String> allExistingUplinks = getDvsUplinksForEditSpanSession(dvsMor);
               allExistingUplinks.removeAll(Arrays.asList(dialogData.uplinkPortsSelected));
               // The array is sized to the remaining uplinks, so toArray fills and returns that
               // same array.
               dialogData.uplinkPortsExisting = new String[allExistingUplinks.size()];
               dialogData.uplinkPortsExisting = allExistingUplinks.toArray(
                     dialogData.uplinkPortsExisting);
            }
            return dialogData; 
         }
      }          
      return dialogData;      
   }
   
   /**
    * Runs the same uplink-name query as the add wizard but returns a mutable list, or null rather
    * than an empty list when no resource matches.
    */
   public List<String> getDvsUplinksForEditSpanSession(
         ManagedObjectReference dvsMor) {
      ResultSet resultSet = _queryService.select(VSPAN_DVS_UPLINKS)
            .from(dvsMor.getType())
            .where(new PropertyPredicate("@modelKey",
                  PropertyPredicate.ComparisonOperator.EQUAL, dvsMor))
            .fetch();
      List<ResourceItem> resultItems = resultSet.getItems();
      if (resultItems == null || resultItems.isEmpty()) {
         return null;
      }
      
      List<String> uplinksData = new ArrayList<String>();
      for (ResourceItem resultItem : resultItems) {
         // Each item's array is flattened in order, one list entry per uplink name.
         String[] uplinkNames = (String[]) resultItem.get(VSPAN_DVS_UPLINKS);
         for (String uplinkName : uplinkNames) {
            uplinksData.add(uplinkName);
         }
      }
      return uplinksData;
   }
}
