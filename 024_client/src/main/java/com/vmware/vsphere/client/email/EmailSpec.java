/*
 * Data object describing an email message: sender, one or more recipients, subject, body text, and
 * attachments held as raw byte arrays.
 */
package com.vmware.vsphere.client.email;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.creates;
import com.vmware.vise.core.model.data;

import java.util.ArrayList;

@data
@creates("Email")
public class EmailSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String from;
   public String[] to;   
   public String subject;
   public String body;   
   public ArrayList<byte[]> attachments;
}
