/*
 * Runs CR800Component against CR800Controller on the sample config's port. Before each test the
 * controller's pose is reset and a fresh component is built. Each test drives the component
 * through its public methods and checks the returned poses or the controller's recorded state.
 * TRADE is shared static state and lookups expect exactly one match, so components must be stopped
 * and their consultants deregistered between tests.
 */
package ai.seldafen.mtracs;

import static org.junit.jupiter.api.Assertions.*;

import ai.seldafen.mtracs.connectionutil.MitsubishiConnection;
import ai.seldafen.mtracs.consultant.vision.CognexReference;
import ai.seldafen.mtracs.util.CognexJob;
import ai.seldafen.mtracs.util.CognexResult;
import ai.seldafen.mtracs.util.MPose;
import ai.seldafen.mtracs.util.MProgramPose;
import ai.seldafen.trade.TRADE;
import ai.seldafen.trade.TRADEServiceConstraints;

import controller.CR800Controller;

import edu.tufts.hrilab.belief.BeliefComponent;
import edu.tufts.hrilab.diarc.DiarcComponent;
import edu.tufts.hrilab.fol.Factory;
import edu.tufts.hrilab.fol.Symbol;
import edu.tufts.hrilab.fol.Term;

import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * CR800Component started as DIARC starts it, against the controller stand-in on the sample
 * config's loopback port. Poses are checked in MELFA units: millimetres and degrees.
 */
class CR800ComponentTest {
  static final String ARGS = "-config config/cr800.json -groups agent:";
  /**
   * Holds x, y, z in mm, A, B, C in degrees, then FL1 and FL2, the order that values() and the
   * controller's pose array both use.
   */
  static final double[] START = {400, 0, 300, 180, 0, 0, 7, 0};
  static CR800Controller controller;
  CR800Component arm;

  @BeforeAll
  static void startController() throws Exception {
    controller = new CR800Controller(CR800Controller.DEFAULT_PORT, "stubs/controller/scene.txt");
  }

  @BeforeEach
  void startArm() {
    // Cloned so that moves during a test never change START itself.
    controller.pose = START.clone();
    arm = DiarcComponent.createInstance(CR800Component.class, ARGS + "arm1");
  }

  @AfterEach
  void stopArm() {
    stop(arm);
  }

  static void stop(CR800Component c) {
    c.shutdown();
    // Deregistering lets the next component register in the same group without duplicate services,
    // which would make getAvailableService throw.
    TRADE.deregister(c.cognexConsultant);
    TRADE.deregister(c.mxtPoseConsultant);
  }

  static double[] values(MPose p) {
    // Worked: "(400.0,0.0,300.0,180.0,0.0,0.0)(7,0)" splits into an empty first piece and eight
    // numbers, and the filter drops the empty piece.
    return Arrays.stream(new MProgramPose(p).getMELFABASICForm().split("[(),]+"))
        .filter(s -> !s.isEmpty()).mapToDouble(Double::parseDouble).toArray();
  }

  static void assertPose(double[] expected, MPose actual) {
    assertArrayEquals(expected, values(actual), 1e-3);
  }

  // the stand-in's pose; angles compared modulo 360
  static void assertAt(double... expected) {
    for (int i = 0; i < expected.length; i++) {
      double d = expected[i] - controller.pose[i];
      // IEEEremainder folds an angle difference into [-180, 180], so expected 180 against -180
      // gives 360 and then 0; positions and flags compare directly.
      assertEquals(0, i >= 3 && i <= 5 ? Math.IEEEremainder(d, 360) : d, 1e-3, "at " + i);
    }
  }

  static Symbol sym(String name) {
    return Factory.createSymbol(name);
  }

  @Test
  void startsFromConfigAndShutsDown() throws Exception {
    assertTrue(arm.conn.getConnected());
    assertEquals("screw", controller.job);
    // getAvailableService throws unless exactly one service matches, so this also checks that only
    // arm1 offers getModelType in that group.
    assertEquals("RV-5AS-D", TRADE.getAvailableService(new TRADEServiceConstraints().name("getModelType")
        .inGroups("agent:arm1")).call(String.class));
    arm.shutdown();
    assertTrue(controller.halted);
    assertFalse(arm.conn.getConnected());
  }

  @Test
  void startsInMockModeWithoutConfig() {
    CR800Component mock = DiarcComponent.createInstance(CR800Component.class, "-groups agent:mock");
    // Without -config no connection is made; the agent name comes from the group after "agent:".
    assertNull(mock.conn);
    assertEquals("mock", mock.myAgentName);
    assertFalse(mock.reconnect());
    stop(mock);
  }

