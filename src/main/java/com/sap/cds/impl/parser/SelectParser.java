/*
 * Turns a CQN select given as JSON, an object with a "SELECT" member, into a Select built through
 * SelectBuilder. The constructor keeps only the "SELECT" node, and parse() reads each clause from
 * it and hands the result to the builder. Values, predicates, search terms and expressions go to
 * TokenParser, ExpressionParser, SearchParser and ExprParser. Column parsing recurses into nested
 * inline and expand lists, and expand lists reuse the same limit and orderBy readers as the top
 * level.
 */
package com.sap.cds.impl.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.google.common.collect.Lists;
import com.sap.cds.impl.builder.model.ExpandBuilder;
import com.sap.cds.impl.builder.model.LockImpl;
import com.sap.cds.impl.builder.model.SelectList;
import com.sap.cds.impl.builder.model.SelectList.Type;
import com.sap.cds.impl.parser.builder.SortSpecificationImpl;
import com.sap.cds.impl.parser.search.SearchParser;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.StructuredTypeRef;
import com.sap.cds.ql.cqn.CqnLock;
import com.sap.cds.ql.cqn.CqnLock.Mode;
import com.sap.cds.ql.cqn.CqnLock.Wait;
import com.sap.cds.ql.cqn.CqnNumericLiteral;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnSelectListValue;
import com.sap.cds.ql.cqn.CqnSortSpecification;
import com.sap.cds.ql.cqn.CqnSortSpecification.Order;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnSyntaxException;
import com.sap.cds.ql.cqn.CqnValue;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.ql.impl.SelectListValueBuilder;
import com.sap.cds.ql.impl.Xpr;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class SelectParser {

	/**
	 * Holds the parsed row count (top) and offset (skip); skip stays 0 when the limit has no
	 * "offset".
	 */
	private static class Limit {
		long top;
		long skip;
	}

	private static final String ORDER_BY = "orderBy";
	/**
	 * The JSON keys for the two lock modes come from the Mode constants' csn names.
	 */
	private static final String FOR_UPDATE = Mode.EXCLUSIVE.csn();
	private static final String FOR_SHARE_LOCK = Mode.SHARED.csn();
	private final JsonNode selectNode;

	/**
	 * The input must have a "SELECT" member, because every clause reader dereferences selectNode.
	 */
	private SelectParser(JsonNode cqn) {
		selectNode = cqn.get("SELECT");
	}

	public static Select<?> parse(String cqn) {
		return parse(JsonParser.parseJson(cqn));
	}

	public static Select<?> parse(JsonNode cqn) {
		return new SelectParser(cqn).parse();
	}

	/**
	 * Limit is only set when a "limit" member exists, so without one the builder's default limit
	 * stays.
	 */
	public Select<?> parse() {
		SelectBuilder<?> select = SelectBuilder.from(from());
		select.distinct(distinct());
		select.count(count());
		select.columns(columns());
		select.excluding(excluding());
		select.where(where());
		select.search(search());
		select.orderBy(orderBy());
		limit(selectNode).ifPresent(l -> select.limit(l.top, l.skip));
		select.having(having());
		select.groupBy(groupBy());
		select.lockSelectedRows(lock());
		return select;
	}

	protected CqnSource from() {
		return TokenParser.source(selectNode.get("from"));
	}

	private List<CqnValue> groupBy() {
		// Jackson's withArray yields an empty array when the key is missing, so a select with no
		// groupBy gives an empty list here.
		ArrayNode arrayNode = selectNode.withArray("groupBy");
		List<CqnValue> tokens = Lists.newArrayList();
		for (JsonNode node : arrayNode) {
			tokens.add(TokenParser.parseValue(node));
		}
		return tokens;
	}

	/**
	 * Takes the node as a parameter so expand columns can reuse it. Rows 10 with offset 20 gives
	 * top=10 and skip=20. The casts require both values to parse to numeric literals.
	 */
	private Optional<Limit> limit(JsonNode node) {
		if (!node.has("limit")) {
			return Optional.empty();
		}
		JsonNode limitNode = node.get("limit");
		if (!limitNode.has("rows")) {
			throw new CqnSyntaxException("Unsupported limit syntax, 'rows' is mandatory");
		}

		Limit limit = new Limit();
		CqnNumericLiteral<?> rows = (CqnNumericLiteral<?>) TokenParser.parseValue(limitNode.get("rows"));
		limit.top = rows.value().longValue();
		if (limitNode.has("offset")) {
			CqnNumericLiteral<?> offset = (CqnNumericLiteral<?>) TokenParser.parseValue(limitNode.get("offset"));
			limit.skip = offset.value().longValue();
		}
		return Optional.of(limit);
	}

	private boolean distinct() {
		return readBoolean("distinct");
	}

	private boolean count() {
		return readBoolean("count");
	}

	/**
	 * An absent field counts as false; any present node is coerced by Jackson's asBoolean.
	 */
	private boolean readBoolean(String fieldName) {
		final JsonNode node = selectNode.get(fieldName);
		try {
			if (node == null) {
				return false;
			}
			return node.asBoolean();
		} catch (IllegalArgumentException e) {
			throw new CqnSyntaxException("Unsupported syntax for Boolean value'" + node.toString() + "'", e);
		}
	}

	private List<CqnSortSpecification> orderBy() {
		return orderBy(selectNode.withArray(ORDER_BY));
	}

	/**
	 * Shared by the top-level orderBy, by expand columns and by window functions. Absent "sort" or
	 * "nulls" are passed as null so Order.valueOf picks the ordering.
	 */
	static List<CqnSortSpecification> orderBy(ArrayNode arrayNode) {
		List<CqnSortSpecification> orderBy = new ArrayList<>();
		for (JsonNode node : arrayNode) {
			CqnValue value = TokenParser.parseValue(node);
			String sort = node.has("sort") ? node.get("sort").asText() : null;
			String nulls = node.has("nulls") ? node.get("nulls").asText() : null;
			orderBy.add(SortSpecificationImpl.sort(value, Order.valueOf(sort, nulls)));
		}
		return orderBy;
	}

	/**
	 * The stream is lazy, so each column is only parsed when the builder consumes it.
	 */
	private Stream<CqnSelectListItem> columns() {
		ArrayNode cols = selectNode.withArray("columns");
		return StreamSupport.stream(cols.spliterator(), false).map(this::createSelectListItem);
	}

	/**
	 * A ref counts as a nested list only with an "inline" or "expand" member; a bare ref, like any
	 * other node, becomes a plain value, and the JSON string "*" becomes the star item.
	 */
	private CqnSelectListItem createSelectListItem(JsonNode node) {
		if (node.has("ref")) {
			if (node.has("inline")) {
				return createSelectList(Type.INLINE, node);
			} else if (node.has("expand")) {
				return createSelectList(Type.EXPAND, node);
			}
		}
		if(node.getNodeType() == JsonNodeType.STRING && "*".equals(node.asText())) {
			return CQL.star();
		}
		return selectListValue(node);
	}

	private SelectList createSelectList(Type type, JsonNode node) {
		StructuredTypeRef prefix = TokenParser.ref(node);
		SelectList selectList = SelectList.create(prefix, type);
		// The array is looked up under type.toString(), so that name must match the key that
		// createSelectListItem checked.
		ArrayNode inlineArrayNode = (ArrayNode) node.get(type.toString());
		// Only a list of exactly one "*" becomes all(); a "*" mixed with other columns is added as
		// a star item through createSelectListItem.
		if(inlineArrayNode.size() == 1 && inlineArrayNode.get(0).asText().equals("*")) {
			selectList.all();
		}
		else {
			for (JsonNode sli : inlineArrayNode) {
				CqnSelectListItem selectListItem = createSelectListItem(sli);
				selectList.items(selectListItem);
			}
		}
		// Only expand lists take limit, inlineCount (false when absent) and orderBy; the casts
		// rely on SelectList.create returning an ExpandBuilder for EXPAND.
		if (type == Type.EXPAND) {
			limit(node).ifPresent(l -> ((ExpandBuilder) selectList).limit(l.top, l.skip));
			((ExpandBuilder) selectList).inlineCount(node.path("inlineCount").asBoolean(false));
			if (node.has(ORDER_BY)) {
				List<CqnSortSpecification> order = orderBy((ArrayNode) node.get(ORDER_BY));
				((ExpandBuilder) selectList).orderBy(order);
			}
		}
		return selectList;
	}

	/**
	 * A generic Xpr is parsed again with ExprParser; if that raises CqnSyntaxException the
	 * original Xpr is kept. A value that already is a select-list value is returned as is, without
	 * reading the column's alias.
	 */
	private static CqnSelectListValue selectListValue(JsonNode node) {
		CqnValue val = TokenParser.parseValue(node);
		if (val instanceof Xpr) {
			try {
				Xpr xpr = (Xpr)val;
				val = new ExprParser().parseValue(xpr.xpr());
			} catch (CqnSyntaxException e) {
				// keep the unparsed xpr
			}
		}
		if (val instanceof CqnSelectListValue) {
			return (CqnSelectListValue) val;
		}

		SelectListValueBuilder slv = SelectListValueBuilder.select(val);
		TokenParser.alias(node, slv::as);
		return slv.build();
	}

	private List<String> excluding() {
		ArrayNode cols = selectNode.withArray("excluding");
		List<String> columns = Lists.newArrayList();
		for (JsonNode node : cols) {
			columns.add(node.asText());
		}
		return columns;
	}

	private CqnPredicate where() {
		JsonNode where = selectNode.get("where");
		return ExpressionParser.parsePredicate(where);
	}

	private CqnPredicate having() {
		JsonNode having = selectNode.get("having");
		return ExpressionParser.parsePredicate(having);
	}

	private CqnPredicate search() {
		JsonNode search = selectNode.get("search");
		return SearchParser.parseSearchExpression(search);
	}

	private CqnLock lock() {
		// The exclusive key is checked first, so it wins when both lock keys are present; no key
		// means null and no lock.
		if (selectNode.has(FOR_UPDATE)) {
			return lock(Mode.EXCLUSIVE, selectNode.get(FOR_UPDATE));
		} else if (selectNode.has(FOR_SHARE_LOCK)) {
			return lock(Mode.SHARED, selectNode.get(FOR_SHARE_LOCK));
		}
		return null;
	}

	private CqnLock lock(Mode mode, JsonNode node) {
		Wait wait;
		// skipLocked set to true overrides any "wait"; with neither member the default wait
		// applies.
		if (node.has("skipLocked") && node.get("skipLocked").asBoolean()) {
			wait = Wait.SKIP_LOCKED;
		} else if (node.has("wait")) {
			int timeout = node.get("wait").asInt();
			wait = Wait.wait(timeout);
		} else {
			wait = Wait.DEFAULT;
		}
		return new LockImpl(mode, wait);
	}
}
