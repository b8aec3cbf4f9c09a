/*
 * Holds string constants for the model reader: annotation names that keep their leading '@', plain
 * property keys and kind values, and '$' pseudo-variable names. It also holds two immutable
 * collections built from these. The class is final and its constructor is private, so it is used
 * only through static references.
 */
package com.sap.cds.reflect.impl.reader.model;

import java.util.List;
import java.util.Set;

public final class CdsConstants {

	// Annotations
	public static final String ANNOTATION_ISDELETABLE = "@Capabilities.DeleteRestrictions.Deletable";
	/**
	 * Each value in this group includes the '@' prefix, unlike the bare names in later groups.
	 */
	public static final String ANNOTATION_ISINSERTABLE = "@Capabilities.InsertRestrictions.Insertable";
	public static final String ANNOTATION_ISUPDATABLE = "@Capabilities.UpdateRestrictions.Updatable";
	public static final String ANNOTATION_DRAFT_ENABLED = "@odata.draft.enabled";
	public static final String ANNOTATION_DRAFT_ENCLOSED = "@odata.draft.enclosed";
	public static final String ANNOTATION_PERSISTENCE_NAME = "@cds.persistence.name";
	public static final String ANNOTATION_RUNTIME_IGNORE = "@calm.runtime.ignore";
	public static final String ANNOTATION_CASCADE_ALL = "@cascade.all";
	public static final String ANNOTATION_CASCADE_UPDATE = "@cascade.update";
	/**
	 * CASCADE_DELETE further down is this same name without '@'. The two are separate literals, so
	 * changing one does not change the other.
	 */
	public static final String ANNOTATION_CASCADE_DELETE = "@cascade.delete";
	public static final String ANNOTATION_CASCADE_INSERT = "@cascade.insert";
	public static final String ANNOTATION_DRAFT_PREPARE_ACTION = "@Common.DraftNode.PreparationAction";
	public static final String ANNOTATION_JAVA_EXTENDS = "@cds.java.extends";
	public static final String ANNOTATION_JAVA_EXPAND = "@cds.java.expand";
	public static final String ANNOTATION_LOCALIZED = "@cds.localized";
	public static final String ANNOTATION_CDS_JAVA_NAME = "@cds.java.name";
	public static final String ANNOTATION_CDS_JAVA_THIS_NAME = "@cds.java.this.name";
	public static final String ANNOTATION_CDS_JAVA_IGNORE = "@cds.java.ignore";
	public static final String ANNOTATION_CDS_JAVA_RTVIEW_MODE = "@cds.java.runtimeView.mode";
	public static final String ANNOTATION_CDS_COLLATE = "@cds.collate";
	public static final String ANNOTATION_CDS_AUTOEXPOSED = "@cds.autoexposed";
	public static final String ANNOTATION_READONLY = "@readonly";
	public static final String ANNOTATION_VALID_FROM = "@cds.valid.from";
	public static final String ANNOTATION_ODATA_TYPE = "@odata.Type";
	public static final String ANNOTATION_CDS_PERSISTENCE_EXISTS = "@cds.persistence.exists";
	public static final String ANNOTATION_CDS_PERSISTENCE_SKIP = "@cds.persistence.skip";
	public static final String ANNOTATION_CDS_PERSISTENCE_TABLE = "@cds.persistence.table";
	public static final String ANNOTATION_CDS_PERSISTENCE_DOCSTORE = "@cds.persistence.docstore";
	public static final String ANNOTATION_ODATA_FK4 = "@odata.foreignKey4";
	public static final String ANNOTATION_ODATA_ETAG = "@odata.etag";
	public static final String ANNOTATION_CDS_JAVA_VERSION = "@cds.java.version";
	public static final String ANNOTATION_TENANT_DISCRIMINATOR = "@cds.java.tenant.discriminator";
	public static final String ANNOTATION_TENANT_INDEPENDENT = "@cds.tenant.independent";
	public static final String ANNOTATION_CDS_SEARCH_MODE = "@cds.sql.search.mode";
	public static final String ANNOTATION_EXTERNAL = "@cds.external";
	public static final String ANNOTATION_CORE_MEDIA_TYPE = "@Core.MediaType";
	public static final String ANNOTATION_CORE_COMPUTED = "@Core.Computed";

	// Annotation names
	public static final String CASCADE_DELETE = "cascade.delete";
	public static final String DEFAULT = "default";

	// Definitions
	public static final String VIEW = "view";
	public static final String DEFINITIONS = "definitions";
	public static final String KIND = "kind";
	public static final String ELEMENTS = "elements";
	public static final String CONTEXT = "context";
	public static final String SERVICE = "service";
	public static final String ENTITY = "entity";
	public static final String ABSTRACT = "abstract";
	public static final String ITEMS = "items";

