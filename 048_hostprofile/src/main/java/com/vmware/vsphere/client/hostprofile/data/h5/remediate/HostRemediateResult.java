/*
 * Mutable precheck outcome for one host, filled in through setters. It records whether the host
 * can be remediated, a status text and icon, and a list of messages.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import java.util.ArrayList;
import java.util.List;

public class HostRemediateResult {
   private boolean _isHostAvailableForRemediation;
   private String _statusText;
   private String _statusIcon;
   /**
    * Starts as an empty list, so getMessages returns null only if setMessages was given null. The
    * getter returns the live list, so callers can add messages to it directly.
    */
   private List<String> _messages = new ArrayList<String>();

   public String getStatusText() {
      return _statusText;
   }

   public void setStatusText(String statusText) {
      this._statusText = statusText;
   }

   public String getStatusIcon() {
      return _statusIcon;
   }

   public void setStatusIcon(String statusIcon) {
      this._statusIcon = statusIcon;
   }

   public List<String> getMessages() {
      return _messages;
   }

   public void setMessages(List<String> messages) {
      this._messages = messages;
   }

   public boolean isHostAvailableForRemediation() {
      return _isHostAvailableForRemediation;
   }

   public void setIsHostAvailableForRemediation(boolean isHostAvailableForRemediation) {
      this._isHostAvailableForRemediation = isHostAvailableForRemediation;
   }


}
