/*
 * Turns the client's NVMe adapter and controller specs into calls on a host's StorageSystem,
 * covering RDMA, Fibre Channel and TCP transports: creating and removing adapters, discovering
 * controllers, and connecting or disconnecting them. Each public method checks the host reference
 * and the required spec fields first and throws IllegalArgumentException before any host call is
 * made. It then resolves the host's StorageSystem through the shared StorageDataService, copies
 * the spec into the matching vim spec and invokes the host. Lookup or host failures are logged and
 * returned as a fault on the OperationResult, whose entity is set to the host before the spec
 * checks.
 */
package com.vmware.vsphere.client.h5.storage.impl.adapters;

import com.vmware.vim.binding.vim.host.NvmeConnectSpec;
import com.vmware.vim.binding.vim.host.NvmeDisconnectSpec;
import com.vmware.vim.binding.vim.host.NvmeDiscoverSpec;
import com.vmware.vim.binding.vim.host.NvmeDiscoveryLog;
import com.vmware.vim.binding.vim.host.NvmeOverFibreChannelParameters;
import com.vmware.vim.binding.vim.host.NvmeOverRdmaParameters;
import com.vmware.vim.binding.vim.host.NvmeOverTcpParameters;
import com.vmware.vim.binding.vim.host.StorageSystem;
import com.vmware.vim.binding.vim.host.TcpHbaCreateSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.mutation.OperationResult;
import com.vmware.vise.data.mutation.MutationProvider;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vsphere.client.h5.storage.model.adapter.DiscoverFCControllerData;
import com.vmware.vsphere.client.h5.storage.model.adapter.NvmeOverFCTransportParametersData;
import com.vmware.vsphere.client.h5.storage.spec.adapter.CreateNvmeOverRdmaAdapterSpec;
import com.vmware.vsphere.client.h5.storage.spec.adapter.CreateNvmeOverTcpAdapterSpec;
import com.vmware.vsphere.client.h5.storage.spec.adapter.NvmeControllerDisconnectSpec;
import com.vmware.vsphere.client.h5.storage.spec.adapter.NvmeOverFibreChannelControllerConnectSpec;
import com.vmware.vsphere.client.h5.storage.spec.adapter.NvmeOverFibreChannelControllerDiscoverSpec;
import com.vmware.vsphere.client.h5.storage.spec.adapter.NvmeOverRdmaControllerConnectSpec;
import com.vmware.vsphere.client.h5.storage.spec.adapter.NvmeOverRdmaControllerDiscoverSpec;
import com.vmware.vsphere.client.h5.storage.spec.adapter.NvmeOverTcpControllerConnectSpec;
import com.vmware.vsphere.client.h5.storage.spec.adapter.NvmeOverTcpControllerDiscoverSpec;
import com.vmware.vsphere.client.h5.storage.spec.adapter.RemoveAdapterSpec;
import com.vmware.vsphere.client.h5.storage.spec.adapter.RemoveNvmeOverRdmaAdapterSpec;
import com.vmware.vsphere.client.storage.StorageDataService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class for applying adapter specs for operations over NVMe adapters
 * Example: Create or Remove an NVMe over RDMA adapter
 */
public class NvmeAdapterMutationProvider implements MutationProvider {

   /**
    * Shared by every method to log the caught exception together with the errorString prefix
    * before it is turned into a fault.
    */
   private static final Log _logger = LogFactory
         .getLog(NvmeAdapterMutationProvider.class);

   /**
    * Supplied once at construction and used by every public method to resolve the StorageSystem of
    * the host named by the reference.
    */
   private final StorageDataService _storageDataService;
   /**
    * Format template for validation messages; the field label fills %s, so "Host" yields "Host
    * cannot be null or empty.".
    */
   private final String nullEmptyString = "%s cannot be null or empty.";
   /**
    * Log prefix whose %s is the simple name of the spec type being applied, letting log readers
    * tell which operation failed.
    */
   private final String errorString = "NvmeAdapterMutationProvider: Error during %s:";

