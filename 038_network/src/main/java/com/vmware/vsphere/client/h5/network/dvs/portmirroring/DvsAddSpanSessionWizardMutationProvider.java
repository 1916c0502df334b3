/*
 * Adds one port mirroring (VSPAN) session to a distributed switch and validates the session name
 * typed in the add wizard. apply builds a switch config spec that carries the switch's current
 * config version and a single VSPAN entry with operation add, then hands it to the mutation
 * service. The session's common fields come from the wizard spec, and one helper, picked by
 * session type, fills the type-specific ports and options. validate checks the escaped name's
 * UTF-8 byte length and then its uniqueness among the switch's existing sessions.
 */
package com.vmware.vsphere.client.h5.network.dvs.portmirroring;

import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.vim.binding.vim.dvs.VmwareDistributedVirtualSwitch;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.core.model.mutation.ValidationResult;
import com.vmware.vise.data.mutation.MutationOperationSpec;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.data.mutation.MutationService;
import com.vmware.vise.data.query.util.QueryExecutor;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.dvs.api.spec.DvsConfigSpec;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.wizard.DvsAddSpanSessionSpec;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.wizard.DvsSpanSessionNameSpec;
import com.vmware.vsphere.client.h5.network.dvs.portmirroring.model.wizard.DvsSpanSessionsQueryBinding;
import com.vmware.vsphere.client.h5.network.util.NetworkStringUtil;

import java.io.UnsupportedEncodingException;

public class DvsAddSpanSessionWizardMutationProvider implements MutationProvider {
   private final MutationService _mutationService;
   private final QueryExecutor _queryExecutor;
   private final QueryBindingService _queryBindingService;
   private static final String UTF_8 = "UTF-8";
   /**
    * Limit on the escaped name in UTF-8 bytes, not in characters.
    */
   private static final int NAME_MAX_LENGTH_BYTES = 254;
   private static final String PROPERTY_CONFIG_VERSION = "config.configVersion";

   public DvsAddSpanSessionWizardMutationProvider(MutationService mutationService, QueryBindingService queryBindingService, QueryExecutor queryExecutor) {
      this._mutationService = mutationService;
      this._queryExecutor = queryExecutor;
      this._queryBindingService = queryBindingService;
   }

   public OperationResult apply(ManagedObjectReference dvsRef, DvsAddSpanSessionSpec spec) throws Exception {
      // The current config version is sent back in the spec, so the change is tied to the config
      // state that was read here.
      String configVersion = (String)this._queryExecutor.getProperty(dvsRef, "config.configVersion");
      DvsConfigSpec dvsConfigSpec = new DvsConfigSpec();
      dvsConfigSpec.configSpec = new VmwareDistributedVirtualSwitch.ConfigSpec();
      dvsConfigSpec.configSpec.configVersion = configVersion;
      VmwareDistributedVirtualSwitch.VspanSession newSession = new VmwareDistributedVirtualSwitch.VspanSession();
      newSession.name = spec.sessionName;
      newSession.sessionType = spec.sessionType;
      newSession.enabled = spec.enabled;
      newSession.mirroredPacketLength = spec.mirroredPacketLength;
      newSession.samplingRate = spec.samplingRate;
      newSession.description = spec.description;
      // The session type is compared with each enum constant's name, and at most one of these four
      // checks can match. A type matching none of them gets only the common fields set above.
      if (VmwareDistributedVirtualSwitch.VspanSessionType.encapsulatedRemoteMirrorSource.name().equals(spec.sessionType)) {
         this.setL3SourceSessionProperties(newSession, spec);
      }

      if (VmwareDistributedVirtualSwitch.VspanSessionType.remoteMirrorSource.name().equals(spec.sessionType)) {
         this.setRemoteSourceSessionProperties(newSession, spec);
      }

      if (VmwareDistributedVirtualSwitch.VspanSessionType.dvPortMirror.name().equals(spec.sessionType)) {
         this.setDvPortSessionProperties(newSession, spec);
      }

      if (VmwareDistributedVirtualSwitch.VspanSessionType.remoteMirrorDest.name().equals(spec.sessionType)) {
         this.setRemoteDestSessionProperties(newSession, spec);
      }

      VmwareDistributedVirtualSwitch.VspanConfigSpec vspanConfigSpec = new VmwareDistributedVirtualSwitch.VspanConfigSpec();
      vspanConfigSpec.vspanSession = newSession;
      // The VSPAN entry uses the add operation, so existing sessions are left as they are and this
      // one is appended.
      vspanConfigSpec.operation = MutationOperationSpec.Operation.add.toString();
      dvsConfigSpec.configSpec.vspanConfigSpec = new VmwareDistributedVirtualSwitch.VspanConfigSpec[]{vspanConfigSpec};
      return this._mutationService.apply(dvsRef, dvsConfigSpec);
   }

