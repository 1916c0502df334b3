/*
 * Sorts host connection results into one array per fault category, so a caller can group hosts by
 * what went wrong. The classifying constructor walks the input once and files each entry by the
 * runtime class of its error. It then turns every list into an array. An empty category becomes a
 * zero-length array, never null.
 */
package com.vmware.vsphere.client.h5.host.hci.model;

import com.vmware.vim.binding.vim.Datacenter.BasicConnectInfo;
import com.vmware.vim.binding.vim.fault.AlreadyConnected;
import com.vmware.vim.binding.vim.fault.ConflictingDatastoreFound;
import com.vmware.vim.binding.vim.fault.HostConnectFault;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.NoHost;
import com.vmware.vim.binding.vim.fault.NotSupportedHost;
import com.vmware.vim.binding.vim.fault.SSLDisabledFault;
import com.vmware.vim.binding.vim.fault.SSLVerifyFault;

import java.util.ArrayList;
import java.util.List;

public class HostConnectionData {

   /**
    * Entries whose error is null, meaning the connection check reported no fault.
    */
   public BasicConnectInfo[] noErrors;
   public BasicConnectInfo[] connectError;
   public BasicConnectInfo[] loginError;
   public BasicConnectInfo[] notSupportedError;
   public BasicConnectInfo[] alreadyConnectedError;
   public BasicConnectInfo[] sslDisabledError;
   public BasicConnectInfo[] sslVerificationError;
   public BasicConnectInfo[] noHostError;
   public BasicConnectInfo[] conflictDatastoreError;
   /**
    * Entries whose error is non-null but matches none of the fault classes tested in the
    * constructor.
    */
   public BasicConnectInfo[] otherError;

   /**
    * Leaves every array null, unlike the other constructor, which always fills all ten fields.
    */
   public HostConnectionData() {}

   /**
    * Example: for three inputs, one with no error, one with an SSLVerifyFault and one with an
    * InvalidLogin, noErrors, sslVerificationError and loginError each get length 1. The other
    * seven arrays are empty.
    */
   public HostConnectionData(BasicConnectInfo[] basicConnectInfos) {
      List<BasicConnectInfo> sslVerificationHosts = new ArrayList<BasicConnectInfo>();
      List<BasicConnectInfo> sslDisabledHosts = new ArrayList<BasicConnectInfo>();
      List<BasicConnectInfo> alreadyConnectedHosts = new ArrayList<BasicConnectInfo>();
      List<BasicConnectInfo> notSupportedHosts = new ArrayList<BasicConnectInfo>();
      List<BasicConnectInfo> loginErrorHosts = new ArrayList<BasicConnectInfo>();
      List<BasicConnectInfo> connectionErrorHosts = new ArrayList<BasicConnectInfo>();
      List<BasicConnectInfo> conflictDatastore = new ArrayList<BasicConnectInfo>();
      List<BasicConnectInfo> noHosts = new ArrayList<BasicConnectInfo>();
      List<BasicConnectInfo> other = new ArrayList<BasicConnectInfo>();
      List<BasicConnectInfo> okHosts = new ArrayList<BasicConnectInfo>();

      // A null input array throws NullPointerException here. Each entry lands in exactly one list,
      // and each list keeps the input order.
      for (BasicConnectInfo basicConnectInfo : basicConnectInfos) {
         if (basicConnectInfo.error != null) {
            // The first matching instanceof test wins, so the order of the checks decides the
            // category. Moving a broader check up would pull entries out of the narrower
            // categories below it.
            if (basicConnectInfo.error instanceof SSLVerifyFault) {
               sslVerificationHosts.add(basicConnectInfo);
            } else if (basicConnectInfo.error instanceof SSLDisabledFault) {
               sslDisabledHosts.add(basicConnectInfo);
            } else if (basicConnectInfo.error instanceof AlreadyConnected) {
               alreadyConnectedHosts.add(basicConnectInfo);
            } else if (basicConnectInfo.error instanceof NotSupportedHost) {
               notSupportedHosts.add(basicConnectInfo);
            } else if (basicConnectInfo.error instanceof InvalidLogin) {
               loginErrorHosts.add(basicConnectInfo);
            } else if (basicConnectInfo.error instanceof NoHost) {
               noHosts.add(basicConnectInfo);
            } else if (basicConnectInfo.error instanceof HostConnectFault) {
               connectionErrorHosts.add(basicConnectInfo);
            } else if (basicConnectInfo.error instanceof ConflictingDatastoreFound) {
               conflictDatastore.add(basicConnectInfo);
            } else {
               other.add(basicConnectInfo);
            }
         } else {
            okHosts.add(basicConnectInfo);
         }
      }

      // Passing a zero-length array to toArray makes the result a correctly typed array, sized to
      // the list, including size 0.
      this.sslVerificationError = sslVerificationHosts.toArray(new BasicConnectInfo[0]);
      this.sslDisabledError = sslDisabledHosts.toArray(new BasicConnectInfo[0]);
      this.alreadyConnectedError = alreadyConnectedHosts.toArray(new BasicConnectInfo[0]);
      this.notSupportedError = notSupportedHosts.toArray(new BasicConnectInfo[0]);
      this.loginError = loginErrorHosts.toArray(new BasicConnectInfo[0]);
      this.connectError = connectionErrorHosts.toArray(new BasicConnectInfo[0]);
      this.noHostError = noHosts.toArray(new BasicConnectInfo[0]);
      this.conflictDatastoreError = conflictDatastore.toArray(new BasicConnectInfo[0]);
      this.otherError = other.toArray(new BasicConnectInfo[0]);
      this.noErrors = okHosts.toArray(new BasicConnectInfo[0]);
   }
}
