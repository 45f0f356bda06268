/*
 * Adapts one JSON type node to RawObject. Most attributes are read from the node on each call
 * through path(), so a missing key yields a default: false for flags and null for comment or
 * internalBefore. Package, container-qualified class name, internal flag and source file are fixed
 * at construction.
 */
package emitters.backend;

import com.fasterxml.jackson.databind.JsonNode;

import emitters.Versions;
import emitters.model.Version;
import emitters.model.raw.RawObject;

/**
 * One object declaration of a JSON model file.
 */
class JsonRawObject extends RawObject {

   JsonRawObject(JsonNode node, String package_, String containerClassName, boolean internal,
                 String source) {
      _node = node;
      _package = package_;
      // getName reads _node, so _node must be assigned first. Container "Outer" and name "Inner"
      // give "Outer.Inner".
      _fullClassName = containerClassName == null ? getName() : containerClassName + "." + getName();
      _internal = internal;
      _source = source;
   }

   @Override
   public String getName() { return _node.path("name").asText(); }

   @Override
   public String getPackage() { return _package; }

   /**
    * Defaults to the full class name without dots.
    */
   @Override
   public String getWsdlName() { return _node.path("wsdlName").asText(_fullClassName.replace(".", "")); }

   @Override
   public String getComment() { return _node.path("comment").asText(null); }

   /**
    * A missing key reads as false here and in the other boolean getters.
    */
   @Override
   public boolean isDeprecated() { return _node.path("deprecated").asBoolean(); }

   @Override
   public boolean isUndocumented() { return _node.path("undocumented").asBoolean(); }

   /**
    * Marked internal, or behind a feature that the switch table disables.
    */
   @Override
   public boolean isInternal() { return _internal; }

   @Override
   public Version internalBefore() {
      // The version is resolved on each call. An unknown name throws, so this depends on the
      // versions being loaded already.
      String name = _node.path("internalBefore").asText(null);
      return name == null ? null : Versions.getVersion(name);
   }

   @Override
   public boolean isFault() { return _node.path("fault").asBoolean(); }

   @Override
   public boolean isSessionSpecific() { return _node.path("sessionSpecific").asBoolean(); }

   @Override
   public String getQualifiedName() {
      // An empty package adds no leading dot. Package "vim" with class "Outer.Inner" gives
      // "vim.Outer.Inner".
      return _package.isEmpty() ? _fullClassName : _package + "." + _fullClassName;
   }

   @Override
   public String getSource() { return _source; }

   private final JsonNode _node;
   private final String _package;
   private final String _fullClassName;
   private final boolean _internal;
   private final String _source;
}
