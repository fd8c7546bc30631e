package ai.seldafen.mtracs;

import ai.seldafen.mtracs.connectionutil.MitsubishiConnection;
import ai.seldafen.mtracs.consultant.pose.MPoseConsultant;
import ai.seldafen.mtracs.consultant.pose.MPoseReference;
import ai.seldafen.mtracs.consultant.vision.CognexConsultant;
import ai.seldafen.mtracs.consultant.vision.CognexReference;
import ai.seldafen.mtracs.gson.CR800Config;
import ai.seldafen.mtracs.gson.MPoseGson;
import ai.seldafen.mtracs.interfaces.CR800ComponentInterface;
import ai.seldafen.mtracs.translation.MelfaBasicFunction;
import ai.seldafen.mtracs.translation.MelfaBasicParam;
import ai.seldafen.mtracs.util.CognexJob;
import ai.seldafen.mtracs.util.CognexResult;
import ai.seldafen.mtracs.util.MPose;
import ai.seldafen.mtracs.util.MProgramPose;
import ai.seldafen.trade.TRADE;
import ai.seldafen.trade.TRADEException;
import ai.seldafen.trade.TRADEService;
import ai.seldafen.trade.TRADEServiceConstraints;
import ai.seldafen.trade.TRADEServiceInfo;

import com.google.gson.Gson;

import edu.tufts.hrilab.action.annotations.Action;
import edu.tufts.hrilab.diarc.DiarcComponent;
import edu.tufts.hrilab.fol.Factory;
import edu.tufts.hrilab.fol.Predicate;
import edu.tufts.hrilab.fol.Symbol;
import edu.tufts.hrilab.fol.Term;
import edu.tufts.hrilab.fol.Variable;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * DiarcComponent implementation for use with Mitsubishi CR800 series Cobots
 **/
public class CR800Component extends DiarcComponent implements CR800ComponentInterface {

  protected String configFilePath = "";

  //connection information
  protected String addr = "";
  protected int datalinkPort;

  //configured locations
  protected Map<Symbol, MPose> dropoffs;

  //mapping for additional melfa header
  protected List<String> additionalHeader;
  protected String modelCode;

  protected String defaultCognexJob;
  protected Point3d cognexOffset;

  // end effector tcps
  protected Map<Symbol, MPose> tcps;
  protected MitsubishiConnection conn;
  protected MPoseConsultant mxtPoseConsultant;
  protected CognexConsultant cognexConsultant;

  //constants
  protected final Symbol DEFAULT_GRIPPER = new Symbol("default");
  protected final int GRIPPER_POLL_SLEEP = 100; // ms to wait between gripper checks
  protected final int GRIPPER_FINISH_SLEEP = 3000; // ms to wait between complete gripper operations
  protected final int GRIPPER_CLOSED = 0;
  protected final int GRIPPER_OPEN = 1;

  //Constants
  protected Point3d COGNEX = new Point3d(0, 0, 0.12); //12 cm
  /**
   * A = 3.14 rad and B = 0, used to point the tool down in adjustPoseToCameraHeight.
   */
  protected final Point2d DOWN = new Point2d(3.14, 0.0);

  protected String myAgentName;

  @Override
  protected List<Option> additionalUsageInfo() {
        List<Option> options = super.additionalUsageInfo();
        options.add(Option.builder("config").numberOfArgs(1).argName("filepath")
            .desc("set CR800 configuration").build());
    return options;
  }

  protected void parseArgs(CommandLine cmdLine) {
    if (cmdLine.hasOption("config")) {
      configFilePath = cmdLine.getOptionValue("config");
    }
  }

