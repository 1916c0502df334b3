/*
 * Mutable result for one host that carries availability for remediation, status text, icon and
 * messages. Utility code fills it through setters, and callers read it through getters.
 */
package com.vmware.vsphere.client.hostprofile.data.h5.remediate;

import java.util.ArrayList;
import java.util.List;

/**
 * Data containing host remediation result data.
 */
public class HostRemediateResult {
   /**
    * Defaults to false until setIsHostAvailableForRemediation is called.
    */
   private boolean _isHostAvailableForRemediation;

   private String _statusText;

   private String _statusIcon;

   /**
    * Starts as an empty list, so getMessages is non-null unless setMessages is given null. The
    * getter returns this same list, so changes by callers change the result.
    */
   private List<String> _messages = new ArrayList<String>();

   public HostRemediateResult() {
   }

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

   /**
    * Replaces the list reference without copying it.
    */
   public void setMessages(List<String> messages) {
      this._messages = messages;
   }
   
   public boolean isHostAvailableForRemediation() {
      return _isHostAvailableForRemediation;
   }

   public void setIsHostAvailableForRemediation(
         final boolean isHostAvailableForRemediation) {
      _isHostAvailableForRemediation = isHostAvailableForRemediation;
   }

}
