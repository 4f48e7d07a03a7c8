/*
 * Narrows the inherited management tab pane to listen only for config-show and resource-close bus
 * events.
 */
package com.lannobex.portalspy.ui;

import com.lannobex.portalspy.event.BusEvent;

import java.util.EnumSet;

/**
 * <p>Title: ConfigTabPane</p>
 *
 */
public class ConfigTabPane 
  extends ManageTabPane {

  /**
   * Built once; every call returns this same set.
   */
  private static final EnumSet<BusEvent.Type> SUPPORTED_EVENTS =
    EnumSet.of(BusEvent.Type.CONFIG_SHOW,
               BusEvent.Type.RESOURCE_CLOSE);

  /**
   * @{inheritDoc}
   */
  public EnumSet<BusEvent.Type> listenForEvents() {
    return SUPPORTED_EVENTS;
  }

}
