/*
 * A declared type: a TypeId, plus the declared object for MANAGED, ENUM and DATA. The array,
 * optional and secret flags can be set after construction but never cleared.
 */
package emitters.model;

import java.nio.charset.StandardCharsets;

/**
 * A declared type: a primitive, or the object it names.
 */
public class VmodlDecl {

   /**
    * Order matters: isPrimitive uses the BOOLEAN to METHODNAME range, and ModelLoader accepts
    * everything up to ANY as a keyword. Reordering changes both.
    */
   public enum TypeId {
      VOID,
      BOOLEAN,
      BYTE,
      SHORT,
      INT,
      LONG,
      FLOAT,
      DOUBLE,
      STRING,
      DATETIME,
      URI,
      BINARY,
      TYPENAME,
      PROPPATH,
      METHODNAME,
      ANY,
      MANAGED,
      ENUM,
      DATA,
   }

   public VmodlDecl(TypeId typeId) {
      this(typeId, null);
   }

   public VmodlDecl(TypeId typeId, VmodlObject object) {
      _typeId = typeId;
      _object = object;
   }

   public TypeId getTypeId() { return _typeId; }

   public VmodlObject getObject() { return _object; }

   public boolean isArray() { return _array; }

   public void setArray() { _array = true; }

   public boolean isOptional() { return _optional; }

   public void setOptional() { _optional = true; }

   public boolean isSecret() { return _secret; }

   public void setSecret() { _secret = true; }

   /**
    * BOOLEAN to METHODNAME, the types that carry a plain value.
    */
   public boolean isPrimitive() {
      // STRING and DATETIME are primitive. VOID, ANY and DATA are not.
      return _typeId.compareTo(TypeId.BOOLEAN) >= 0 && _typeId.compareTo(TypeId.METHODNAME) <= 0;
   }

   public static byte[] toBytes(String text) {
      // UTF-8 makes the bytes independent of the platform's default charset.
      return text.getBytes(StandardCharsets.UTF_8);
   }

   private final TypeId _typeId;
   private final VmodlObject _object;
   private boolean _array;
   private boolean _optional;
   private boolean _secret;
}