  private CR800Config loadConfigFile(String path) {
    try {
      Gson gson = new Gson();
      StringBuilder json = new StringBuilder();
      // The path is resolved on the classpath, not the filesystem. Lines are joined with no
      // separator, and any failure returns null, which initFromConfig only warns about.
      InputStream is = this.getClass().getClassLoader().getResourceAsStream(path);
      List<String> jsonList;
      try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
        jsonList = br.lines().collect(Collectors.toList());
      }
      for (String s : jsonList) {
        json.append(s);
      }
      return gson.fromJson(json.toString(), CR800Config.class);
    } catch (Exception e) {
      log.error("exception loading config file", e);
    }
    return null;
  }

  private void initFromConfig(CR800Config config) {
    if (config == null) {
      log.warn("CR800 Config was not properly loaded, no config information will be set!");
      return;
    }
    // Copied into a mutable list so the Tool line can be appended.
    additionalHeader = new ArrayList<>(Arrays.asList(config.mHeader));
    modelCode = config.modelCode;
    defaultCognexJob = config.defaultCognexJob;
    addr = config.controllerIP;
    datalinkPort = config.controllerPort;
    // The same empty-address or zero-port test selects mock mode in init and connectToController.
    if (addr.equals("") || datalinkPort == 0) {
      log.warn("Cannot connect to CR800 controller without having controller address and port specified, erroneous behavior may occur outside of mock!");
    }

    //calculate delta between Cognex and Default tcp
    log.info("[initFromConfig] setting cognex offset z to: " + config.cognexZOffset);
    // Overwrites the 12 cm default before cognexOffset is derived from it below, so the offset
    // always reflects the configured value.
    COGNEX.z = config.cognexZOffset;
    log.info("[initFromConfig] resulting COGNEX: " + COGNEX);

    //populate symbol locations
    tcps = new HashMap<>();
    for (Map.Entry<String, MPoseGson> e : config.tcps.entrySet()) {
      tcps.put(new Symbol(e.getKey()), new MPose(e.getValue()));
    }
    dropoffs = new HashMap<>();
    for (Map.Entry<String, MPoseGson> e : config.dropoffs.entrySet()) {
      dropoffs.put(new Symbol(e.getKey()), new MPose(e.getValue()));
    }

    //extract mapping of local tcp and cognex for default tcp
    if (tcps.containsKey(DEFAULT_GRIPPER)) {
      MPose defaultTCP = tcps.get(DEFAULT_GRIPPER);
      // The default TCP is appended as a Tool line so generated programs run with the same tool
      // frame.
      additionalHeader.add("Tool"+new MProgramPose(defaultTCP).getShortMELFABASICForm());
      // cognexOffset is the default TCP translation minus COGNEX. For example, a TCP at (0, 0,
      // 0.20) with a z offset of 0.12 gives (0, 0, 0.08).
      this.cognexOffset = tcps.get(DEFAULT_GRIPPER).getTranslation();
      this.cognexOffset.sub(COGNEX);
    } else {
      log.error("No default gripper TCP set, this will likely lead to manipulation errors!");
    }
  }

  protected void init() {
    CR800Config config;
    // Without a -config option no config is loaded, addr stays empty, and init ends in mock mode.
    if (!configFilePath.equals("")) {
      config = loadConfigFile(configFilePath);
      initFromConfig(config);
    }

    //Register consultants
    myAgentName = "self:agent";
    if (!getMyGroups().isEmpty()) {
      // The first group must contain a colon. The part between the first and second colon becomes
      // the agent name; for example, "g:arm1" gives "arm1".
      myAgentName = getMyGroups().get(0).split(":")[1];
    }

    cognexConsultant = new CognexConsultant(this.getMyGroups());
    List<String> cognexGroups = this.getMyGroups();
    // Each consultant's group list gets its own KB name added before registration.
    cognexGroups.add(cognexConsultant.getKBName());

    this.mxtPoseConsultant = new MPoseConsultant(MPoseReference.class, "pose");
    List<String> poseGroups = this.getMyGroups();
    poseGroups.add(this.mxtPoseConsultant.getKBName());

    try {
      TRADE.registerAllServices(cognexConsultant, cognexGroups);
      TRADE.registerAllServices(mxtPoseConsultant, poseGroups);
    } catch (TRADEException e) {
      log.error("Error registering with trade ", e);
    }

    //skip connected to controller in case of mock
    if (addr.equals("") || datalinkPort == 0) {
      return;
    }

    //connect to the robot
    conn = new MitsubishiConnection(addr, datalinkPort);
    conn.connect();

    if (!defaultCognexJob.equals("")) {
      if (!conn.changeCameraJob(defaultCognexJob)) {
        log.error("Unable to set change camera job!");
      }
    } else {
      log.info("No default cognex job given - running with last used job");
    }
  }

  @TRADEService
  @Action
  public void connectToController () {
    // Reconnects only when there is no connection or conn reports it is not connected. Mock mode
    // is re-checked before building a new connection.
    if (conn == null || !conn.getConnected()) {
      //skip connected to controller in case of mock
      if (addr.equals("") || datalinkPort == 0) {
        return;
      }

      //connect to the robot
      conn = new MitsubishiConnection(addr, datalinkPort);
      conn.connect();

      if (!defaultCognexJob.equals("")) {
        if (!conn.changeCameraJob(defaultCognexJob)) {
          log.error("Unable to set change camera job!");
        }
      } else {
        log.info("No default cognex job given - running with last used job");
      }
    } else {
      log.info("[connectToController] already connected will not try to reconnect");
    }
  }

  /**
   * Properly shutdown connection and halt any robot motion
   */
  protected void localshutdown() {
    // Motion is halted while the connection is still open to send the halt. Mock mode has no
    // connection.
    if (conn != null) {
      conn.halt();
      conn.close();
    }
  }

  /**
   * Reconnect to robot controller
   *
   * @return True if reconnect succeeds
   */
  @Override
  @TRADEService
  @Action
  public boolean reconnect() {
    // Mock mode has no connection to reconnect.
    return conn != null && conn.connect();
  }

  /**
   * Command the Cobot to move in plane to the given x and y (in meters),
   * keeping its current Z axis and orientation.
   *
   * @param x The x position the robot will move to
   * @param y The y position the robot will move to
   * @return True if the move succeeds
   */
  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = {"PPLANE = SetPos(MXIN * 1000, MYIN * 1000, P_Curr.Z, P_Curr.A, P_Curr.B, P_Curr.C)",
          "PPLANE.FL1 = P_Curr.FL1",
          "PPLANE.FL2 = P_Curr.FL2",
          "MVS PPLANE"})
  public boolean moveInPlane(@MelfaBasicParam(mapTo = "MXIN") Symbol x,
                             @MelfaBasicParam(mapTo = "MYIN") Symbol y) {
    MPose updated = getCurrentPose();
    // The symbol names must parse as floats, in metres. They replace the current x and y, while Z,
    // orientation and flags stay as read.
    updated.setXMeters(Float.parseFloat(x.getName()));
    updated.setYMeters(Float.parseFloat(y.getName()));
    log.info("[moveInPlane] " + updated);
    return conn.move(updated);
  }

  //symbol needs to be of the form: atMoveToTarget(X, Y)
  @Override
  @TRADEService
  @Action
  public boolean moveAbove(Symbol s) {
    // s must be a Predicate whose first two arguments are Symbols for x and y; anything else
    // throws a ClassCastException.
    return moveInPlane(((Predicate) s).getArgs().get(0), ((Predicate) s).getArgs().get(1));
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = {"PZREL = SetPos(P_Curr.X, P_Curr.Y, P_Curr.Z + (MDIST * 1000), P_Curr.A, P_Curr.B, P_Curr.C)",
          "PZREL.FL1 = P_Curr.FL1",
          "PZREL.FL2 = P_Curr.FL2",
          "MVS PZREL"})
  public boolean moveZRelative(@MelfaBasicParam(mapTo = "MDIST") double dist) {
    // A fresh MPose acts as the offset. Only Z is set before it is added to the current pose.
    MPose updated = new MPose();
    updated.setZMeters((float)dist);
    return moveToRelative(updated);
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = {"PZREL = SetPos(P_Curr.X + (MDIST * 1000), P_Curr.Y, P_Curr.Z, P_Curr.A, P_Curr.B, P_Curr.C)",
          "PZREL.FL1 = P_Curr.FL1",
          "PZREL.FL2 = P_Curr.FL2",
          "MVS PZREL"})
  public boolean moveXRelative(@MelfaBasicParam(mapTo = "MDIST") double dist) {
    MPose updated = new MPose();
    updated.setXMeters((float)dist);
    return moveToRelative(updated);
  }

  @TRADEService
  @Action
  public boolean moveCRelative(double distRads) {
    MPose updated = new MPose();
    updated.setC((float)distRads);
    return moveToRelative(updated);
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = "HClose 3")
  public boolean closeGripper() {
    log.info("Close gripper");
    conn.closeGripper();
    try {
      // Returns true after a fixed 3000 ms wait without reading the gripper state.
      Thread.sleep(GRIPPER_FINISH_SLEEP);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    return true;
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = "HOpen 3")
  public boolean openGripper() {
    log.info("Opening gripper");
    conn.openGripper();
    try {
      Thread.sleep(GRIPPER_FINISH_SLEEP);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    return true;
  }

  @Override
  @TRADEService
  @Action
  public boolean pickupScrew() {
    log.info("Picking up screw");
    boolean res = conn.pickupScrew();
    try {
      // Fixed 5000 ms wait. The screw pickup result is returned unchanged.
      Thread.sleep(5000);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    return res;
  }

  @Override
  @TRADEService
  @Action
  public boolean tightenScrew(Symbol screwType) {
    log.info("Tightening screw");
    boolean res = false;
    // Only "m3" and "deepM3" are handled. Any other type leaves res false but still goes through
    // the gripper wait.
    if (screwType.equals(Factory.createSymbol("m3"))) {
      res = conn.tightenScrewShallow();
    } else if (screwType.equals(Factory.createSymbol("deepM3"))) {
      res = conn.tightenScrewDeep();
    } else {
      log.error("[tightenScrew] screw type: "+ screwType + " not currently supported");
    }
    try {
      // Integer division gives 1000 ms. This head start keeps the loop from reading the gripper's
      // state before tightening has begun.
      Thread.sleep(GRIPPER_FINISH_SLEEP/3);
      //spin until gripper closed again then wait a few seconds
      while (conn.readGripper() != GRIPPER_CLOSED) {
        Thread.sleep(GRIPPER_POLL_SLEEP);
      }
      Thread.sleep(GRIPPER_FINISH_SLEEP);
    } catch (InterruptedException e) {
      log.error("Unable to wait for screwdriver to finish: ", e);
    }
    return res;
  }

  @Override
  @TRADEService
  @Action
  public boolean shankOut() {
    log.info("Moving shank out");
    boolean res = conn.shankOut();
    try {
      // Integer division gives a 1000 ms wait.
      Thread.sleep(GRIPPER_FINISH_SLEEP/3);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    return res;
  }

  @Override
  @TRADEService
  @Action
  public boolean shankIn() {
    log.info("Moving shank in");
    boolean res = conn.shankIn();
    try {
      Thread.sleep(GRIPPER_FINISH_SLEEP/3);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
    return res;
  }

  /**
   * Get the current pose of the Cobot
   *
   * @return The Cobot's current pose
   */
  @Override
  @TRADEService
  @Action
  public MPose getCurrentPose() {
    return conn.receivePose();
  }

  protected Symbol addPose(String poseName, MPose pose) {
    //get pose reference
    List<Term> props = new ArrayList<>();
    props.add(Factory.createPredicate(poseName, "X:pose"));
    // True when no reference with this pose name exists yet, in which case a new one is created.
    // Otherwise the existing reference is updated with the new pose.
    boolean novel = mxtPoseConsultant.addPropertiesHandled(props);
    if (novel) {
      //reference not in kb yet, create a new reference
      List<Variable> vars = new ArrayList<>();
      Variable var = Factory.createVariable("X");
      vars.add(var);
      Map<Variable, Symbol> refIds = mxtPoseConsultant.createReferences(vars);
      mxtPoseConsultant.assertProperties(refIds.get(var), props);
      MPoseReference poseReference = mxtPoseConsultant.getReference(refIds.get(var));
      poseReference.setPose(pose);
      return poseReference.refId;
    } else {
      return mxtPoseConsultant.updateReference(props.get(0), pose);
    }
  }

  /**
   * Record the current pose with the given name and label
   * the pose with the given surface height.
   *
   * @param poseName     human readable name who's reference
   *                     id will be bound to current Cobot pose
   * @param surfaceHeight   the height relative to the robot base that the pose should interact with
   */
  @Override
  public Symbol recordPose(Symbol poseName, Symbol surfaceHeight) {
    log.info("Recording: " + poseName.getName() + " with surface height: " + surfaceHeight.getName() + "mm!");
    MPose currentPose = getCurrentPose();
    // The surface height is given in millimetres; "25" becomes 0.025 m.
    currentPose.setSurfaceHeight(Float.parseFloat(surfaceHeight.getName()) / 1000);
    log.info("Setting pose " + poseName.getName() + " with current pose: " + currentPose);
    return addPose(poseName.getName(), currentPose);
  }

  @Override
  public Symbol recordPose(Symbol poseName, MPose pose, Symbol surfaceHeight) {
    log.info("Recording: " + poseName.getName() + " with surface height: " + surfaceHeight.getName() + "mm!");
    // The caller's pose is modified in place before being stored.
    pose.setSurfaceHeight(Float.parseFloat(surfaceHeight.getName()) / 1000);
    return addPose(poseName.getName(), pose);
  }

  @Override
  @TRADEService
  @Action
  public MPose getPoseFromSymbol(Symbol poseName) {
    // Pose references are keyed by name with type "pose", matching the "X:pose" form used in
    // addPose.
    Symbol p = Factory.createSymbol(poseName.getName(), "pose");
    MPoseReference poseRef = this.mxtPoseConsultant.getReference(p);
    if (poseRef == null) {
      log.error("Pose not found: " + poseName.getName());
      return null;
    }
    return poseRef.getPose();
  }

  /**
   * Command the Cobot to move directly from its current pose to the
   * pose given - this DOES NOT perform collision checking or select
   * motion primitives, but linearly interpolates between the current
   * pose and the given pose while maintaining the tool frame. In
   * essence this means that the Cobot may try to move differently
   * than you had expected given the underlying software to determine
   * different paths. This function is best used for when you know
   * exactly the trajectory you want the Cobot to use or do not expect
   * to encounter obstacles
   *
   * @param goal The pose to be moved to
   * @return True if the Cobot moves successfully to the given pose under
   * the constraints of the default movement algorithm, False otherwise
   */
  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = "MVS PGOAL")
  public boolean goToPose(@MelfaBasicParam(mapTo = "PGOAL") MPose goal) {
    log.info("Going to: " + new MProgramPose(goal).getMELFABASICForm());
    return moveToAbsolute(goal);
  }

  /**
   * Command the Cobot to move directly from its current pose to the
   * pose given with friction settings for longer distances
   *
   * @param goal The pose to be moved to
   * @return True if the Cobot moves successfully to the given pose under
   * the constraints of the default movement algorithm, False otherwise
   */
  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = "MVS PGOAL Type 1,0")
  public boolean goToPoseLong(@MelfaBasicParam(mapTo = "PGOAL") MPose goal) {
    log.debug("[goToPoseLong] " + goal);
    return moveToAbsoluteLong(goal);
  }

  // use for a goal to a pose relative to a uv camera pose at a given camera height
  @Override
  @TRADEService
  @Action
  public MPose adjustPoseToCameraHeight(MPose goal, Symbol cameraHeight) {
    float adjustedCamHeight = Float.parseFloat(cameraHeight.getName()) / 1000;

    // The camera height arrives in millimetres. For example, "300" gives 0.3 m; with
    // cognexOffset.z 0.08 and surface height 0.025 the goal Z is 0.245 m.
    float goalZ = adjustedCamHeight - (float) cognexOffset.z + goal.getSurfaceHeight();
    // The adjusted pose is built on a new MPose, so the goal's own Z is not set here.
    MPose adjustedGoal = new MPose(goal);
    adjustedGoal.setZMeters(goalZ);
    // Orientation is forced to DOWN (A = 3.14, B = 0). C is kept from the goal.
    adjustedGoal.setA((float) this.DOWN.x);
    adjustedGoal.setB((float) this.DOWN.y);
    return adjustedGoal;
  }

  @Override
  @TRADEService
  @Action
  public void bindToSurface(MPose goal, Symbol surfaceHeight) {
    List<Map<Variable, Symbol>> beliefs =null;
    try {
      beliefs = (List<Map<Variable, Symbol>>) TRADE.getAvailableService(new TRADEServiceConstraints().name("queryBelief").argTypes(Term.class))
              .call(List.class, new Predicate("offset", new Symbol(myAgentName), surfaceHeight, new Variable("X")));
      if (beliefs == null || beliefs.size() == 0) {
        log.warn("Could not find any matching offset in belief for: "+surfaceHeight+", setting breaking value!!");
        // 10000 is set directly, without the /1000 scaling used below, as the value the log calls
        // breaking. On a TRADEException the goal is left unchanged instead.
        goal.setSurfaceHeight(10000);
        return;
      }
    } catch (TRADEException e) {
      log.error("[bindToSurface] Exception while trying to call queryBelief.", e);
      return;
    }
    // Only the first binding of X is used. Its name is a millimetre value, so "25" becomes 0.025.
    Symbol numHeight = beliefs.get(0).get(new Variable("X"));
    goal.setSurfaceHeight(Float.parseFloat(numHeight.getName()) / 1000);
  }

  @Override
  @TRADEService
  @Action
  public MPose getTCPForEE(Symbol eeType) {
    // Null for an end effector not listed in the config's tcps.
    return this.tcps.get(eeType);
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = "Tool PNEWTCP")
  public boolean alternateEE(@MelfaBasicParam(mapTo = "PNEWTCP") MPose newTCP) {
    log.info("Alternating EE to new tcp: " + newTCP);
    return conn.changeTCP(newTCP);
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = "HClose 4")
  public boolean acceptEE() {
    return conn.acceptGripper();
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = "HOpen 4")
  public boolean ejectEE() {
    return conn.ejectGripper();
  }

  @Override
  @TRADEService
  @Action
  public MPose getGripDropoff(Symbol s) {
    // Returns null when the config had no dropoff under this symbol.
    if (this.dropoffs.containsKey(s)) {
      return this.dropoffs.get(s);
    } else {
      log.error("[getGripDropoff]: unable to find gripper dropoff for" + s.getName() + "; check config!");
      return null;
    }
  }

  /**
   * Command the cobot to rotate the end effector by pi along the C
   * to face the tool rack.
   *
   * @return True if the robot successfully moves, False otherwise
   */
  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = {"PROT = SetPos(0, 0, 0, 0, 0, 3.14159)",
          "PROT.FL1 = P_Curr.FL1",
          "PROT.FL2 = P_Curr.FL2",
          "MVS P_Curr*PROT Type 0,0"})
  public boolean rotateForToolRack() {
    // Rotates by pi about C. The MELFA form uses 3.14159.
    return eeOrientTo(new Point3d(0, 0, Math.PI));
  }

  /**
   * Command the robot to rotate the end effector by -pi/2 along the C,
   * in essence to make sure we are away from a joint limit
   *
   * @return True if the robot successfully parses the move data to move
   */
  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = {"PROT = SetPos(0, 0, 0, 0, 0, -1.5707)",
          "PROT.FL1 = P_Curr.FL1",
          "PROT.FL2 = P_Curr.FL2",
          "MVS P_Curr*PROT Type 0,0"})
  public boolean moveAwayFromJointLimit() {
    // Rotates by -pi/2 about C. The MELFA form uses -1.5707.
    return eeOrientTo(new Point3d(0, 0, -Math.PI / 2));
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = {"PSHIFT = SetPos(P_Curr.X + PCOGOFF.X, P_Curr.Y + PCOGOFF.Y, P_Curr.Z, P_Curr.A, P_Curr.B, P_Curr.C)",
          "PSHIFT.FL1 = P_Curr.FL1",
          "PSHIFT.FL2 = P_Curr.FL2",
          "MVS PSHIFT"})
  public boolean undoCognexOffset() {
    // Adds the x and y of cognexOffset, whereas doCognexOffset subtracts them, so running one
    // after the other returns to the starting x and y.
    MPose goal = new MPose();
    goal.setXMeters((float) cognexOffset.x);
    goal.setYMeters((float) cognexOffset.y);
    return moveToRelative(goal);
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = {"PSHIFT = SetPos(P_Curr.X - PCOGOFF.X, P_Curr.Y - PCOGOFF.Y, P_Curr.Z, P_Curr.A, P_Curr.B, P_Curr.C)",
          "PSHIFT.FL1 = P_Curr.FL1",
          "PSHIFT.FL2 = P_Curr.FL2",
          "MVS PSHIFT"})
  public boolean doCognexOffset() {
    MPose goal = new MPose();
    goal.setXMeters((float) -cognexOffset.x);
    goal.setYMeters((float) -cognexOffset.y);
    return moveToRelative(goal);
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = {"NVLoad #3, \"CJB$\"",
          "NVRun #3, \"CJB$\"",
          "Dly 1",
          "NVTrg #3,100, M2#",
          "EBRead #3,,MNUM,MD#(1),PVS(1),MD#(2),PVS(2),MD#(3),PVS(3),MD#(4),PVS(4),MD#(5),PVS(5),MD#(6),PVS(6),MD#(7),PVS(7),MD#(8),PVS(8),MD#(9),PVS(9),MD#(10),PVS(10)"})
  public List<CognexResult> getCameraData(@MelfaBasicParam(mapTo = "CJB$") String jobName){
    // The camera job is switched on every call. Null on failure is distinct from an empty result
    // list.
    if (!conn.changeCameraJob(jobName)) {
      log.error("Unable to set camera job!");
      return null;
    }
    return conn.triggerCameraJob(cognexOffset);
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = {"If MD#(MIND + 1) < MCONF Then",
          "Hlt",
          "EndIf",
          "PCOGOUT = FNPTRANS(PVS(MIND + 1))",
          "PCOGOUT.FL1 = P_Curr.FL1",
          "PCOGOUT.FL2 = P_Curr.FL2",
          "MVS PCOGOUT"})
  public boolean moveToCognexTarget(List<CognexResult> results, @MelfaBasicParam(mapTo = "MIND") int jobIndex) {
    if (results==null) {
      log.error("No cognex results!");
      return false;
    }
    // jobIndex is 0-based here. The MELFA forms add 1 because PVS and MD# are indexed from 1.
    CognexResult target = results.get(jobIndex);
    // Only a score of exactly 0 is rejected.
    if (target.getConfidenceScore()==0.) {
      log.error("Cognex target confidence score too low!");
      return false;
    }
    return moveAbove(target.getCoords());
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = {"PREF.Z = P_Curr.Z",
          "MVS PREF"})
  public boolean moveToCognexTarget(@MelfaBasicParam(mapTo = "REF") Symbol refID) {
    // Cognex references are looked up with type "physobj".
    Symbol typedRef = new Symbol(refID.getName(),"physobj");
    CognexReference r = cognexConsultant.getReference(typedRef);
    if (r!=null) {
      CognexResult target = r.result;
      if (target==null) {
        log.error("[moveToCognexTarget] CognexReference not bound to a CognexResult");
        return false;
      }
      if (target.getConfidenceScore()==0.) {
        log.error("[moveToCognexTarget] Cognex target confidence score too low!");
        return false;
      }
      return moveAbove(target.getCoords());
    }
    log.error("[moveToCognexTarget] Reference ID supplied not bound to a CognexReference: " + refID);
    return false;
  }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = {"TBD"})
  public boolean moveAndOrientToCognexTarget(@MelfaBasicParam(mapTo = "REF") Symbol refID) {
    Symbol typedRef = new Symbol(refID.getName(),"physobj");
    CognexReference r = cognexConsultant.getReference(typedRef);
    if (r!=null) {
      CognexResult target = r.result;
      if (target==null) {
        log.error("[moveToCognexTarget] CognexReference not bound to a CognexResult");
        return false;
      }
      if (target.getConfidenceScore()==0.) {
        log.error("[moveToCognexTarget] Cognex target confidence score too low!");
        return false;
      }
      // Orientation is only adjusted if the move above the target succeeded. The target's theta
      // becomes the C rotation.
      return moveAbove(target.getCoords()) && eeOrientTo(new Point3d(0.,0.,target.getTheta()));
    }
    log.error("[moveToCognexTarget] Reference ID supplied not bound to a CognexReference: " + refID);
    return false;
  }

  //Take a cognex result and the desired job index to bind to a reference, note that any data previously associated with the reference is wiped
  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = {"If MD#(MIND + 1) < MCONF Then",
          "Hlt",
          "EndIf",
          "PCOGOUT = FNPTRANS(PVS(MIND + 1))",
          "PCOGOUT.FL1 = P_Curr.FL1",
          "PCOGOUT.FL2 = P_Curr.FL2",
          "PREF = PCOGOUT"})
  public void bindCognexResult(@MelfaBasicParam(mapTo = "REF") CognexReference ref,
                               CognexResult result,
                               @MelfaBasicParam(mapTo = "MIND") int indexIntoCognexResult) {
    log.debug("Binding: " + ref.refId+" to cognex result index: "+indexIntoCognexResult);
    ref.setResult(result);
    try {
      // Failure to notify updateFOC is only logged, and the result stays bound.
      TRADE.getAvailableService(new TRADEServiceConstraints().name("updateFOC"))
              .call(void.class, ref.refId);
    } catch (TRADEException e) {
      log.error("[bindCognexResult] Exception calling updateFOC: ", e);
    }
  }

  @Override
  @TRADEService
  @Action
  public CognexResult getMatchingResult(@MelfaBasicParam(mapTo = "REF") CognexReference toReBind, List<CognexResult> results) {
    // Each matching property re-sorts the whole list in place, and List.sort is stable. So the
    // last matching property decides the order and earlier ones only break ties. With both "right"
    // and "top", the result with the largest XAbs comes first.
    if (toReBind.properties.stream().anyMatch(p -> p.getName().equals("right"))) {
      results.sort(Comparator.comparingDouble(CognexResult::getYAbs));
    }
    if (toReBind.properties.stream().anyMatch(p -> p.getName().equals("left"))) {
      results.sort(Comparator.comparingDouble(CognexResult::getYAbs).reversed());
    }
    if (toReBind.properties.stream().anyMatch(p -> p.getName().equals("bottom"))) {
      results.sort(Comparator.comparingDouble(CognexResult::getXAbs));
    }
    if (toReBind.properties.stream().anyMatch(p -> p.getName().equals("top"))) {
      results.sort(Comparator.comparingDouble(CognexResult::getXAbs).reversed());
    }
    // With no matching property the caller's order is kept. An empty list throws here.
    return results.get(0);
  }

  @Override
  @TRADEService
  @Action
  public List<Term> getEmptyProps() {
    return new ArrayList<>();
  }

  @Override
  @TRADEService
  @Action
  public CognexReference createCogRefWithProps(CognexJob j, List<Term> additionalProperties) {
    CognexReference ref = this.cognexConsultant.createCognexRef(j, additionalProperties);
    // Properties are asserted only when there are some to add.
    if (!additionalProperties.isEmpty()) {
      this.cognexConsultant.assertProperties(ref.refId, additionalProperties);
    }
    return ref;
  }

  @Override
  @TRADEService
  @Action
  public CognexJob getCognexJobForCognexReference(CognexReference ref) {
    return ref.cognexJob;
  }

  @Override
  @TRADEService
  @Action
  public CognexReference getCognexReferenceForID(Symbol refId) {
    //attempt to retrieve existing reference
    CognexReference ret = cognexConsultant.getReference(refId);

    //if not found check if it exists in partner agents
    if (ret==null) {
      // Searches other agents, outside this component's first group, for a KB named "physobj" that
      // shares none of our groups. The first such reference is moved here.
      TRADEServiceConstraints additionalConstraints = new TRADEServiceConstraints().notInGroups(getMyGroups().get(0));
      Collection<TRADEServiceInfo> kbNameServices = TRADE.getAvailableServices(additionalConstraints.name("getKBName"));
      for (TRADEServiceInfo tsi : kbNameServices) {
        try {
          String kbname = tsi.call(String.class);
          if (kbname.equals("physobj")) {
            if (Collections.disjoint(getMyGroups(),tsi.getGroups())) {
              //reference held by a partner consultant, transfer it locally
              CognexReference ref = TRADE.getAvailableService(new TRADEServiceConstraints().inGroups(tsi.getGroups().toArray(new String[0])).name("removeReference")).call(CognexReference.class,refId);
              if (ref == null) {
                continue;
              }
              // The partner's bound result is dropped, so the moved reference must be rebound
              // before it can be moved to.
              ref.setResult(null);
              if (this.cognexConsultant.insertReference(refId,ref)) {
                return ref;
              } else {
                log.error("Error transferring reference from remote to local");
                return null;
              }
            }
          }
        } catch (TRADEException e) {
          log.error("[getCognexReferenceForID]", e);
        }
      }
      // Falls through to return null when no partner held the reference.
      log.warn("[getCognexReferenceForID] null reference found for id:"+refId);
    }
    return ret;
  }

  @Override
  @TRADEService
  @Action
  public Symbol getDescriptorForID(Symbol refId) {
    CognexReference ref = this.cognexConsultant.getReference(refId);
    if (ref == null) {
      log.warn("[getDescriptorForID] reference: " + refId + " not found in consultant: " + cognexConsultant.getKBName());
      // "none" is returned both for an unknown reference and for one with no properties. Otherwise
      // the first property name is the descriptor.
      return Factory.createSymbol("none");
    }
    List<Term> props = ref.properties;
    if(!props.isEmpty()) {
      return Factory.createSymbol(props.get(0).getName());
    } else {
      log.warn("[getDescriptorForID] no properties found for reference: "+refId);
      return Factory.createSymbol("none");
    }
  }


  @Override
  @TRADEService
  @Action
  public CognexJob getCognexJobForDescriptor(Symbol descriptor) {
    return this.cognexConsultant.getJobForDescriptor(descriptor.getName());
  }

  /**
   * Command the Cobot to move directly from its current pose to the
   * pose given - this DOES NOT perform collision checking or select
   * motion primitives, but linearly interpolates between the current
   * pose and the given pose while maintaining the tool frame. In
   * essence this means that the Cobot may try to move differently
   * than you had expected given the underlying software to determine
   * different paths. This function is best used for when you know
   * exactly the trajectory you want the Cobot to use or do not expect
   * to encounter obstacles
   *
   * @param g The pose to be moved to
   * @return True if the Cobot moves successfully to the given pose under
   * the constraints of the default movement algorithm, False otherwise
   */
  protected boolean moveToAbsolute(MPose g) {
    return conn.move(g);
  }

  protected boolean moveToAbsoluteLong(MPose g) {
    return conn.moveLong(g);
  }

  /**
   * Command the Cobot to move from its current pose by the offset
   * given - this DOES NOT perform collision checking or select
   * motion primitives, but linearly interpolates between the current
   * pose and the offset pose while maintaining the tool frame. In
   * essence this means that the Cobot may try to move differently
   * than you had expected given the underlying software to determine
   * different paths. This function is best used for when you know
   * exactly the trajectory you want the Cobot to use or do not expect
   * to encounter obstacles
   *
   * @param g The offset to be added to the current pose
   * @return True if the Cobot moves successfully to the resulting pose under
   * the constraints of the default movement algorithm, False otherwise
   */
  @Override
  public boolean moveToRelative(MPose g) {
    MPose relative = getCurrentPose();
    // The offset is applied to the pose read now, not to any earlier goal.
    relative.add(g);
    return conn.move(relative);
  }

  /**
   * Move based on the given point ensuring that the wrist stays
   * at its current angle. Effectively this is for the times the
   * some Cobot arms mistakenly believe they cannot move without
   * also rotating their wrist as well.
   *
   * @param g The base point to move the Cobot to, if possible
   *          without changing the gripper's orientation
   * @return True if the Cobot moves successfully to the given
   * position and maintains its current orientation, False
   * otherwise
   */
  protected boolean moveToMaintainGripper(Point3d g) {
    MPose updated = getCurrentPose();
    // Only the translation changes, so the current orientation is kept.
    updated.setTranslation(g);
    return conn.move(updated);
  }

  /**
   * Command the end effector to move to a specific pose.
   */
  protected boolean eeMoveTo(MPose g) {
    return conn.eeMove(g);
  }

  /**
   * Command the Cobot to adjust the orientation globally, along
   * its end effectors axis to the given P, Q, R values
   *
   * @param g The new orientation that the Cobot's gripper should
   *          now have
   * @return True if the Cobot's gripper adjusts successfully to the
   * given gripper values, False otherwise
   */
  @Override
  public boolean eeOrientTo(Point3d g) {
    // An MPose with only orientation set is passed to eeMove, matching the P_Curr*PROT form in the
    // MELFA annotations.
    MPose updated = new MPose();
    updated.setOrientation(g);
    return conn.eeMove(updated);
  }

  /**
   * Command the Cobot to adjust the orientation globally, along
   * its end effectors axis to the given P, Q, R values
   *
   * @param g The new orientation that the Cobot's gripper should
   *          now have
   * @return True if the Cobot's gripper adjusts successfully to the
   * given gripper values, False otherwise
   */
  protected boolean eeOrientToLong(Point3d g) {
    MPose updated = new MPose();
    updated.setOrientation(g);
    return conn.eeMoveLong(updated);
  }

  @Override
  @TRADEService
  @Action
  public List<String> getMHeader() {
    // The config's header lines and the Tool line collected in initFromConfig come first.
    List<String> melfaHeader = new ArrayList<>(additionalHeader);

    // Assign Programming Constants
    Map<String, String> constants = getConstantMappings();
    // HashMap order is not fixed, so constant lines may appear in any order. They are independent
    // assignments.
    for (String constant : constants.keySet()) {
      melfaHeader.add(constant + " = " + constants.get(constant));
    }

    // Maps a camera result into robot coordinates. Camera Y adds to robot X, and camera X is
    // negated into robot Y. PCOGOFF and the current position are then added. The camera angle in
    // degrees is negated and converted to radians on C. For example, PCOG (10, 5) with angle 90
    // gives X = 5 + P_Curr.X + PCOGOFF.X, Y = -10 + P_Curr.Y + PCOGOFF.Y, and C shifted by about
    // -1.5708.
    melfaHeader.add("Def FNPTRANS(PCOG) = SetPos(PCOG.Y + P_Curr.X + PCOGOFF.X, (PCOG.X * -1) + P_Curr.Y + PCOGOFF.Y, P_Curr.Z, P_Curr.A, P_Curr.B, P_Curr.C + ((PCOG.C * -3.14159)/180))");
    // Same mapping as FNPTRANS, but relative to a stored pose PTAKEN instead of the current pose,
    // so Z and orientation come from PTAKEN.
    melfaHeader.add("Def FNPTRANZ(PTAKEN, PCOG) = SetPos(PCOG.Y + PTAKEN.X + PCOGOFF.X, (PCOG.X * -1) + PTAKEN.Y + PCOGOFF.Y, PTAKEN.Z, PTAKEN.A, PTAKEN.B, PTAKEN.C + ((PCOG.C * -3.14159)/180))");
    melfaHeader.add("Servo On");

    // Open port at com 3 to talk to Cognex
    melfaHeader.add("If M_NvOpen(3)<>1 Then");
    melfaHeader.add("NVOpen \"COM3:\" As #3");
    melfaHeader.add("EndIf");
    melfaHeader.add("Wait M_NvOpen(3)=1");
    // Size 10 matches the ten MD#/PVS pairs read by EBRead in getCameraData.
    melfaHeader.add("Dim PVS(10)");
    melfaHeader.add("Dim MD#(10)");
    return melfaHeader;
  }

  @Override
  @TRADEService
  @Action
  public Map<String, String> getConstantMappings() {
    Map<String, String> constants = new HashMap<String, String>();
    // The offset is stored in metres but MELFA positions are in millimetres. For example, (0.01,
    // -0.02, 0.08) becomes "(10.0,-20.0,80.0,0,0,0)(7,0)".
    constants.put("PCOGOFF", "(" + cognexOffset.x*1000 + "," + cognexOffset.y*1000 + "," + cognexOffset.z*1000 + ",0,0,0)(7,0)");
    // Threshold the MELFA forms compare MD# against before halting. The Java paths only reject a
    // score of exactly 0.
    constants.put("MCONF", "0.1");
    return constants;
  }

  @Override
  @TRADEService
  @Action
  public String getModelType() { return modelCode; }

  @Override
  @TRADEService
  @Action
  @MelfaBasicFunction(function = "DLY MAMT")
  public boolean delay(@MelfaBasicParam(mapTo = "MAMT") double seconds) {
    try {
      // Seconds become milliseconds with truncation; 1.5 gives 1500 and 0.0004 gives 0.
      Thread.sleep((long)(seconds*1000));
    } catch (InterruptedException e) {
      log.error("Failed to sleep mitsubishi arm!");
      return false;
    }
    return true;
  }

  @Override
  @TRADEService
  @Action
  public boolean removeCognexReferenceWithID(Symbol refID) {
    // True only if a reference with this ID was removed.
    return cognexConsultant.removeReference(refID) != null;
  }
}
