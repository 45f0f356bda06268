/*
 * Writes one fixed file, Any.vmodl under the output folder, declaring an empty class Any in
 * package com.vmware.joap.
 */
package emitters.generators.joap;

import emitters.model.VmodlObject;

import java.util.List;
import java.util.Map;

public class VMODL2 extends JoapEmitter
{
   public VMODL2(Map<String, String> options, String folder) {
      super(folder);
   }

   @Override
   public void emitObjects(List<VmodlObject> objects) {

      beginFile(_folder + "/Any.vmodl");

      emitLine("package com.vmware.joap;");
      emitLine("class Any{}");

      endFile();
   }
}
