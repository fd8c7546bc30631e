/*
 * Extends the Consultant for pose references with a lookup that stores a pose into the reference
 * carrying a named property.
 */
package ai.seldafen.mtracs.consultant.pose;

import ai.seldafen.mtracs.util.MPose;

import edu.tufts.hrilab.consultant.Consultant;
import edu.tufts.hrilab.fol.Symbol;
import edu.tufts.hrilab.fol.Term;

/**
 * Consultant for named poses.
 **/
public class MPoseConsultant extends Consultant<MPoseReference> {

  public MPoseConsultant(Class<MPoseReference> refClass, String kbName) {
    super(refClass, kbName);
  }

  /**
   * Set the pose of the reference that holds a property of this name.
   *
   * @return the refId of that reference, or null when none holds it
   */
  public Symbol updateReference(Term property, MPose pose) {
    for (MPoseReference ref : references.values()) {
      // Only property names are compared, so arguments are ignored, and the first reference found
      // wins even if others hold the same name.
      if (ref.properties.stream().anyMatch(p -> p.getName().equals(property.getName()))) {
        ref.setPose(pose);
        return ref.refId;
      }
    }
    return null;
  }
}
