/*
 * Assembles an ImageProfile either from scratch or by copying an existing one, then lets chained
 * setters override single fields before build() produces a new ImageProfile. Every setter only
 * stores its argument and returns the same builder, so calls chain in any order. build() reads the
 * fields only at the end, so the last setter call for a field wins.
 */
package com.vmware.vsphere.client.h5.autodeploy.imageProfile;

import com.vmware.vim.binding.imagebuilder.pkg.ComponentSpec;
import com.vmware.vim.binding.imagebuilder.pkg.ImageProfile;

import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Image profile builder.
 */
public final class ImageProfileBuilder {

   private String _name;
   private String _vendor;
   private String _author;
   private Calendar _created;
   private Calendar _lastModified;
   private String _description;
   private boolean _readOnly;
   private ComponentSpec[] _vibList;
   private String _acceptanceLevel;
   private int _serialNo;
   private String _profileId;

   /**
    * A fresh profile gets both timestamps set to now, read-only off and a random UUID string as
    * its id; name, vendor, author and description stay null until set.
    */
   public ImageProfileBuilder() {
      _created = Calendar.getInstance();
      _lastModified = Calendar.getInstance();
      _readOnly = false;
      // Create a unique id for the image profile that was not created from a
      // profile.
      _profileId = UUID.randomUUID().toString();
   }

   /**
    * Assigns each field of p by reference, so the built profile shares p's Calendar and viblist
    * objects; a null p throws NullPointerException.
    */
   public ImageProfileBuilder(ImageProfile p) {
      _name = p.name;
      _vendor = p.vendor;
      _author = p.author;
      _created = p.whenCreated;
      _lastModified = p.whenLastModified;
      _description = p.description;
      _readOnly = p.read_only;
      _vibList = p.viblist;
      _acceptanceLevel = p.acceptanceLevel;
      _serialNo = p.serialno;
      _profileId = p.profileId;
   }

   public ImageProfileBuilder name(String val) {
      this._name = val;
      return this;
   }

   public ImageProfileBuilder vendor(String val) {
      this._vendor = val;
      return this;
   }

   public ImageProfileBuilder author(String val) {
      this._author = val;
      return this;
   }

   public ImageProfileBuilder created(Calendar val) {
      this._created = val;
      return this;
   }

   public ImageProfileBuilder lastModified(Calendar val) {
      this._lastModified = val;
      return this;
   }

   public ImageProfileBuilder description(String val) {
      this._description = val;
      return this;
   }

   public ImageProfileBuilder readOnly(boolean val) {
      this._readOnly = val;
      return this;
   }

   public ImageProfileBuilder vibList(ComponentSpec[] val) {
      this._vibList = val;
      return this;
   }

   public ImageProfileBuilder acceptanceLevel(String val) {
      this._acceptanceLevel = val;
      return this;
   }

   public ImageProfileBuilder serialNo(int val) {
      this._serialNo = val;
      return this;
   }

   public ImageProfileBuilder profileId(String val) {
      this._profileId = val;
      return this;
   }

   public ImageProfile build() {
      ImageProfile result = new ImageProfile();

      // Null name, vendor and author become empty strings here, while description, acceptance
      // level and viblist pass through as they are, possibly null.
      result.name = StringUtils.defaultString(_name);
      result.vendor = StringUtils.defaultString(_vendor);
      result.author = StringUtils.defaultString(_author);
      // A null timestamp, e.g. after copying a profile whose whenCreated was null or after
      // created(null), is replaced by the current time when build() runs.
      result.whenCreated = _created == null ? Calendar.getInstance() : _created;
      result.whenLastModified =
            _lastModified == null ? Calendar.getInstance() : _lastModified;
      result.description = _description;
      result.read_only = _readOnly;
      result.viblist = _vibList;
      result.acceptanceLevel = _acceptanceLevel;
      result.serialno = _serialNo;
      result.profileId = _profileId;

      return result;
   }
}
