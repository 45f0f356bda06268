/*
 * An object set holding the core types, the two extra entries added by the parent, and four base
 * classes named in Utils.
 */
package emitters.generators.joap.legacy;

import emitters.Utils;

class BaseObjects extends CoreObjectsEx {
   BaseObjects() {
      extend(customList);
   }

   final static String[] customList = {
      Utils.DataObjectClassName,
         Utils.DynamicDataClassName,
      Utils.MethodFaultClassName,
         Utils.RuntimeFaultClassName,
   };
   private static final long serialVersionUID = 1L;
}
