package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Collects builders for the entries under "actions" of a CSN node. Entries without "kind", or with
 * a kind other than "action" or "function", are skipped.
 */
public class CdsBoundActionAndFunctionReader {

  List<CdsActionBuilder> actionList = new ArrayList<>();
  List<CdsFunctionBuilder> functionList = new ArrayList<>();

  public CdsBoundActionAndFunctionReader(JsonNode csn) {

    if (csn.has("actions")) {
      JsonNode jsonNode = csn.get("actions");
      jsonNode.fields().forEachRemaining(e -> addToList(e));
    }
  }

  private void addToList(Map.Entry<String, JsonNode> actionEntry) {

    String elementName = actionEntry.getKey();
    JsonNode elementCsn = actionEntry.getValue();

    JsonNode kind = elementCsn.get("kind");

    if (kind != null) {
      if (kind.asText().equals("action")) {
        CdsActionBuilder action = CdsUnboundActionAndFunctionReader.readAction(elementName, elementCsn);
        actionList.add(action);
      }
      if (kind.asText().equals("function")) {
        CdsFunctionBuilder function = CdsUnboundActionAndFunctionReader.readFunction(elementName, elementCsn);
        functionList.add(function);
      }
    }
  }

  /**
   * Returns the internal list itself, so changes made by callers are visible here.
   */
  public List<CdsActionBuilder> getActions() {
    return actionList;
  }

  public List<CdsFunctionBuilder> getFunctions() {
    return functionList;
  }
}
