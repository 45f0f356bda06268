/*
 * A method parameter. It adds nothing to Field but keeps parameters a distinct type.
 */
package emitters.model;

public class Parameter extends Field {

   public Parameter(String name, VmodlDecl decl, Version version, boolean internal) {
      super(name, decl, version, internal);
   }
}
