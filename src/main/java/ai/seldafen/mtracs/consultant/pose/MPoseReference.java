/*
 * Holds a pose on top of a Consultant reference; the pose is null until setPose, and getPose
 * returns the stored object itself, not a copy.
 */
package ai.seldafen.mtracs.consultant.pose;

import ai.seldafen.mtracs.util.MPose;

import edu.tufts.hrilab.consultant.Reference;
import edu.tufts.hrilab.fol.Symbol;
import edu.tufts.hrilab.fol.Variable;

/**
 * A reference to a named pose.
 **/
public class MPoseReference extends Reference {
  protected MPose pose;

  public MPoseReference(Symbol refId, Variable variable) {
    super(refId, variable);
  }

  public MPose getPose() {
    return pose;
  }

  public void setPose(MPose pose) {
    this.pose = pose;
  }
}