  @Test
  void connectsAgainAfterTheControllerDropsTheLink() throws Exception {
    controller.dropLinks();
    // The dropped link shows up on the next read: the pose is null and send has marked the
    // connection down.
    assertNull(arm.getCurrentPose());
    assertFalse(arm.conn.getConnected());
    arm.connectToController();
    assertPose(START, arm.getCurrentPose());
    assertTrue(arm.reconnect());
    assertPose(START, arm.getCurrentPose());
    // Nothing is expected to listen on loopback port 1, so the reconnect fails and returns false.
    arm.conn = new MitsubishiConnection("127.0.0.1", 1);
    assertFalse(arm.reconnect());
  }

  @Test
  void readsAndGoesToPoses() {
    assertPose(START, arm.getCurrentPose());
    MPose goal = arm.getCurrentPose();
    // The Meters setters act on a copy read from the arm: x becomes 300 mm, and C = pi/2 becomes
    // 90 degrees.
    goal.setXMeters(0.3);
    goal.setC(Math.PI / 2);
    assertTrue(arm.goToPose(goal));
    assertPose(values(goal), arm.getCurrentPose());
    goal.setZMeters(0.1);
    assertTrue(arm.goToPoseLong(goal));
    assertAt(300, 0, 100, 180, 0, 90, 7, 0);
  }

  @Test
  void movesRelativeAndInPlane() {
    // Relative moves take metres and add up: Z goes 300 + 50 = 350, then X goes 400 - 100 = 300,
    // then C gains 45 degrees.
    assertTrue(arm.moveZRelative(0.05));
    assertAt(400, 0, 350, 180, 0, 0, 7, 0);
    assertTrue(arm.moveXRelative(-0.1));
    assertAt(300, 0, 350, 180, 0, 0, 7, 0);
    assertTrue(arm.moveCRelative(Math.PI / 4));
    assertAt(300, 0, 350, 180, 0, 45, 7, 0);
    // moveInPlane sets absolute X and Y from symbols in metres and keeps Z and orientation, so
    // 0.25 and -0.1 give 250 and -100 mm.
    assertTrue(arm.moveInPlane(sym("0.25"), sym("-0.1")));
    assertAt(250, -100, 350, 180, 0, 45, 7, 0);
    assertTrue(arm.moveAbove(Factory.createPredicate("coords", "0.3", "0.2")));
    assertAt(300, 200, 350, 180, 0, 45, 7, 0);
  }

  @Test
  void turnsTheToolAboutItsOwnZ() {
    // pointing down (A = 180), a turn of the tool by t turns the base C by -t
    assertTrue(arm.moveAwayFromJointLimit());
    // C goes from 0 to 90, a tool turn of -90 degrees by the rule above.
    assertAt(400, 0, 300, 180, 0, 90, 7, 0);
    assertTrue(arm.rotateForToolRack());
    // C moves by -180 degrees from 90; under assertAt's modulo, -90 and 270 are equal.
    assertAt(400, 0, 300, 180, 0, -90, 7, 0);
  }

  @Test
  void drivesGripperAndScrewdriver() {
    assertTrue(arm.openGripper());
    assertEquals(1, controller.hand3);
    assertTrue(arm.closeGripper());
    assertEquals(0, controller.hand3);
    assertTrue(arm.shankOut());
    assertTrue(controller.shankOut);
    assertTrue(arm.pickupScrew());
    assertTrue(controller.screwHeld);
    // An m3 screw uses up the held screw and leaves the gripper hand at 0.
    assertTrue(arm.tightenScrew(sym("m3")));
    assertFalse(controller.screwHeld);
    assertEquals(0, controller.hand3);
    assertTrue(arm.tightenScrew(sym("deepM3")));
    // Only the screw types the component knows succeed; m4 is refused with false.
    assertFalse(arm.tightenScrew(sym("m4")));
    assertTrue(arm.shankIn());
    assertFalse(controller.shankOut);
  }

  @Test
  void changesEndEffectors() {
    assertTrue(arm.alternateEE(arm.getTCPForEE(sym("screwdriver"))));
    // The TCP goes to the controller in millimetres, so the screwdriver tool has Z 250.
    assertArrayEquals(new double[] {0, 0, 250, 0, 0, 0, 7, 0}, controller.tool, 1e-9);
    assertTrue(arm.ejectEE());
    assertEquals(1, controller.hand4);
    assertTrue(arm.acceptEE());
    assertEquals(0, controller.hand4);
    assertPose(new double[] {300, -400, 150, 180, 0, 0, 7, 0}, arm.getGripDropoff(sym("screwdriver")));
    assertNull(arm.getGripDropoff(sym("vacuum")));
  }

  @Test
  void shiftsByTheCognexOffsetAndBack() {
    // default tcp (0.01, -0.02, 0.2) less the camera's 0.12 in z
    assertTrue(arm.doCognexOffset());
    assertAt(390, 20, 300, 180, 0, 0, 7, 0);
    assertTrue(arm.undoCognexOffset());
    assertAt(START);
  }

