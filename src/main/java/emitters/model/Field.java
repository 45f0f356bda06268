package emitters.model;

/**
 * A named, typed member: a property or a parameter.
 */
public class Field implements VmodlApi {

   /**
    * Such a field has no version and is not internal.
    */
   public Field(String name, VmodlDecl decl) {
      this(name, decl, null, false);
   }

   /**
    * Versioned or internal fields come only through subclasses, namely Property and Parameter.
    */
   protected Field(String name, VmodlDecl decl, Version version, boolean internal) {
      _name = name;
      _decl = decl;
      _version = version;
      _internal = internal;
   }

   @Override
   public String getName() { return _name; }

   public VmodlDecl getDecl() { return _decl; }

   @Override
   public Version getVersion() { return _version; }

   @Override
   public boolean isInternal() { return _internal; }

   private final String _name;
   private final VmodlDecl _decl;
   private final Version _version;
   private final boolean _internal;
}
