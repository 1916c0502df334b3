/*
 * Declares the reads that a source of one host's configuration must offer. Each returns a vSphere
 * binding object, or an array for the file-system mounts, that either describes part of the host's
 * setup or is a manager object for it. Every method throws the checked HostDataRetrieverException,
 * so each caller must catch or declare it. Which host is read, and how, is left to the
 * implementing class.
 */
package com.vmware.vsphere.client.host;

import com.vmware.vim.binding.vim.EnvironmentBrowser;
import com.vmware.vim.binding.vim.host.BootDeviceSystem;
import com.vmware.vim.binding.vim.host.CpuSchedulerSystem;
import com.vmware.vim.binding.vim.host.DateTimeSystem;
import com.vmware.vim.binding.vim.host.DnsConfig;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.ImageConfigManager;
import com.vmware.vim.binding.vim.host.MemoryManagerSystem;

/**
 * Reads the configuration data of one host. Every getter reports its failure as a
 * {@link HostDataRetrieverException} whose cause is the original exception.
 */
public interface HostDataRetriever {

   DnsConfig getDnsConfig() throws HostDataRetrieverException;

   EnvironmentBrowser getEnvironmentBrowser() throws HostDataRetrieverException;

   CpuSchedulerSystem.HyperThreadScheduleInfo getHyperThreadScheduleInfo()
         throws HostDataRetrieverException;

   DateTimeSystem getDateTimeSystem() throws HostDataRetrieverException;

   ImageConfigManager getImageConfigManager() throws HostDataRetrieverException;

   FileSystemMountInfo[] getFileSystemMountInfo() throws HostDataRetrieverException;

   BootDeviceSystem getBootDeviceSystem() throws HostDataRetrieverException;

   MemoryManagerSystem.ServiceConsoleReservationInfo getServiceConsoleReservationInfo()
         throws HostDataRetrieverException;
}
