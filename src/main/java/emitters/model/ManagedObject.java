/*
 * A managed object with its methods kept in insertion order. ModelLoader adds them in JSON order
 * during resolve. getMethodList returns the live list.
 */
package emitters.model;

import emitters.model.raw.RawObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A managed object; its properties are ManagedProperty instances.
 */
public class ManagedObject extends VmodlObject {

   public ManagedObject(RawObject raw, VmodlObject container) {
      super(raw, container);
   }

   @Override
   public Kind getKind() { return Kind.ManagedObject; }

   public List<Method> getMethodList() { return _methodList; }

   public void addMethod(Method method) { _methodList.add(method); }

   private final List<Method> _methodList = new ArrayList<Method>();
}
