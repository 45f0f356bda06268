/*
 * The registry's objects named in CoreTypes.list. They are looked up at construction, so an
 * instance is only complete after a model load.
 */
package emitters.lists;

public class CoreObjects extends ObjectSet {

   public CoreObjects() {
      super(CoreTypes.list);
   }

   private static final long serialVersionUID = 1L;
}
