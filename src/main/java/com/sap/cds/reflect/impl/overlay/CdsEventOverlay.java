/*
 * Event view in a model overlay, with only the structured-type overlay behaviour.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsEvent;

class CdsEventOverlay extends CdsStructuredTypeOverlay implements CdsEvent {

  CdsEventOverlay(CdsModelOverlay model, CdsEvent base) {
    super(model, base);
  }
}
