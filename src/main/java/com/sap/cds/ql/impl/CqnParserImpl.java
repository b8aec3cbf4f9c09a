/*
 * Parses CQN JSON text into statement objects by handing it to one parser per statement kind. The
 * typed methods each call a fixed parser. Insert, upsert and update also need the CdsModel; select
 * and delete do not. statement() parses the JSON once and picks a parser from the top-level keys,
 * checked in the order SELECT, INSERT, UPSERT, UPDATE, DELETE.
 */
package com.sap.cds.ql.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.sap.cds.impl.parser.DeleteParser;
import com.sap.cds.impl.parser.JsonParser;
import com.sap.cds.impl.parser.SelectParser;
import com.sap.cds.impl.parser.UpdateParser;
import com.sap.cds.impl.parser.XsertParser;
import com.sap.cds.ql.CqnParser;
import com.sap.cds.ql.Delete;
import com.sap.cds.ql.Insert;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredType;
import com.sap.cds.ql.Update;
import com.sap.cds.ql.Upsert;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.reflect.CdsModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns CQN JSON text into statement builders; parse failures propagate, and select also logs an
 * unsupported construct.
 */
public class CqnParserImpl implements CqnParser {

	private final static Logger logger = LoggerFactory.getLogger(CqnParserImpl.class);

	@Override
	public Select<StructuredType<?>> select(String cqn) {
		try {
			// The cast is unchecked; the parser's result is handed back as a select over an
			// untyped structured type.
			return (Select<StructuredType<?>>) SelectParser.parse(cqn);
		} catch (UnsupportedOperationException e) {
			// The full CQN text goes into the warning, and the exception reaches the caller.
			logger.warn("Failed to parse CQN Select: " + cqn, e);
			// Rethrowing keeps the parse failure visible to the caller, so the warning only adds a
			// log record.
			throw e;
		}
	}

	@Override
	public Insert insert(CdsModel model, String cqn) {
		return XsertParser.parseInsert(model, cqn);
	}

	@Override
	public Upsert upsert(CdsModel model, String cqn) {
		return XsertParser.parseUpsert(model, cqn);
	}

	@Override
	public Update<StructuredType<?>> update(CdsModel model, String cqn) {
		return UpdateParser.parse(model, cqn);
	}

	@Override
	public Delete<StructuredType<?>> delete(String cqn) {
		return DeleteParser.parse(cqn);
	}

	@Override
	public CqnStatement statement(CdsModel model, String cqn) {
		JsonNode json = JsonParser.parseJson(cqn);

		// The first matching key wins: a document holding both SELECT and DELETE is parsed as a
		// select.
		if (json.has("SELECT")) {
			return SelectParser.parse(json);
		}
		if (json.has("INSERT")) {
			return XsertParser.parseInsert(model, json);
		}
		if (json.has("UPSERT")) {
			return XsertParser.parseUpsert(model, json);
		}
		if (json.has("UPDATE")) {
			return UpdateParser.parse(model, json);
		}
		if (json.has("DELETE")) {
			return DeleteParser.parse(json);
		}

		// Text whose top-level object has none of the five keys yields null rather than an
		// exception, so callers must check for it.
		return null;
	}
}
