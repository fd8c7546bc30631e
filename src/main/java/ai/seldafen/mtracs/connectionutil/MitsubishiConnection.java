/*
 * Speaks a line-based text protocol to the controller. Each action sends one keyword request,
 * often carrying a pose in MELFA form, and send blocks until exactly one reply line arrives. Most
 * actions succeed only when the reply is OK, while the pose, gripper and camera reads parse the
 * reply instead. connect must come first. Once the link is lost, every request is dropped until
 * connect runs again.
 */
package ai.seldafen.mtracs.connectionutil;

import ai.seldafen.mtracs.util.CognexResult;
import ai.seldafen.mtracs.util.MPose;
import ai.seldafen.mtracs.util.MProgramPose;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The link to a CR800 controller: one request line and one reply line over TCP, with poses in
 * MProgramPose's form.
 **/
public class MitsubishiConnection {
  protected static final Logger log = LoggerFactory.getLogger(MitsubishiConnection.class);
  /**
   * The exact reply text that means success; any other reply, including null from a lost link,
   * makes command return false.
   */
  protected static final String OK = "OK";

  protected String addr;
  protected int port;
  protected Socket socket;
  protected BufferedReader in;
  protected PrintWriter out;
  protected boolean connected = false;

  public MitsubishiConnection(String addr, int port) {
    this.addr = addr;
    this.port = port;
  }

  public synchronized boolean connect() {
    // Closes any earlier socket first, so reconnecting never leaves an old socket open; connected
    // stays false if the new socket fails.
    close();
    try {
      socket = new Socket(addr, port);
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      // Auto-flush sends each println at once; without it, send would wait on readLine for the
      // reply to a request still sitting in the buffer.
      out = new PrintWriter(socket.getOutputStream(), true);
      connected = true;
    } catch (IOException e) {
      log.error("[connect] unable to connect to " + addr + ":" + port, e);
    }
    return connected;
  }

  public boolean getConnected() {
    return connected;
  }

  public synchronized void close() {
    connected = false;
    try {
      if (socket != null) {
        socket.close();
      }
    } catch (IOException e) {
      log.error("[close] ", e);
    }
  }

  // Sends one request and returns the reply, or null when the link is lost.
  protected synchronized String send(String request) {
    // Requests from several threads run one at a time, because the method is synchronized with
    // connect and close, so each reply is read by the thread that sent its request.
    if (!connected) {
      log.error("[send] not connected, dropping: " + request);
      return null;
    }
    try {
      out.println(request);
      String reply = in.readLine();
      // readLine gives null when the controller closes the stream; that case and an IOException
      // both fall through to the lost-link path below.
      if (reply != null) {
        return reply;
      }
    } catch (IOException e) {
      log.error("[send] " + request, e);
    }
    log.error("[send] link to controller lost");
    // Marks the link down so later requests are dropped at once instead of blocking; the caller
    // must connect again.
    close();
    return null;
  }

  protected boolean command(String request) {
    return OK.equals(send(request));
  }

  // (X,Y,Z,A,B,C)(FL1,FL2) in millimetres and degrees
  public static MPose parsePose(String melfa) {
    // Worked: "(400,0,300,180,0,0)(7,0)" becomes ",400,0,300,180,0,0,,7,0,", and splitting on runs
    // of commas leaves v[0] empty, so the eight values sit in v[1] to v[8]; the angles are then
    // turned into radians.
    String[] v = melfa.replaceAll("[()]", ",").split(",+", -1);
    return new MPose(Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]),
        Math.toRadians(Double.parseDouble(v[4])), Math.toRadians(Double.parseDouble(v[5])),
        Math.toRadians(Double.parseDouble(v[6])), Integer.parseInt(v[7]), Integer.parseInt(v[8]));
  }

  public boolean halt() {
    return command("HALT");
  }

  public MPose receivePose() {
    String reply = send("POSE");
    return reply == null ? null : parsePose(reply);
  }

  // linear move to an absolute pose
  public boolean move(MPose p) {
    return command("MVS " + new MProgramPose(p).getMELFABASICForm());
  }

  public boolean moveLong(MPose p) {
    return command("MVSLONG " + new MProgramPose(p).getMELFABASICForm());
  }

  // move relative to the tool frame, as P_Curr*PROT
  public boolean eeMove(MPose p) {
    return command("EEMVS " + new MProgramPose(p).getMELFABASICForm());
  }

  public boolean eeMoveLong(MPose p) {
    return command("EEMVSLONG " + new MProgramPose(p).getMELFABASICForm());
  }

  // hand 3 is the gripper
  public boolean openGripper() {
    return command("HOPEN 3");
  }

  public boolean closeGripper() {
    return command("HCLOSE 3");
  }

  // 0 closed, 1 open
  public int readGripper() {
    String reply = send("HREAD 3");
    if (reply == null) {
      // Unlike the boolean actions, a lost link here throws, since no int is free to signal it; a
      // non-numeric reply throws NumberFormatException from parseInt.
      throw new IllegalStateException("no link to the controller");
    }
    return Integer.parseInt(reply);
  }

  // hand 4 is the tool changer
  public boolean acceptGripper() {
    return command("HCLOSE 4");
  }

  public boolean ejectGripper() {
    return command("HOPEN 4");
  }

  public boolean changeTCP(MPose tcp) {
    return command("TOOL " + new MProgramPose(tcp).getMELFABASICForm());
  }

  public boolean pickupScrew() {
    return command("SCREW PICKUP");
  }

  public boolean tightenScrewShallow() {
    return command("SCREW SHALLOW");
  }

  public boolean tightenScrewDeep() {
    return command("SCREW DEEP");
  }

  public boolean shankOut() {
    return command("SHANK OUT");
  }

  public boolean shankIn() {
    return command("SHANK IN");
  }

  public boolean changeCameraJob(String name) {
    return command("JOB " + name);
  }

  /**
   * Trigger the current camera job. The reply holds up to 10 readings "score,x,y,angle" separated
   * by ';', in the camera's millimetres and degrees; each is converted from the current pose.
   */
  public List<CognexResult> triggerCameraJob(Point3d cognexOffset) {
    // The pose is read just before triggering, and every reading is converted from it.
    MPose taken = receivePose();
    String reply = send("TRIGGER");
    // Either request failing gives null; an empty reply gives an empty list, because its single
    // empty piece is skipped.
    if (taken == null || reply == null) {
      return null;
    }
    List<CognexResult> results = new ArrayList<>();
    for (String reading : reply.split(";")) {
      if (!reading.isEmpty()) {
        String[] v = reading.split(",");
        results.add(new CognexResult(Double.parseDouble(v[0]), Double.parseDouble(v[1]),
            Double.parseDouble(v[2]), Double.parseDouble(v[3]), taken, cognexOffset));
      }
    }
    return results;
  }
}