  @Test
  void readsTheCameraAndMovesToAReading() {
    List<CognexResult> results = arm.getCameraData("screw");
    assertEquals(2, results.size());
    // scene target (0.45, 0.05, 30 deg) plus the offset (0.01, -0.02)
    assertEquals(0.46, results.get(0).getXAbs(), 1e-9);
    assertEquals(0.03, results.get(0).getYAbs(), 1e-9);
    assertEquals(Math.toRadians(30), results.get(0).getTheta(), 1e-9);
    assertEquals(0.9, results.get(0).getConfidenceScore());
    // A job the scene does not hold gives null rather than an empty list.
    assertNull(arm.getCameraData("washer"));

    assertTrue(arm.moveToCognexTarget(results, 1));
    // This is reading 1, at (0.41, -0.12) m; only X and Y change, while Z and orientation stay.
    assertAt(410, -120, 300, 180, 0, 0, 7, 0);
    // A reading at the base origin and a null list both give false instead of throwing.
    assertFalse(arm.moveToCognexTarget(List.of(new CognexResult(0, 0, 0, 0, new MPose(), new Point3d())), 0));
    assertFalse(arm.moveToCognexTarget(null, 0));
  }

  @Test
  void adjustsToCameraHeightAndWritesTheHeader() {
    MPose goal = arm.getCurrentPose();
    // A set to 0 comes back as 3.14 rad (about 179.909 degrees, not 180), so the adjustment
    // replaces A.
    goal.setA(0);
    goal.setSurfaceHeight(0.025f);
    // 0.3 camera height - 0.08 offset + 0.025 surface
    assertPose(new double[] {400, 0, 245, Math.toDegrees(3.14), 0, 0, 7, 0},
        arm.adjustPoseToCameraHeight(goal, sym("300")));

    List<String> header = arm.getMHeader();
    // The header starts with override, speed and the default TCP in millimetres.
    assertEquals(List.of("Ovrd 20", "Spd 50", "Tool(10.0,-20.0,200.0,0.0,0.0,0.0)"), header.subList(0, 3));
    assertTrue(header.stream().anyMatch(l -> l.startsWith("Def FNPTRANS(PCOG)")));
    // PCOGOFF's Z is the TCP's 200 less the camera's 120 mm; the regex allows floating-point
    // digits after 80.0.
    assertTrue(arm.getConstantMappings().get("PCOGOFF").matches("\\(10\\.0,-20\\.0,80\\.0\\d*,0,0,0\\)\\(7,0\\)"));
    assertEquals("RV-5AS-D", arm.getModelType());

    long start = System.currentTimeMillis();
    assertTrue(arm.delay(0.2));
    assertTrue(System.currentTimeMillis() - start >= 200);
  }

  @Test
  void bindsAGoalToItsSurface() {
    BeliefComponent belief = new BeliefComponent();
    MPose goal = new MPose();
    try {
      TRADE.registerAllServices(belief, List.of());
      // Surface offsets are offset(agent, surface, mm) beliefs, and only facts for this arm's
      // agent count.
      belief.assertBelief(Factory.createPredicate("offset", "arm1", "table", "25"));
      belief.assertBelief(Factory.createPredicate("offset", "arm2", "shelf", "40"));
      arm.bindToSurface(goal, sym("table"));
      assertEquals(0.025f, goal.getSurfaceHeight());
      arm.bindToSurface(goal, sym("shelf"));
      // A surface with no fact for this agent gives 10000.
      assertEquals(10000f, goal.getSurfaceHeight());
    } catch (Exception e) {
      fail(e);
    } finally {
      TRADE.deregister(belief);
    }
    // With the belief service gone, the lookup also gives 10000, without throwing.
    arm.bindToSurface(goal, sym("table"));
    assertEquals(10000f, goal.getSurfaceHeight());
  }

  @Test
  void recordsAndRecallsNamedPoses() {
    Symbol home = arm.recordPose(sym("home"), sym("25"));
    assertPose(START, arm.getPoseFromSymbol(home));
    assertEquals(0.025f, arm.getPoseFromSymbol(home).getSurfaceHeight());
    MPose given = new MPose();
    given.setXMeters(0.2);
    // Recording the same name again returns the same refId and replaces both the pose and the
    // surface height.
    assertEquals(home, arm.recordPose(sym("home"), given, sym("40")));
    assertPose(new double[] {200, 0, 0, 0, 0, 0, 0, 0}, arm.getPoseFromSymbol(home));
    assertEquals(0.04f, arm.getPoseFromSymbol(home).getSurfaceHeight());
    assertNotEquals(home, arm.recordPose(sym("away"), sym("0")));
    assertNull(arm.getPoseFromSymbol(sym("pose_x")));
  }

