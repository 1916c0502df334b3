/*
 * Fluent builder that fills one StoragePathData, typically for formatting helpers such as
 * formatPathRuntimeName. The constructor creates an empty Path so the LUN, channel, target and
 * name setters can write straight into it. Those setters must therefore run before setNullPath,
 * because they go through the path. build returns the same instance the setters change, not a
 * copy, so later setter calls also alter an object already built.
 */
package com.vmware.vsphere.client.h5.storage.util;

import com.vmware.vim.binding.vim.host.BlockHba;
import com.vmware.vim.binding.vim.host.HostBusAdapter;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.TargetTransport;
import com.vmware.vsphere.client.storage.adapters.StoragePathData;

public class StoragePathDataBuilder {

   private StoragePathData _pathData = new StoragePathData();

   public StoragePathDataBuilder() {
      _pathData.path = new PlugStoreTopology.Path();
   }

   public StoragePathDataBuilder setLunNumber(Integer lunNumber) {
      _pathData.path.lunNumber = lunNumber;
      return this;
   }

   public StoragePathDataBuilder setChannelNumber(Integer channelNumber) {
      _pathData.path.channelNumber = channelNumber;
      return this;
   }

   public StoragePathDataBuilder setTargetNumber(Integer targetNumber) {
      _pathData.path.targetNumber = targetNumber;
      return this;
   }

   public StoragePathDataBuilder setHba(HostBusAdapter hba) {
      _pathData.pathHba = hba;
      return this;
   }

   /**
    * Replaces any adapter set by setHba with a new BlockHba that carries only the device name.
    */
   public StoragePathDataBuilder setBlockHba(String deviceName) {
      _pathData.pathHba = new BlockHba();
      _pathData.pathHba.device = deviceName;
      return this;
   }

   public StoragePathDataBuilder setNullPath() {
      _pathData.path = null;
      return this;
   }

   public StoragePathDataBuilder setName(String pathName) {
      _pathData.path.name = pathName;
      return this;
   }

   public StoragePathDataBuilder setIsWorkingPath(Boolean isWorkingPath) {
      _pathData.isWorkingPath = isWorkingPath;
      return this;
   }

   public StoragePathDataBuilder setPathState(String pathState) {
      _pathData.pathState = pathState;
      return this;
   }

   public StoragePathDataBuilder setPathTargetTransport(TargetTransport transport) {
      // Each call creates a fresh Target holding only the transport.
      _pathData.pathTarget = new PlugStoreTopology.Target();
      _pathData.pathTarget.transport = transport;
      return this;
   }

   public StoragePathDataBuilder setPathLun(String canonicalName) {
      // Each call replaces the LUN with a new ScsiLun that carries only the canonical name.
      _pathData.pathLun = new ScsiLun();
      _pathData.pathLun.canonicalName = canonicalName;
      return this;
   }

   public StoragePathData build() {
      return _pathData;
   }
}
