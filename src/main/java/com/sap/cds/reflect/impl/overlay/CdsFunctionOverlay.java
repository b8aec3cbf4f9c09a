/*
 * Function view in a model overlay; parameters and return type come from the operation overlay.
 */
package com.sap.cds.reflect.impl.overlay;

import com.sap.cds.reflect.CdsFunction;

class CdsFunctionOverlay extends CdsOperationOverlay implements CdsFunction {

  CdsFunctionOverlay(CdsModelOverlay model, CdsFunction base) {
    super(model, base);
  }
}
