/*
 * Registers a BeliefComponent's services under no groups, builds CR800Component from the arguments
 * joined with spaces, shuts it down from a JVM shutdown hook, then parks the main thread so the
 * process keeps running.
 */
package ai.seldafen.mtracs;

import ai.seldafen.trade.TRADE;

import edu.tufts.hrilab.belief.BeliefComponent;
import edu.tufts.hrilab.diarc.DiarcComponent;

import java.util.List;

/**
 * Starts CR800Component as DIARC would, for example with "-config config/cr800.json -groups agent:arm1".
 * Without -config the component runs in mock mode, with no controller.
 **/
public class CR800Main {
  public static void main(String[] args) throws Exception {
    TRADE.registerAllServices(new BeliefComponent(), List.of());
    CR800Component component = DiarcComponent.createInstance(CR800Component.class, String.join(" ", args));
    Runtime.getRuntime().addShutdownHook(new Thread(component::shutdown));
    Thread.currentThread().join();
  }
}
