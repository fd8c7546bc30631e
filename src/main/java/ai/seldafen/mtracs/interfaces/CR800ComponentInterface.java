/*
 * Lists the operations a CR800 component offers: connection, moves, gripper, screwdriver and
 * tool-changer actions, named poses, Cognex readings and the references they bind to, and the
 * MELFA BASIC header and constants for generated programs. Poses pass as MPose, in millimetres and
 * radians, while the tests pass distances and coordinates in metres.
 */
package ai.seldafen.mtracs.interfaces;

import ai.seldafen.mtracs.consultant.vision.CognexReference;
import ai.seldafen.mtracs.util.CognexJob;
import ai.seldafen.mtracs.util.CognexResult;
import ai.seldafen.mtracs.util.MPose;

import edu.tufts.hrilab.fol.Symbol;
import edu.tufts.hrilab.fol.Term;

import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;

/**
 * What a CR800 cobot component offers.
 **/
public interface CR800ComponentInterface {
  boolean reconnect();
  boolean moveInPlane(Symbol x, Symbol y);
  boolean moveAbove(Symbol s);
  /**
   * In the tests, 0.05 raises Z by 50 mm; moveXRelative works the same way on X.
   */
  boolean moveZRelative(double dist);
  boolean moveXRelative(double dist);
  boolean closeGripper();
  boolean openGripper();
  boolean pickupScrew();
  boolean tightenScrew(Symbol screwType);
  boolean shankOut();
  boolean shankIn();
  MPose getCurrentPose();
  /**
   * surfaceHeight is given in millimetres and stored on the pose in metres, so "25" gives 0.025;
   * recording a name again returns the same refId and overwrites the pose.
   */
  Symbol recordPose(Symbol poseName, Symbol surfaceHeight);
  Symbol recordPose(Symbol poseName, MPose pose, Symbol surfaceHeight);
  MPose getPoseFromSymbol(Symbol poseName);
  boolean goToPose(MPose goal);
  boolean goToPoseLong(MPose goal);
  MPose adjustPoseToCameraHeight(MPose goal, Symbol cameraHeight);
  void bindToSurface(MPose goal, Symbol surfaceHeight);
  MPose getTCPForEE(Symbol eeType);
  boolean alternateEE(MPose newTCP);
  boolean acceptEE();
  boolean ejectEE();
  MPose getGripDropoff(Symbol s);
  boolean rotateForToolRack();
  boolean moveAwayFromJointLimit();
  boolean undoCognexOffset();
  boolean doCognexOffset();
  List<CognexResult> getCameraData(String jobName);
  /**
   * jobIndex picks which reading in the list to move above.
   */
  boolean moveToCognexTarget(List<CognexResult> results, int jobIndex);
  boolean moveToCognexTarget(Symbol refID);
  boolean moveAndOrientToCognexTarget(Symbol refID);
  void bindCognexResult(CognexReference ref, CognexResult result, int indexIntoCognexResult);
  CognexResult getMatchingResult(CognexReference toReBind, List<CognexResult> results);
  List<Term> getEmptyProps();
  CognexReference createCogRefWithProps(CognexJob j, List<Term> additionalProperties);
  CognexJob getCognexJobForCognexReference(CognexReference ref);
  CognexReference getCognexReferenceForID(Symbol refId);
  Symbol getDescriptorForID(Symbol refId);
  CognexJob getCognexJobForDescriptor(Symbol descriptor);
  boolean moveToRelative(MPose g);
  boolean eeOrientTo(Point3d g);
  List<String> getMHeader();
  Map<String, String> getConstantMappings();
  String getModelType();
  /**
   * seconds may be fractional; in the tests, 0.2 waits at least 200 ms.
   */
  boolean delay(double seconds);
  boolean removeCognexReferenceWithID(Symbol refID);
}
