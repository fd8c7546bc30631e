/*
 * gson fills these fields by name from the JSON file; tcps and dropoffs map names to poses in
 * metres and radians.
 */
package ai.seldafen.mtracs.gson;

import java.util.Map;

/**
 * The CR800 configuration file, as read by gson.
 **/
public class CR800Config {
  public String[] mHeader;
  public String modelCode;
  public String defaultCognexJob;
  public String controllerIP;
  public int controllerPort;
  public double cognexZOffset;
  public Map<String, MPoseGson> tcps;
  public Map<String, MPoseGson> dropoffs;
}
