/*
 * Collects bound operations from a CSN node's "actions" object into builders. The constructor
 * walks every entry, and each one whose "kind" is "action" or "function" becomes a builder marked
 * bound, carrying its annotations and, when docs are enabled, its doc text. Entries with another
 * or no kind are skipped. Callers read the results through the getters after construction.
 */
package com.sap.cds.reflect.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.util.CdsModelUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CdsBoundActionAndFunctionReader {

  List<CdsActionBuilder> actionList = new ArrayList<>();
  List<CdsFunctionBuilder> functionList = new ArrayList<>();
  private final CdsModelReader.Config config;

  public CdsBoundActionAndFunctionReader(CdsModelReader.Config config, JsonNode csn) {
    this.config = config;

    if (csn.has("actions")) {
      JsonNode actions = csn.get("actions");
      actions.fields().forEachRemaining(e -> addToList(e));
    }
  }

  private void addToList(Map.Entry<String, JsonNode> operationEntry) {

    String operationName = operationEntry.getKey();
    JsonNode operationCsn = operationEntry.getValue();

    JsonNode kind = operationCsn.get("kind");
    // Doc text is only read when the config asks for docs; otherwise builders get null.
    String doc = config.readDocs() ? CdsModelUtils.getDoc(operationCsn) : null;

    if (kind != null) {
      if (kind.asText().equals("action")) {
        CdsActionBuilder action = new CdsActionBuilder(true, CdsAnnotationReader.read(config, operationCsn), operationName, operationName, doc);
        actionList.add(action);
      }
      if (kind.asText().equals("function")) {
        CdsFunctionBuilder function = new CdsFunctionBuilder(true, CdsAnnotationReader.read(config, operationCsn), operationName, operationName, doc);
        functionList.add(function);
      }
    }
  }

  /**
   * Returns the internal list itself, so changes made by callers show up in this reader.
   */
  public List<CdsActionBuilder> getActions() {
    return actionList;
  }

  public List<CdsFunctionBuilder> getFunctions() {
    return functionList;
  }
}
