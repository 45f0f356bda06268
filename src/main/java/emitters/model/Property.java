/*
 * A property of a data or managed object. Its wire name is its plain name.
 */
package emitters.model;

public class Property extends Field {

   public Property(String name, VmodlDecl decl, Version version, boolean internal) {
      super(name, decl, version, internal);
   }

   public String getWsdlName() { return getName(); }
}