	// Type ref
	public static final String TYPE = "type";
	public static final String KEY = "key";
	public static final String NOT_NULL = "notNull";
	public static final String LENGTH = "length";
	public static final String SRID = "srid";
	public static final String PRECISION = "precision";
	public static final String SCALE = "scale";

	// Type kind
	public static final String ASSOCIATION = "cds.Association";
	/**
	 * Like ASSOCIATION, a qualified type name carrying the "cds." prefix, whereas TARGET through
	 * ON are bare property keys.
	 */
	public static final String COMPOSITION = "cds.Composition";
	public static final String TARGET = "target";
	public static final String TARGET_ASPECT = "targetAspect";
	public static final String CARDINALITY = "cardinality";
	public static final String ON = "on";

	// Entity types
	public static final String QUERY = "query";
	public static final String PROJECTION = "projection";

	// Service
	public static final String IMPL = "impl";
	public static final String ACTIONS = "actions";
	public static final String ACTION = "action";
	public static final String FUNCTION = "function";
	public static final String RETURNS = "returns";
	public static final String PARAMS = "params";

	// Indexes
	public static final String INDEXNUM = "indexNo";

	// Constraints
	public static final String SRC = "src";
	public static final String MAX = "max";
	public static final String MIN = "min";
	public static final String FOREIGNKEYS = "foreignKeys";

	// Ref
	public static final String REDIRECTED = "redirected";
	public static final String PATH = "path";
	public static final String ONCOND = "onCond";

	public static final String ARGS = "args";
	public static final String OP = "op";
	public static final String ORIGIN = "origin";
	public static final String GENERATED_FIELD_NAME = "generatedFieldName";
	public static final String ENUM = "enum";
	public static final String FUNC = "func";
	public static final String CALL = "call";

	// Default implicit IDs
	public static final String $NOW = "$now";
	/**
	 * Each '$' name here has a bare twin such as NOW or USER. They are distinct strings, so code
	 * matching one spelling does not match the other.
	 */
	public static final String NOW = "now";
	public static final String $USER = "$user";
	public static final String USER = "user";
	/**
	 * Built by concatenation, this gives "$user.locale". It stays a compile-time constant because
	 * both operands are constants.
	 */
	public static final String $USER_LOCALE = $USER + ".locale";
	/**
	 * Deprecated and written as a literal, so unlike $USER_LOCALE it does not follow a change to
	 * $USER. It is also a different string from $TENANT.
	 */
	@Deprecated
	public static final String $USER_TENANT = "$user.tenant";
	public static final String $TENANT = "$tenant";
	public static final String $UUID = "$uuid";
	public static final String $SELF = "$self";
	public static final String $OUTER = "$outer";
	public static final String $MAIN = "$main";
	public static final String $PROJECTION = "$projection";
	public static final String $INFERRED = "$inferred";

	// Other
	public static final String VIRTUAL = "virtual";
	public static final String VERSION = "version";
	public static final String CREATOR = "creator";

	// Persistence annotations
	public static final String CSN = "csn";
	/**
	 * The same name as ANNOTATION_LOCALIZED without the '@'.
	 */
	public static final String CDS_LOCALIZED = "cds.localized";
	public static final String LOCALIZEDCSN = "localized";
	/**
	 * Unlike its neighbours in this group, this value keeps the '@' prefix.
	 */
	public static final String SQL_MAPPING = "@sql_mapping";
	public static final String VALUE = "value";
	public static final String $CALC = "$calc";
	public static final String SOURCE = "source";
	/**
	 * A different string from KEY, which is "key".
	 */
	public static final String KEYS = "keys";

	// Service metadata
	public static final String NAMESPACE = "namespace";

	// Global meta properties
	public static final String META = "meta";
	public static final String META_TENANT_DISCRIMINATOR = "tenantDiscriminator";
	public static final String EVENT = "event";
	public static final String ASPECT = "aspect";
	public static final String $SYNTAX = "$syntax";
	public static final String DOC = "doc";
	public static final String OPEN = "open";
	public static final String STORED = "stored";

	public static final String $ENCLOSED = "$enclosed";

	/**
	 * With the final modifier, this private constructor leaves the class usable only for its
	 * static members.
	 */
	private CdsConstants() {
	}

	/**
	 * Set.of is immutable and unordered, and calling contains(null) on it throws
	 * NullPointerException instead of returning false.
	 */
	public static final Set<String> BREAK_OUT_REF = Set.of($SELF, $MAIN);

	/**
	 * An immutable three-entry list in fixed order. As with BREAK_OUT_REF, contains(null) throws
	 * NullPointerException.
	 */
	public static final List<String> DRAFT_ACTIONS = List.of(
		"draftEdit",
		"draftPrepare",
		"draftActivate");
}
