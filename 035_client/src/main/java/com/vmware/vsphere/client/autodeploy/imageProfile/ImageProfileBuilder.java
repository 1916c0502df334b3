/*
 * Builds an ImageProfile data object through chained setters, starting either from fresh defaults
 * or from an existing profile's fields. The no-argument constructor stamps both timestamps with
 * the current time, marks the profile writable and assigns a random UUID as its id. The copying
 * constructor takes every field as it is, nulls included. build() fills a missing name, vendor or
 * author with an empty string and a missing timestamp with the current time; the other fields pass
 * through unchanged.
 */
package com.vmware.vsphere.client.autodeploy.imageProfile;

import com.vmware.vim.binding.imagebuilder.pkg.ComponentSpec;
import com.vmware.vim.binding.imagebuilder.pkg.ImageProfile;

import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Builder for ImageProfile objects.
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

   public ImageProfileBuilder() {
      _created = Calendar.getInstance();
      _lastModified = Calendar.getInstance();
      _readOnly = false;
      // Each new builder gets a distinct random id unless profileId replaces it.
      _profileId = UUID.randomUUID().toString();
   }

   /**
    * Fields are assigned by reference, so the vib list array and Calendar objects are shared with
    * the source profile; changing them through either object affects both.
    */
   public ImageProfileBuilder(ImageProfile profile) {
      _name = profile.name;
      _vendor = profile.vendor;
      _author = profile.author;
      _created = profile.whenCreated;
      _lastModified = profile.whenLastModified;
      _description = profile.description;
      _readOnly = profile.read_only;
      _vibList = profile.viblist;
      _acceptanceLevel = profile.acceptanceLevel;
      // Unlike the no-argument constructor, which leaves the serial number at 0, this keeps the
      // source's serial number.
      _serialNo = profile.serialno;
      _profileId = profile.profileId;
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

   /**
    * Each call creates a new ImageProfile. The array and Calendar fields are handed over by
    * reference, so profiles built from one builder share them.
    */
   public ImageProfile build() {
      ImageProfile result = new ImageProfile();
      result.name = StringUtils.defaultString(_name);
      result.vendor = StringUtils.defaultString(_vendor);
      result.author = StringUtils.defaultString(_author);
      // A null timestamp is replaced when build runs, not when the builder is created, so separate
      // builds may get different times.
      result.whenCreated = (_created == null ?  Calendar.getInstance() : _created);
      result.whenLastModified = (_lastModified == null ? Calendar.getInstance() : _lastModified);
      result.description = _description;
      result.read_only = _readOnly;
      result.viblist = _vibList;
      result.acceptanceLevel = _acceptanceLevel;
      result.serialno = _serialNo;
      result.profileId = _profileId;
      return result;
   }
}
