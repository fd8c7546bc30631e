// Stand-in for DIARC's DiarcComponent: parses a component's arguments, starts it and offers its services through TRADE.
package edu.tufts.hrilab.diarc;

import ai.seldafen.trade.TRADE;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DiarcComponent {
  protected Logger log = LoggerFactory.getLogger(getClass());
  protected final List<String> groups = new ArrayList<>();

  protected List<Option> additionalUsageInfo() {
    return new ArrayList<>();
  }

  protected void parseArgs(CommandLine cmdLine) {
  }

  protected void init() {
  }

  protected void localshutdown() {
  }

  /**
   * The groups given with -groups, a new copy on each call.
   */
  public List<String> getMyGroups() {
    return new ArrayList<>(groups);
  }

  /**
   * Build the component from its arguments, for example "-config config/cr800.json -groups agent:arm1",
   * start it and offer its services under its groups.
   */
  public static <T extends DiarcComponent> T createInstance(Class<T> componentClass, String args) {
    try {
      T component = componentClass.getConstructor().newInstance();
      Options options = new Options();
      options.addOption(Option.builder("groups").hasArgs().argName("groups").desc("TRADE groups").build());
      component.additionalUsageInfo().forEach(options::addOption);
      CommandLine cmdLine = new DefaultParser().parse(options, args.isBlank() ? new String[0] : args.trim().split("\\s+"));
      if (cmdLine.hasOption("groups")) {
        component.groups.addAll(List.of(cmdLine.getOptionValues("groups")));
      }
      component.parseArgs(cmdLine);
      component.init();
      TRADE.registerAllServices(component, component.getMyGroups());
      return component;
    } catch (Exception e) {
      throw new IllegalStateException("cannot start " + componentClass.getSimpleName(), e);
    }
  }

  /**
   * Stop the component and withdraw its services.
   */
  public void shutdown() {
    localshutdown();
    TRADE.deregister(this);
  }
}
