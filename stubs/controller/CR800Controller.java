// Stand-in for a CR800 controller and its Cognex camera: a simulated arm on a loopback port that
// answers MitsubishiConnection's protocol, one request line and one reply line, poses in
// millimetres and degrees. Its camera reads a scene file.
// Run: CR800Controller [port (10001)] [scene file (stubs/controller/scene.txt)]
package controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

public class CR800Controller {
  public static final int DEFAULT_PORT = 10001;
  protected static final String OK = "OK";
  protected static final int TIGHTEN_MS = 1500;

  protected final ServerSocket server;
  protected final List<Socket> links = new CopyOnWriteArrayList<>();
  // job -> targets {x (m), y (m), angle (deg), score}
  protected final Map<String, List<double[]>> scene = new HashMap<>();

  // X, Y, Z (mm), A, B, C (deg) and FL1, FL2
  public double[] pose = {400, 0, 300, 180, 0, 0, 7, 0};
  public double[] tool = new double[8];
  public volatile int hand3 = 0; // gripper: 0 closed, 1 open
  public int hand4 = 0; // tool changer: 0 closed, 1 open
  public boolean shankOut, screwHeld, halted;
  public String job = "";

  public CR800Controller(int port, String sceneFile) throws IOException {
    for (String line : Files.readAllLines(Path.of(sceneFile))) {
      String[] v = line.trim().split("\\s+");
      if (!line.startsWith("#") && v.length == 5) {
        scene.computeIfAbsent(v[0], k -> new ArrayList<>()).add(
            Arrays.stream(v, 1, 5).mapToDouble(Double::parseDouble).toArray());
      }
    }
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    new Thread(this::accept).start();
  }

  public static void main(String[] args) throws IOException {
    new CR800Controller(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT,
        args.length > 1 ? args[1] : "stubs/controller/scene.txt");
  }

  protected void accept() {
    while (true) {
      try {
        Socket link = server.accept();
        links.add(link);
        new Thread(() -> serve(link)).start();
      } catch (IOException e) {
        return;
      }
    }
  }

  protected void serve(Socket link) {
    try (link; BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
         PrintWriter out = new PrintWriter(link.getOutputStream(), true)) {
      for (String request; (request = in.readLine()) != null; ) {
        out.println(answer(request));
      }
    } catch (IOException e) {
      // the link is gone
    }
    links.remove(link);
  }

  // Closes every open link, as a controller that drops its clients; it goes on listening.
  public void dropLinks() throws IOException {
    for (Socket link : links) {
      link.close();
    }
  }

  // the numbers of "(X,Y,Z,A,B,C)(FL1,FL2)"
  protected static double[] parse(String melfa) {
    return Arrays.stream(melfa.split("[(),]+")).filter(s -> !s.isEmpty()).mapToDouble(Double::parseDouble).toArray();
  }

  protected static Matrix3d rotation(double[] p) {
    Matrix3d x = new Matrix3d(), y = new Matrix3d(), z = new Matrix3d();
    x.rotX(Math.toRadians(p[3]));
    y.rotY(Math.toRadians(p[4]));
    z.rotZ(Math.toRadians(p[5]));
    z.mul(y);
    z.mul(x);
    return z;
  }

  // P_Curr*P: the offset's position and rotation taken in the tool frame
  protected void compose(double[] offset) {
    Matrix3d r = rotation(pose);
    Vector3d t = new Vector3d(offset[0], offset[1], offset[2]);
    r.transform(t);
    pose[0] += t.x;
    pose[1] += t.y;
    pose[2] += t.z;
    r.mul(rotation(offset));
    pose[3] = Math.toDegrees(Math.atan2(r.m21, r.m22));
    pose[4] = Math.toDegrees(Math.atan2(-r.m20, Math.hypot(r.m00, r.m10)));
    pose[5] = Math.toDegrees(Math.atan2(r.m10, r.m00));
  }

  // up to 10 targets of the current job as the camera sees them from the current pose:
  // "score,x,y,angle" in the camera's axes (mm, deg), the inverse of FNPTRANS without the offset
  protected String trigger() {
    return scene.get(job).stream().limit(10)
        .map(t -> t[3] + "," + (pose[1] - t[1] * 1000) + "," + (t[0] * 1000 - pose[0]) + "," + -t[2])
        .collect(Collectors.joining(";"));
  }

  protected synchronized String answer(String request) {
    String[] r = request.split(" ", 2);
    switch (r[0]) {
      case "POSE":
        return String.format("(%s,%s,%s,%s,%s,%s)(%d,%d)", pose[0], pose[1], pose[2], pose[3], pose[4], pose[5],
            (int) pose[6], (int) pose[7]);
      case "MVS":
      case "MVSLONG":
        // Moves happen at once in this stub: the pose jumps to the target inside the request. A
        // real arm travels for some time before the move ends.
        pose = parse(r[1]);
        halted = false;
        return OK;
      case "EEMVS":
      case "EEMVSLONG":
        compose(parse(r[1]));
        halted = false;
        return OK;
      case "TOOL":
        // The tool data is only stored here, and neither POSE nor the moves apply it. On a real
        // controller the tool data shifts the control point that poses refer to.
        tool = parse(r[1]);
        return OK;
      case "HOPEN":
      case "HCLOSE":
        int state = r[0].equals("HOPEN") ? 1 : 0;
        if (r[1].equals("3")) {
          hand3 = state;
        } else {
          hand4 = state;
        }
        return OK;
      case "HREAD":
        return String.valueOf(r[1].equals("3") ? hand3 : hand4);
      case "SCREW":
        if (r[1].equals("PICKUP")) {
          screwHeld = true;
          return OK;
        }
        // the driver turns with hand 3 open, and closes it when the screw is in
        screwHeld = false;
        hand3 = 1;
        CompletableFuture.runAsync(() -> hand3 = 0, CompletableFuture.delayedExecutor(TIGHTEN_MS, TimeUnit.MILLISECONDS));
        return OK;
      case "SHANK":
        shankOut = r[1].equals("OUT");
        return OK;
      case "JOB":
        if (!scene.containsKey(r[1])) {
          return "ERR no job " + r[1];
        }
        job = r[1];
        return OK;
      case "TRIGGER":
        return trigger();
      case "HALT":
        // Only sets a flag in this stub. Every move has already ended by the time a HALT is
        // answered, whereas a real arm is stopped partway along its path.
        halted = true;
        return OK;
      default:
        return "ERR unknown request " + r[0];
    }
  }
}