   public NvmeAdapterMutationProvider(StorageDataService storageDataService) {
      this._storageDataService = storageDataService;
   }

   /**
    * Creates an NVMe over RDMA adapter on the given RDMA device. A null host or an empty device
    * name throws before the host is touched. A failure in the StorageSystem lookup or in the
    * create call is caught and reported through the result's error instead of being thrown.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         CreateNvmeOverRdmaAdapterSpec spec) {
      OperationResult opResult = new OperationResult();

      if (hostRef == null) {
         throw new IllegalArgumentException(String.format(this.nullEmptyString,
               "Host"));
      }

      // The entity is set before the spec checks, so any result that is returned names the host,
      // whether or not the call failed.
      opResult.entity = hostRef;

      // StringUtils.isEmpty treats both null and "" as empty, but a whitespace-only name passes
      // this check and is sent to the host as is.
      if (StringUtils.isEmpty(spec.rdmaDeviceName)) {
         throw new IllegalArgumentException(
               String.format(this.nullEmptyString, "RDMA device name"));
      }

      try {

         // The lookup sits inside the try, so a host that cannot be resolved also ends up as an
         // error on the result rather than an exception.
         StorageSystem storageSystem = this._storageDataService
               .getHostStorageSystem(hostRef);

         storageSystem.createNvmeOverRdmaAdapter(spec.rdmaDeviceName);

      } catch (Exception e) {
         _logger.error(String.format(this.errorString,
               "CreateNvmeOverRdmaAdapterSpec"), e);
         // The caller learns of failure only through this error field; result stays unset for this
         // operation even on success.
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Removes an NVMe over RDMA adapter identified by its HBA device name, with the same validate,
    * resolve, call and fault pattern as the create method.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         RemoveNvmeOverRdmaAdapterSpec spec) {

      OperationResult opResult = new OperationResult();

      if (hostRef == null) {
         throw new IllegalArgumentException(String.format(this.nullEmptyString,
               "Host"));
      }

      opResult.entity = hostRef;

      if (StringUtils.isEmpty(spec.hbaDeviceName)) {
         throw new IllegalArgumentException(
               String.format(this.nullEmptyString, "Adapter device name"));
      }

      try {
         StorageSystem storageSystem = this._storageDataService
               .getHostStorageSystem(hostRef);

         storageSystem.removeNvmeOverRdmaAdapter(spec.hbaDeviceName);

      } catch (Exception e) {
         _logger.error(String.format(this.errorString,
               "RemoveNvmeOverRdmaAdapterSpec"), e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Runs controller discovery over RDMA through the named adapter and returns, as the result,
    * only the discovered entries that are not yet connected and belong to the nvm subsystem type.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         NvmeOverRdmaControllerDiscoverSpec spec) {

      OperationResult opResult = new OperationResult();

      if (hostRef == null) {
         throw new IllegalArgumentException(String.format(this.nullEmptyString,
               "Host"));
      }

      opResult.entity = hostRef;

      if (StringUtils.isEmpty(spec.address)) {
         throw new IllegalArgumentException(
               String.format(this.nullEmptyString, "IP address"));
      }

      if (StringUtils.isEmpty(spec.hbaName)) {
         throw new IllegalArgumentException(
               String.format(this.nullEmptyString, "Adapter name"));
      }

      try {
         StorageSystem storageSystem = this._storageDataService
               .getHostStorageSystem(hostRef);

         // Optional spec fields below are copied only when non-null, so fields the client leaves
         // unset keep whatever value the new vim objects start with.
         NvmeDiscoverSpec discoverSpec = new NvmeDiscoverSpec();
         discoverSpec.hbaName = spec.hbaName;

         if (spec.rootDiscoveryController != null) {
            discoverSpec.rootDiscoveryController = spec.rootDiscoveryController;
         }

         NvmeOverRdmaParameters nvmeTransportParameters = new NvmeOverRdmaParameters();
         nvmeTransportParameters.address = spec.address;

         if (spec.addressFamily != null) {
            nvmeTransportParameters.addressFamily = spec.addressFamily;
         }

         if (spec.portNumber != null) {
            nvmeTransportParameters.portNumber = spec.portNumber;
         }

         discoverSpec.transportParameters = nvmeTransportParameters;
         // autoConnect is copied unconditionally, unlike the optional fields around it.
         discoverSpec.autoConnect = spec.autoConnect;

         NvmeDiscoveryLog nvmeDiscoverLog = storageSystem
               .discoverNvmeControllers(discoverSpec);

         // A null discovery log leaves result unset, which is different from an empty array
         // returned when the log has no usable entries.
         if (nvmeDiscoverLog != null) {
            NvmeDiscoveryLog.Entry[] unusedControllers = getUnusedControllers(
                  nvmeDiscoverLog.getEntry());
            opResult.result = unusedControllers;
         }

      } catch (Exception e) {
         _logger.error(String.format(this.errorString,
               "NvmeOverRdmaControllerDiscoverSpec"), e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;

   }

   /**
    * Runs controller discovery over Fibre Channel. The world wide names arrive as hexadecimal
    * strings and are parsed to longs, and the filtered entries are returned as
    * DiscoverFCControllerData with decimal string names.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         NvmeOverFibreChannelControllerDiscoverSpec spec) {

      OperationResult opResult = new OperationResult();

      if (hostRef == null) {
         throw new IllegalArgumentException(String.format(this.nullEmptyString,
               "Host"));
      }

      opResult.entity = hostRef;

      if (StringUtils.isEmpty(spec.hbaName)) {
         throw new IllegalArgumentException(
               String.format(this.nullEmptyString, "Adapter name"));
      }

      // The world wide names are checked only for null; an empty or non-hex string passes here and
      // fails later in Long.parseLong inside the try, so it comes back as an error on the result.
      if (spec.nodeWorldWideName == null) {
         throw new IllegalArgumentException(
               String.format(this.nullEmptyString, "Node name"));
      }

      if (spec.portWorldWideName == null) {
         throw new IllegalArgumentException(
               String.format(this.nullEmptyString, "Port"));
      }

      try {
         StorageSystem storageSystem = this._storageDataService
               .getHostStorageSystem(hostRef);
         NvmeDiscoverSpec discoverSpec = new NvmeDiscoverSpec();
         discoverSpec.hbaName = spec.hbaName;

         if (spec.rootDiscoveryController != null) {
            discoverSpec.rootDiscoveryController = spec.rootDiscoveryController;
         }

         NvmeOverFibreChannelParameters nvmeTransportParameters = new NvmeOverFibreChannelParameters();
         // Radix 16 parsing: "1f" becomes 31. Long.parseLong is signed, so a 16-digit value with
         // the top bit set, such as "8000000000000000", throws NumberFormatException and is
         // reported as a fault.
         nvmeTransportParameters.nodeWorldWideName = Long
               .parseLong(spec.nodeWorldWideName, 16);
         nvmeTransportParameters.portWorldWideName = Long
               .parseLong(spec.portWorldWideName, 16);

         discoverSpec.transportParameters = nvmeTransportParameters;
         discoverSpec.autoConnect = spec.autoConnect;

         NvmeDiscoveryLog nvmeDiscoverLog = storageSystem
               .discoverNvmeControllers(discoverSpec);

         if (nvmeDiscoverLog != null) {
            // The FC path uses its own converter because the client needs the transport parameters
            // flattened into string world wide names rather than the raw discovery entries.
            DiscoverFCControllerData[] unusedControllers = getUnusedFCControllers(
                  nvmeDiscoverLog.getEntry());
            opResult.result = unusedControllers;
         }

      } catch (Exception e) {
         _logger.error(String.format(this.errorString,
               "NvmeOverFibreChannelControllerDiscoverSpec"), e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;

   }

   /**
    * Runs controller discovery over TCP. Unlike RDMA it also requires a digest verification value
    * and carries no address family, and it returns the same filtered entries as the RDMA path.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         NvmeOverTcpControllerDiscoverSpec spec) {

      OperationResult opResult = new OperationResult();

      if (hostRef == null) {
         throw new IllegalArgumentException(String.format(this.nullEmptyString,
               "Host"));
      }

      opResult.entity = hostRef;

      if (StringUtils.isEmpty(spec.address)) {
         throw new IllegalArgumentException(
               String.format(this.nullEmptyString, "IP address"));
      }

      if (StringUtils.isEmpty(spec.hbaName)) {
         throw new IllegalArgumentException(
               String.format(this.nullEmptyString, "Adapter name"));
      }

      // Digest verification is mandatory here and is copied without further checks on its content.
      if (StringUtils.isEmpty(spec.digestVerification)) {
         throw new IllegalArgumentException(
               String.format(this.nullEmptyString, "Digest verification"));
      }

      try {
         StorageSystem storageSystem = this._storageDataService
               .getHostStorageSystem(hostRef);

         NvmeDiscoverSpec discoverSpec = new NvmeDiscoverSpec();
         discoverSpec.hbaName = spec.hbaName;

         if (spec.rootDiscoveryController != null) {
            discoverSpec.rootDiscoveryController = spec.rootDiscoveryController;
         }

         NvmeOverTcpParameters nvmeTransportParameters = new NvmeOverTcpParameters();
         nvmeTransportParameters.address = spec.address;
         nvmeTransportParameters.digestVerification = spec.digestVerification;

         if (spec.portNumber != null) {
            nvmeTransportParameters.portNumber = spec.portNumber;
         }

         discoverSpec.transportParameters = nvmeTransportParameters;
         discoverSpec.autoConnect = spec.autoConnect;

         NvmeDiscoveryLog nvmeDiscoverLog = storageSystem
               .discoverNvmeControllers(discoverSpec);

         if (nvmeDiscoverLog != null) {
            NvmeDiscoveryLog.Entry[] unusedControllers = getUnusedControllers(
                  nvmeDiscoverLog.getEntry());
            opResult.result = unusedControllers;
         }
      } catch (Exception e) {
         _logger.error(String.format(this.errorString,
               "NvmeOverTcpControllerDiscoverSpec"), e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;

   }

   /**
    * Connects one or more controllers over RDMA. Every spec is validated before any host call, so
    * a single invalid spec rejects the whole batch and nothing is connected.
    */
   public OperationResult applyMultiSpec(ManagedObjectReference hostRef,
         NvmeOverRdmaControllerConnectSpec... specs) {

      OperationResult opResult = new OperationResult();

      if (hostRef == null) {
         throw new IllegalArgumentException(String.format(this.nullEmptyString,
               "Host"));
      }

      opResult.entity = hostRef;

      // A null element in specs would fail here with a NullPointerException outside the try, so it
      // is thrown to the caller.
      for (NvmeOverRdmaControllerConnectSpec spec : specs) {
         if (StringUtils.isEmpty(spec.hbaName)) {
            throw new IllegalArgumentException(
                  String.format(this.nullEmptyString, "Adapter name"));
         }

         if (StringUtils.isEmpty(spec.subnqn)) {
            throw new IllegalArgumentException(
                  String.format(this.nullEmptyString, "Subnqn"));
         }
         if (StringUtils.isEmpty(spec.address)) {
            throw new IllegalArgumentException(
                  String.format(this.nullEmptyString, "Ip address"));
         }
      }

      try {
         StorageSystem storageSystem = this._storageDataService
               .getHostStorageSystem(hostRef);

         // The built array keeps the caller's order, one NvmeConnectSpec per incoming spec at the
         // same index.
         NvmeConnectSpec[] connectSpecs = new NvmeConnectSpec[specs.length];
         for (int i = 0; i < specs.length; i++) {
            NvmeConnectSpec connectSpec = new NvmeConnectSpec();
            connectSpec.hbaName = specs[i].hbaName;
            connectSpec.subnqn = specs[i].subnqn;

            NvmeOverRdmaParameters nvmeTransportParameters = new NvmeOverRdmaParameters();
            nvmeTransportParameters.address = specs[i].address;

            if (specs[i].addressFamily != null) {
               nvmeTransportParameters.addressFamily = specs[i].addressFamily;
            }

            if (specs[i].portNumber != null) {
               nvmeTransportParameters.portNumber = specs[i].portNumber;
            }

            connectSpec.transportParameters = nvmeTransportParameters;

            // Queue size, keep-alive timeout and controller id are optional and copied only when
            // the client supplied them.
            if (specs[i].adminQueueSize != null) {
               connectSpec.adminQueueSize = specs[i].adminQueueSize;
            }

            if (specs[i].keepAliveTimeout != null) {
               connectSpec.keepAliveTimeout = specs[i].keepAliveTimeout;
            }

            if (specs[i].controllerId != null) {
               connectSpec.controllerId = specs[i].controllerId;
            }

            connectSpecs[i] = connectSpec;
         }

         // One spec uses the single-controller call, and any other count, including an empty specs
         // array that passed the loop with nothing to check, goes to the batch call.
         if (connectSpecs.length == 1) {
            storageSystem.connectNvmeController(connectSpecs[0]);
         } else {

            storageSystem.connectNvmeControllerEx(connectSpecs);

         }

      } catch (Exception e) {
         _logger.error(String.format(this.errorString,
               "NvmeOverRdmaControllerConnectSpec"), e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;
   }

   /**
    * Connects one or more controllers over Fibre Channel. The world wide names are parsed as
    * decimal or hexadecimal depending on isTransportDataAutoDiscovered, and the batch goes to the
    * host through the single or batch call.
    */
   public OperationResult applyMultiSpec(ManagedObjectReference hostRef,
         NvmeOverFibreChannelControllerConnectSpec... specs) {

      OperationResult opResult = new OperationResult();

      if (hostRef == null) {
         throw new IllegalArgumentException(String.format(this.nullEmptyString,
               "Host"));
      }

      opResult.entity = hostRef;

      for (NvmeOverFibreChannelControllerConnectSpec spec : specs) {
         if (StringUtils.isEmpty(spec.hbaName)) {
            throw new IllegalArgumentException(
                  String.format(this.nullEmptyString, "Adapter name"));
         }

         if (StringUtils.isEmpty(spec.subnqn)) {
            throw new IllegalArgumentException(
                  String.format(this.nullEmptyString, "Subnqn name"));
         }

         // As in FC discovery, only null is rejected; an unparsable string is caught later and
         // returned as a fault for the whole batch.
         if (spec.nodeWorldWideName == null) {
            throw new IllegalArgumentException(
                  String.format(this.nullEmptyString, "Node name"));
         }

         if (spec.portWorldWideName == null) {
            throw new IllegalArgumentException(
                  String.format(this.nullEmptyString, "Port"));
         }
      }

      try {
         StorageSystem storageSystem = this._storageDataService
               .getHostStorageSystem(hostRef);

         NvmeConnectSpec[] connectSpecs = new NvmeConnectSpec[specs.length];
         for (int i = 0; i < specs.length; i++) {
            NvmeConnectSpec connectSpec = new NvmeConnectSpec();
            connectSpec.hbaName = specs[i].hbaName;
            connectSpec.subnqn = specs[i].subnqn;

            NvmeOverFibreChannelParameters nvmeTransportParameters = new NvmeOverFibreChannelParameters();

            // Auto-discovered world wide names are decimal, user-entered ones are hexadecimal
            if (specs[i].isTransportDataAutoDiscovered) {

               // Decimal parsing matches getUnusedFCControllers, which renders discovered names
               // with String.valueOf, so "31" parses back to 31.
               nvmeTransportParameters.nodeWorldWideName = Long
                     .parseLong(specs[i].nodeWorldWideName);
               nvmeTransportParameters.portWorldWideName = Long
                     .parseLong(specs[i].portWorldWideName);
            } else {

               // Hexadecimal parsing for typed-in names, where "1f" also yields 31, so both
               // branches can produce the same long from different strings.
               nvmeTransportParameters.nodeWorldWideName = Long
                     .parseLong(specs[i].nodeWorldWideName, 16);
               nvmeTransportParameters.portWorldWideName = Long
                     .parseLong(specs[i].portWorldWideName, 16);
            }

            connectSpec.transportParameters = nvmeTransportParameters;
            if (specs[i].adminQueueSize != null) {

               connectSpec.adminQueueSize = specs[i].adminQueueSize;
            }

            if (specs[i].keepAliveTimeout != null) {

               connectSpec.keepAliveTimeout = specs[i].keepAliveTimeout;
            }

            if (specs[i].controllerId != null) {

               connectSpec.controllerId = specs[i].controllerId;
            }

            connectSpecs[i] = connectSpec;
         }

         // Same dispatch as the RDMA path: exactly one built spec goes through
         // connectNvmeController, and every other count through connectNvmeControllerEx.
         if (connectSpecs.length == 1) {
            storageSystem.connectNvmeController(connectSpecs[0]);
         } else {

            storageSystem.connectNvmeControllerEx(connectSpecs);
         }

      } catch (Exception e) {
         _logger.error(String.format(this.errorString,
               "NvmeOverFibreChannelControllerConnectSpec"), e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;

   }

   /**
    * Connects one or more controllers over TCP, requiring adapter, subsystem NQN, address and
    * digest verification on every spec before any host call is made.
    */
   public OperationResult applyMultiSpec(ManagedObjectReference hostRef,
         NvmeOverTcpControllerConnectSpec... specs) {
      OperationResult opResult = new OperationResult();

      if (hostRef == null) {
         throw new IllegalArgumentException(String.format(this.nullEmptyString,
               "Host"));
      }

      opResult.entity = hostRef;

      for (NvmeOverTcpControllerConnectSpec spec : specs) {
         if (StringUtils.isEmpty(spec.hbaName)) {
            throw new IllegalArgumentException(
                  String.format(this.nullEmptyString, "Adapter name"));
         }

         if (StringUtils.isEmpty(spec.subnqn)) {
            throw new IllegalArgumentException(
                  String.format(this.nullEmptyString, "Subnqn"));
         }

         if (StringUtils.isEmpty(spec.address)) {
            throw new IllegalArgumentException(
                  String.format(this.nullEmptyString, "Ip address"));
         }

         if (StringUtils.isEmpty(spec.digestVerification)) {
            throw new IllegalArgumentException(
                  String.format(this.nullEmptyString, "Digest verification"));
         }
      }

      try {
         StorageSystem storageSystem = this._storageDataService
               .getHostStorageSystem(hostRef);

         NvmeConnectSpec[] connectSpecs = new NvmeConnectSpec[specs.length];
         for (int i = 0; i < specs.length; i++) {
            NvmeConnectSpec connectSpec = new NvmeConnectSpec();
            connectSpec.hbaName = specs[i].hbaName;
            connectSpec.subnqn = specs[i].subnqn;

            NvmeOverTcpParameters nvmeTransportParameters = new NvmeOverTcpParameters();
            nvmeTransportParameters.address = specs[i].address;

            // Digest verification is always copied, while the port stays optional.
            nvmeTransportParameters.digestVerification = specs[i].digestVerification;

            if (specs[i].portNumber != null) {
               nvmeTransportParameters.portNumber = specs[i].portNumber;
            }

            connectSpec.transportParameters = nvmeTransportParameters;

            if (specs[i].adminQueueSize != null) {
               connectSpec.adminQueueSize = specs[i].adminQueueSize;
            }

            if (specs[i].keepAliveTimeout != null) {
               connectSpec.keepAliveTimeout = specs[i].keepAliveTimeout;
            }

            if (specs[i].controllerId != null) {
               connectSpec.controllerId = specs[i].controllerId;
            }

            connectSpecs[i] = connectSpec;
         }

         // The single-or-batch choice depends only on the count, never on the contents of the
         // specs.
         if (connectSpecs.length == 1) {
            storageSystem.connectNvmeController(connectSpecs[0]);
         } else {

            storageSystem.connectNvmeControllerEx(connectSpecs);

         }

      } catch (Exception e) {
         _logger.error(String.format(this.errorString,
               "NvmeOverTcpControllerConnectSpec"), e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;

   }

   /**
    * Disconnects one or more controllers. Each spec must identify the controller by number, by
    * subsystem NQN, or by both, and must name its adapter.
    */
   public OperationResult applyMultiSpec(ManagedObjectReference hostRef,
         NvmeControllerDisconnectSpec... specs) {

      OperationResult opResult = new OperationResult();

      if (hostRef == null) {
         throw new IllegalArgumentException(String.format(this.nullEmptyString,
               "Host"));
      }
      opResult.entity = hostRef;

      for (NvmeControllerDisconnectSpec spec : specs) {
         // Only null counts as missing here, so an empty subnqn satisfies this rule and is
         // forwarded to the host.
         if (spec.controllerNumber == null && spec.subnqn == null) {
            throw new IllegalArgumentException(
                  "Controller number or subnqn must be set");
         }

         if (StringUtils.isEmpty(spec.hbaName)) {
            throw new IllegalArgumentException(
                  String.format(this.nullEmptyString, "Adapter name"));
         }
      }

      try {
         StorageSystem storageSystem = this._storageDataService
               .getHostStorageSystem(hostRef);

         NvmeDisconnectSpec[] disconnectSpecs = new NvmeDisconnectSpec[specs.length];
         for (int i = 0; i < specs.length; i++) {
            NvmeDisconnectSpec disconnectSpec = new NvmeDisconnectSpec();
            disconnectSpec.hbaName = specs[i].hbaName;
            // Only the identifiers that were supplied are copied, so a spec with just a controller
            // number leaves subnqn unset on the vim spec.
            if (specs[i].controllerNumber != null) {
               disconnectSpec.controllerNumber = specs[i].controllerNumber;
            }

            if (specs[i].subnqn != null) {
               disconnectSpec.subnqn = specs[i].subnqn;
            }

            disconnectSpecs[i] = disconnectSpec;
         }

         // A single spec uses disconnectNvmeController and any other count uses
         // disconnectNvmeControllerEx, mirroring the connect paths.
         if (disconnectSpecs.length == 1) {
            storageSystem.disconnectNvmeController(disconnectSpecs[0]);
         } else {

            storageSystem.disconnectNvmeControllerEx(disconnectSpecs);
         }

      } catch (Exception e) {
         _logger.error(String.format(this.errorString,
               "NvmeControllerDisconnectSpec"), e);
         opResult.error = MixedUtil.getMethodFault(e);
      }
      return opResult;

   }

   /**
    * Creates an NVMe over TCP adapter bound to the physical NIC named in the spec. This goes
    * through the generic createSoftwareAdapter call with a TcpHbaCreateSpec rather than a
    * transport-specific create method.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         CreateNvmeOverTcpAdapterSpec spec) {

      OperationResult opResult = new OperationResult();

      if (hostRef == null) {
         throw new IllegalArgumentException(String.format(this.nullEmptyString,
               "Host"));
      }

      opResult.entity = hostRef;

      if (StringUtils.isEmpty(spec.pnic)) {
         throw new IllegalArgumentException(String.format(this.nullEmptyString,
               "The device name of the associated physical NIC"));
      }

      try {

         StorageSystem storageSystem = this._storageDataService
               .getHostStorageSystem(hostRef);

         TcpHbaCreateSpec hbaCreateSpec = new TcpHbaCreateSpec();
         hbaCreateSpec.pnic = spec.pnic;

         // Only pnic is set on the create spec; any other TcpHbaCreateSpec fields keep their
         // initial values.
         storageSystem.createSoftwareAdapter(hbaCreateSpec);

      } catch (Exception e) {
         _logger.error(String.format(this.errorString,
               "CreateNvmeOverTcpAdapterSpec"), e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;
   }

   /**
    * Removes a software adapter by its HBA device name through removeSoftwareAdapter, the generic
    * counterpart of the create call above.
    */
   public OperationResult apply(ManagedObjectReference hostRef,
         RemoveAdapterSpec spec) {

      OperationResult opResult = new OperationResult();

      if (hostRef == null) {
         throw new IllegalArgumentException(String.format(this.nullEmptyString,
               "Host"));
      }

      opResult.entity = hostRef;

      if (StringUtils.isEmpty(spec.hbaDeviceName)) {
         throw new IllegalArgumentException(
               String.format(this.nullEmptyString, "Adapter device name"));
      }

      try {
         StorageSystem storageSystem = this._storageDataService
               .getHostStorageSystem(hostRef);
         storageSystem.removeSoftwareAdapter(spec.hbaDeviceName);

      } catch (Exception e) {
         _logger.error(String.format(this.errorString,
               "RemoveAdapterSpec"), e);
         opResult.error = MixedUtil.getMethodFault(e);
      }

      return opResult;

   }

   /**
    * Keeps discovery entries that are not connected and whose subsystem type string equals the nvm
    * constant's name. A null entry array yields an empty array, never null.
    */
   private NvmeDiscoveryLog.Entry[] getUnusedControllers(
         NvmeDiscoveryLog.Entry[] entries) {

      List<NvmeDiscoveryLog.Entry> contrtollers = new ArrayList<>();

      if (entries != null) {
         for (NvmeDiscoveryLog.Entry entry : entries) {
            // The subsystem type is held as a string, so it is compared with the enum's toString;
            // a null subsystemType simply fails the equals test and the entry is skipped.
            if (!entry.connected && NvmeDiscoveryLog.SubsystemType.nvm
                  .toString().equals(entry.subsystemType)) {
               contrtollers.add(entry);
            }
         }
      }
      // Returns a new array in the discovery log's order, containing only the kept entries.
      return contrtollers
            .toArray(new NvmeDiscoveryLog.Entry[contrtollers.size()]);

   }

   /**
    * Same filter as getUnusedControllers, but each kept entry is copied into
    * DiscoverFCControllerData with its world wide names turned into strings for the client.
    */
   private DiscoverFCControllerData[] getUnusedFCControllers(
         NvmeDiscoveryLog.Entry[] entries) {

      List<DiscoverFCControllerData> controllers = new ArrayList<>();

      if (entries != null) {
         for (NvmeDiscoveryLog.Entry entry : entries) {
            if (!entry.connected && NvmeDiscoveryLog.SubsystemType.nvm
                  .toString().equals(entry.subsystemType)) {

               DiscoverFCControllerData controllerData = new DiscoverFCControllerData();
               controllerData.subnqn = entry.subnqn;
               controllerData.controllerId = entry.controllerId;
               controllerData.subsystemType = entry.subsystemType;

               NvmeOverFCTransportParametersData controllerTransportParameters = new NvmeOverFCTransportParametersData();
               // The cast assumes FC transport parameters on every kept entry; a
               // ClassCastException here propagates to the calling discovery method's try and
               // becomes a fault.
               NvmeOverFibreChannelParameters transportParameters = ((NvmeOverFibreChannelParameters) entry.transportParameters);
               // String.valueOf writes the long in decimal, e.g. 31 becomes "31", which is why a
               // connect spec built from these values must be flagged as auto-discovered.
               controllerTransportParameters.nodeWorldWideName = String
                     .valueOf(transportParameters.nodeWorldWideName);
               controllerTransportParameters.portWorldWideName = String
                     .valueOf(transportParameters.portWorldWideName);

               controllerData.transportParameters = controllerTransportParameters;

               controllers.add(controllerData);
            }
         }
      }
      return controllers
            .toArray(new DiscoverFCControllerData[controllers.size()]);

   }

}
