/*
 * Static registry of the loaded model's versions, keyed by vmodl name, plus the version the run
 * targets. ModelLoader fills it and clears it at the start of each load. Lookups throw instead of
 * returning null, so an unknown name in a model file or on the command line stops the run.
 * initDigest also lives here.
 */
package emitters;

import emitters.model.Version;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The versions of the loaded model and the one the run generates for.
 */
public class Versions {

   public static Version getTargetVersion() {
      return _targetVersion;
   }

   public static void setTargetVersion(String name) {
      // An unknown name throws before assignment, leaving the previous target unchanged.
      _targetVersion = getVersion(name);
   }

   public static Version getVersion(String name) {
      Version version = _versions.get(name);
      if (version == null) {
         throw new IllegalArgumentException("Unknown version: " + name);
      }
      return version;
   }

   public static void addVersion(Version version) {
      // A later version with the same vmodl name replaces the earlier one.
      _versions.put(version.getVmodlName(), version);
   }

   public static void clear() {
      _versions.clear();
      _targetVersion = null;
   }

   /**
    * A new MD5 digest.
    */
   public static MessageDigest initDigest() {
      try {
         return MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
         // Every Java platform must support MD5, so this is not expected in practice.
         throw new IllegalStateException(e);
      }
   }

   private static final Map<String, Version> _versions = new HashMap<String, Version>();
   private static Version _targetVersion;
}
