/*
 * Turns the edited values of the SPAN session dialog into an edit of one VSPAN session on a
 * distributed switch and submits it through the mutation service. apply reads the switch's config
 * version and copies the common session fields. It then fills type-specific source and destination
 * fields by switching on the session type. The result is wrapped as the single edit entry of a
 * switch config spec and applied.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring;

import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vim.host.ConfigChange;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vsphere.client.dvs.api.spec.DvsConfigSpec;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.dialog.DvsEditSpanSessionDialogData;

public class DvsEditSpanSessionDialogMutationProvider implements MutationProvider {
   
   private static final String PROPERTY_CONFIG_VERSION = "config.configVersion";
   private final MutationService _mutationService;
   private final QueryExecutor _queryExecutor;    
   
   public DvsEditSpanSessionDialogMutationProvider(MutationService mutationService,
         QueryExecutor queryExecutor) {
      _mutationService = mutationService;
      _queryExecutor = queryExecutor;                    
   }   

   public OperationResult apply(ManagedObjectReference dvsRef, 
         DvsEditSpanSessionDialogData dialogData) throws Exception {
      
      VmwareDistributedVirtualSwitch.VspanSession vspanSession = new VmwareDistributedVirtualSwitch.VspanSession();
      // Read before the spec is built; a null value leaves configVersion unset in the config spec
      // below.
      String configVersion = (String)_queryExecutor.getProperty(dvsRef, PROPERTY_CONFIG_VERSION);
      vspanSession.key = dialogData.key;
      vspanSession.name = dialogData.sessionName;
      vspanSession.enabled = dialogData.enabled;
      vspanSession.description = dialogData.description;
      vspanSession.encapType = dialogData.encapsulationType;
      vspanSession.erspanId = dialogData.sessionId;
      
      // These fields are set for every session type; the switch below adds only the fields each
      // type needs.
      vspanSession.mirroredPacketLength = dialogData.mirroredPacketLength;
      vspanSession.samplingRate = dialogData.samplingRate;
      // valueOf throws IllegalArgumentException for a name outside the enum, and
      // NullPointerException for null, before any case runs, so the default branch only covers
      // enum constants not listed here.
      switch (VmwareDistributedVirtualSwitch.VspanSessionType.valueOf(dialogData.sessionType)) {
         // Encapsulated remote source: mirrored traffic is sent to IP addresses, using the chosen
         // TCP/IP stack.
         case encapsulatedRemoteMirrorSource:
            vspanSession.encapType = dialogData.encapsulationType;
            vspanSession.erspanId = dialogData.sessionId;
            vspanSession.netstack = dialogData.tcpIpStack;         
            setSourcePorts(vspanSession, dialogData);
            vspanSession.destinationPort = new VmwareDistributedVirtualSwitch.VspanPorts();
            vspanSession.destinationPort.ipAddress = dialogData.destinationAddresses;
            break;
         // Remote source: stripOriginalVlan is the inverse of the dialog's flag, so
         // preserveOriginalVlan true sends false; destinations are uplink port names.
         case remoteMirrorSource:
            vspanSession.stripOriginalVlan = !dialogData.preserveOriginalVlan;
            vspanSession.encapsulationVlanId = dialogData.encapsulationVlanId;
            vspanSession.normalTrafficAllowed = dialogData.normalTrafficAllowed;
            setSourcePorts(vspanSession, dialogData);
            vspanSession.destinationPort = new VmwareDistributedVirtualSwitch.VspanPorts();
            vspanSession.destinationPort.uplinkPortName = dialogData.uplinkPortsSelected;
            break;
         // Remote destination: the source is a set of received VLANs rather than ports, and no
         // transmitted side is set; destinations are port keys.
         case remoteMirrorDest:
            vspanSession.normalTrafficAllowed = dialogData.normalTrafficAllowed;
            vspanSession.sourcePortReceived = new VmwareDistributedVirtualSwitch.VspanPorts();
            vspanSession.sourcePortReceived.vlans = dialogData.sourceVlans;
            vspanSession.destinationPort = new VmwareDistributedVirtualSwitch.VspanPorts();
            vspanSession.destinationPort.portKey = dialogData.destinationPorts;
            break;
         // Port-to-port mirror on the same switch: source port keys in, destination port keys out.
         case dvPortMirror:
            vspanSession.normalTrafficAllowed = dialogData.normalTrafficAllowed;         
            setSourcePorts(vspanSession, dialogData);
            vspanSession.destinationPort = new VmwareDistributedVirtualSwitch.VspanPorts();
            vspanSession.destinationPort.portKey = dialogData.destinationPorts;
            break;
         default :
            throw new IllegalArgumentException(String.format(
                  "Unsupported session type: %s", dialogData.sessionType));
      }
      
      VmwareDistributedVirtualSwitch.VspanConfigSpec vspanConfigSpec = new VmwareDistributedVirtualSwitch.VspanConfigSpec();
      // The operation travels as the string form of the edit enum constant.
      vspanConfigSpec.operation = ConfigChange.Operation.edit.toString();
      vspanConfigSpec.vspanSession = vspanSession;
      
      DvsConfigSpec dvsConfigSpec = new DvsConfigSpec();
      VmwareDistributedVirtualSwitch.ConfigSpec configSpec = new VmwareDistributedVirtualSwitch.ConfigSpec();
      
      if (configVersion != null)
      {
         configSpec.configVersion = configVersion;
      }
      
      // Exactly one session change is sent per apply call.
      configSpec.vspanConfigSpec = new VmwareDistributedVirtualSwitch.VspanConfigSpec[] {vspanConfigSpec};
      dvsConfigSpec.configSpec = configSpec;
      
      return _mutationService.apply(dvsRef, dvsConfigSpec);
   }
   
   /**
    * Used by three of the four session types; it maps ingress keys to the received side and egress
    * keys to the transmitted side, each in a new VspanPorts object.
    */
   private void setSourcePorts(VmwareDistributedVirtualSwitch.VspanSession vspanSession,
         DvsEditSpanSessionDialogData dialogData) {
      // Get the selected ingress and egress portIds
      vspanSession.sourcePortReceived = new VmwareDistributedVirtualSwitch.VspanPorts();
      vspanSession.sourcePortReceived.portKey = dialogData.sourcePortsIngress;
      vspanSession.sourcePortTransmitted = new VmwareDistributedVirtualSwitch.VspanPorts();
      vspanSession.sourcePortTransmitted.portKey = dialogData.sourcePortsEgress;
   }
}