   /**
    * A null name returns a result with no message, so it is not flagged. A name passes when the
    * result stays unset.
    */
   public ValidationResult validate(ManagedObjectReference dvsRef, DvsSpanSessionNameSpec spec) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.entity = dvsRef;
      if (spec.name == null) {
         return validationResult;
      } else {
         byte[] byteArray = null;

         try {
            // The name is measured after escaping special characters. For example, 127 characters
            // of two UTF-8 bytes each come to 254 bytes and pass, while 128 such characters come
            // to 256 bytes and are too long.
            byteArray = MixedUtil.escapeVimEntityNameSpecialChars(spec.name).getBytes("UTF-8");
         } catch (UnsupportedEncodingException e) {
            return validationResult;
         }

         if (byteArray != null && byteArray.length > 254) {
            validationResult.result = NetworkStringUtil.getString("dvsPortMirror.name.tooLong");
            return validationResult;
         } else {
            // The length check runs first, so the switch is queried only for names that fit. A
            // null binding skips the duplicate check, and the raw name, not the escaped form, is
            // compared with existing names.
            DvsSpanSessionsQueryBinding queryBinding = (DvsSpanSessionsQueryBinding)this._queryBindingService.prepare(DvsSpanSessionsQueryBinding.class).fetch(dvsRef);
            if (queryBinding != null && !(this.isNameUnique(spec.name, queryBinding.vspanSessions))) {
               validationResult.result = NetworkStringUtil.getString("dvsPortMirror.name.duplicate");
            }

            return validationResult;
         }
      }
   }

   /**
    * Encapsulated remote source: ingress and egress source ports are given by port key, and the
    * destination is given as IP addresses.
    */
   private void setL3SourceSessionProperties(VmwareDistributedVirtualSwitch.VspanSession session, DvsAddSpanSessionSpec spec) {
      session.encapType = spec.encapsulationType;
      session.netstack = spec.tcpIpStack;
      // An ERSPAN id is set only when the encapsulation is not GRE. valueOf throws if the
      // encapsulation type is not a constant of the enum.
      if (!VmwareDistributedVirtualSwitch.VspanSessionEncapType.gre.equals(VmwareDistributedVirtualSwitch.VspanSessionEncapType.valueOf(spec.encapsulationType))) {
         session.erspanId = spec.sessionId;
      }

      session.sourcePortReceived = new VmwareDistributedVirtualSwitch.VspanPorts();
      session.sourcePortReceived.portKey = spec.sourcePortsIngress;
      session.sourcePortTransmitted = new VmwareDistributedVirtualSwitch.VspanPorts();
      session.sourcePortTransmitted.portKey = spec.sourcePortsEgress;
      session.destinationPort = new VmwareDistributedVirtualSwitch.VspanPorts();
      session.destinationPort.ipAddress = spec.destinationIps;
   }

   private void setRemoteSourceSessionProperties(VmwareDistributedVirtualSwitch.VspanSession session, DvsAddSpanSessionSpec spec) {
      // A VLAN id of 0 is sent as 1, so the session always carries a nonzero encapsulation VLAN.
      // For example, 0 becomes 1 and 42 stays 42.
      session.encapsulationVlanId = spec.encapsulationVlanId == 0 ? 1 : spec.encapsulationVlanId;
      // The wizard's preserve flag is the inverse of the session's strip flag.
      session.stripOriginalVlan = !spec.preserveOriginalVlan;
      session.normalTrafficAllowed = spec.normalTrafficAllowed;
      session.sourcePortReceived = new VmwareDistributedVirtualSwitch.VspanPorts();
      session.sourcePortReceived.portKey = spec.sourcePortsIngress;
      session.sourcePortTransmitted = new VmwareDistributedVirtualSwitch.VspanPorts();
      session.sourcePortTransmitted.portKey = spec.sourcePortsEgress;
      session.destinationPort = new VmwareDistributedVirtualSwitch.VspanPorts();
      session.destinationPort.uplinkPortName = spec.destinationUplinks;
   }

   /**
    * Mirroring between distributed ports: both sources and the destination are given by port key.
    */
   private void setDvPortSessionProperties(VmwareDistributedVirtualSwitch.VspanSession session, DvsAddSpanSessionSpec spec) {
      session.normalTrafficAllowed = spec.normalTrafficAllowed;
      session.sourcePortReceived = new VmwareDistributedVirtualSwitch.VspanPorts();
      session.sourcePortReceived.portKey = spec.sourcePortsIngress;
      session.sourcePortTransmitted = new VmwareDistributedVirtualSwitch.VspanPorts();
      session.sourcePortTransmitted.portKey = spec.sourcePortsEgress;
      session.destinationPort = new VmwareDistributedVirtualSwitch.VspanPorts();
      session.destinationPort.portKey = spec.destinationPorts;
   }

   /**
    * Remote destination: the source is a set of VLAN ids on received traffic, no transmitted
    * source is set, and the destination is given by port key.
    */
   private void setRemoteDestSessionProperties(VmwareDistributedVirtualSwitch.VspanSession session, DvsAddSpanSessionSpec spec) {
      session.normalTrafficAllowed = spec.normalTrafficAllowed;
      session.sourcePortReceived = new VmwareDistributedVirtualSwitch.VspanPorts();
      session.sourcePortReceived.vlans = spec.sourceVlanIds;
      session.destinationPort = new VmwareDistributedVirtualSwitch.VspanPorts();
      session.destinationPort.portKey = spec.destinationPorts;
   }

   /**
    * Linear scan with an exact, case-sensitive match. Sessions without a name are skipped, and a
    * null array counts as unique.
    */
   private boolean isNameUnique(String name, VmwareDistributedVirtualSwitch.VspanSession[] vspanSessions) {
      if (vspanSessions == null) {
         return true;
      } else {
         VmwareDistributedVirtualSwitch.VspanSession[] sessions = vspanSessions;
         int count = vspanSessions.length;

         for(int i = 0; i < count; ++i) {
            VmwareDistributedVirtualSwitch.VspanSession vspanSession = sessions[i];
            if (vspanSession.name != null && vspanSession.name.equals(name)) {
               return false;
            }
         }

         return true;
      }
   }
}