  @Test
  void createsAndRemovesCognexReferences() {
    CognexJob job = arm.getCognexJobForDescriptor(sym("screw"));
    assertEquals("screw", job.getName());
    assertSame(job, arm.getCognexJobForDescriptor(sym("screw")));
    assertTrue(arm.getEmptyProps().isEmpty());

    CognexReference right = arm.createCogRefWithProps(job, List.of(Factory.createPredicate("right", "X")));
    // The job name is always the first property, followed by the extras in order.
    assertEquals("[screw(" + right.refId + "), right(" + right.refId + ")]", right.properties.toString());
    assertEquals(sym("screw"), arm.getDescriptorForID(right.refId));
    assertSame(job, arm.getCognexJobForCognexReference(right));
    CognexReference plain = arm.createCogRefWithProps(job, arm.getEmptyProps());
    assertEquals(1, plain.properties.size());
    assertEquals(sym("none"), arm.getDescriptorForID(sym("physobj_x:physobj")));

    assertTrue(arm.removeCognexReferenceWithID(plain.refId));
    // Removal reports whether a reference was present, so a second removal returns false.
    assertFalse(arm.removeCognexReferenceWithID(plain.refId));
  }

  @Test
  void matchesResultsByPosition() {
    // The readings are (0.46, 0.03) and (0.41, -0.12), so the second has both the smaller X and
    // the smaller Y.
    List<CognexResult> results = arm.getCameraData("screw");
    CognexJob job = arm.getCognexJobForDescriptor(sym("screw"));
    // right: smallest Y, left: largest Y, bottom: smallest X, top: largest X
    String[][] cases = {{"right", "-0.12"}, {"left", "0.03"}, {"bottom", "-0.12"}, {"top", "0.03"}};
    for (String[] c : cases) {
      CognexReference ref = arm.createCogRefWithProps(job, List.of(Factory.createPredicate(c[0], "X")));
      assertEquals(Double.parseDouble(c[1]), arm.getMatchingResult(ref, results).getYAbs(), 1e-9, c[0]);
    }
    // with right and top, top sorts last and decides
    List<Term> both = List.of(Factory.createPredicate("top", "X"), Factory.createPredicate("right", "X"));
    assertEquals(0.03, arm.getMatchingResult(arm.createCogRefWithProps(job, both), results).getYAbs(), 1e-9);
  }

  @Test
  void bindsAReadingAndMovesToIt() {
    BeliefComponent focus = new BeliefComponent();
    CognexReference ref = arm.createCogRefWithProps(arm.getCognexJobForDescriptor(sym("screw")), List.of());
    // Before a reading is bound, and for unknown ids, both moves return false.
    assertFalse(arm.moveToCognexTarget(ref.refId));
    assertFalse(arm.moveAndOrientToCognexTarget(ref.refId));
    assertFalse(arm.moveToCognexTarget(sym("physobj_x")));
    assertFalse(arm.moveAndOrientToCognexTarget(sym("physobj_x")));
    CognexResult reading = arm.getCameraData("screw").get(0);
    try {
      TRADE.registerAllServices(focus, List.of());
      // Binding stores the reading on the reference and puts the reference in the belief service's
      // focus.
      arm.bindCognexResult(ref, reading, 0);
    } catch (Exception e) {
      fail(e);
    } finally {
      TRADE.deregister(focus);
    }
    assertSame(reading, ref.result);
    assertEquals(ref.refId, focus.inFocus);
    assertTrue(arm.moveToCognexTarget(ref.refId));
    assertAt(460, 30, 300, 180, 0, 0, 7, 0);
    assertTrue(arm.moveAndOrientToCognexTarget(ref.refId));
    // Orienting sets C to minus the reading's 30-degree theta, following the tool-turn rule with A
    // at 180.
    assertAt(460, 30, 300, 180, 0, -30, 7, 0);
  }

  @Test
  void takesOverAPartnersReference() {
    CR800Component partner = DiarcComponent.createInstance(CR800Component.class, ARGS + "arm2");
    try {
      CognexReference ref = partner.createCogRefWithProps(partner.getCognexJobForDescriptor(sym("screw")), List.of());
      partner.bindCognexResult(ref, partner.getCameraData("screw").get(0), 0);
      assertNull(arm.getCognexReferenceForID(sym("physobj_x:physobj")));
      // Looking up a partner's id moves the reference to this arm: it is the same object, its
      // reading is cleared, and it is gone from the partner's consultant.
      assertSame(ref, arm.getCognexReferenceForID(ref.refId));
      assertNull(ref.result);
      assertNull(partner.cognexConsultant.getReference(ref.refId));
      assertSame(ref, arm.cognexConsultant.getReference(ref.refId));
    } finally {
      stop(partner);
    }
  }
}
