/*
 * Turns a free-text search on a CDS query into an ordinary where-clause filter. Unless the query
 * names its own searchable elements, the entity's annotations (cds.search,
 * Search.defaultSearchElement, Common.Text, the tenant discriminator) decide which element paths
 * are searched, and associations flagged for search add their target's paths under the
 * association's name. searchToLikeExpression rewrites each search term into an OR of
 * case-insensitive containment checks over those refs. moveSearchToWhere then ANDs the result into
 * the where clause and clears the query's search.
 */
package com.sap.cds.util;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.ContainmentTest;
import com.sap.cds.impl.builder.model.CqnNull;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.parser.token.CqnBoolLiteral;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.cqn.CqnComparisonPredicate;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnContainmentTest;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPassThroughSearchPredicate;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSearchTermPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsAnnotation;
import com.sap.cds.reflect.CdsAssociationType;
import com.sap.cds.reflect.CdsBaseType;
import com.sap.cds.reflect.CdsElement;
import com.sap.cds.reflect.CdsElementDefinition;
import com.sap.cds.reflect.CdsStructuredType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CdsSearchUtils {
  private CdsSearchUtils() {
  }

  private static final Logger logger = LoggerFactory.getLogger(CdsSearchUtils.class);

  /**
   * An element with this annotation set to true is searched, and any such element stops the
   * fallback to default string elements.
   */
  private static final String DEFAULT_SEARCH_ELEMENT = "Search.defaultSearchElement";
  /**
   * Prefix of entity annotations like cds.search.title: a true value opts a path in, and for
   * default elements a false value opts it out.
   */
  private static final String CDS_SEARCH = "cds.search";

  public static final String CORE_COMPUTED = "Core.Computed";
  public static final String COMMON_TEXT = "Common.Text";

  public static Collection<CqnElementRef> searchableElementRefs(CdsStructuredType targetType) {
    return searchableRefs(targetType);
  }

  /**
   * Moves the given filter into the where clause of the query. If the query already has a where
   * clause, the filter is AND-combined with it, otherwise the filter becomes the where clause.
   * Additionally the search criterion of the query is then reset.
   *
   * @param select the query
   * @param filter the filter to move into the query
   */
  public static void moveSearchToWhere(CqnSelect select, CqnPredicate filter) {
    // The query must be a SelectBuilder; any other CqnSelect implementation fails this cast.
    SelectBuilder<?> selectBuilder = (SelectBuilder<?>) select;

    // An existing where x = 1 with filter F becomes x = 1 AND F; with no where clause, F alone is
    // set.
    selectBuilder.where(select
        .where()
        .map(w -> Conjunction.and(w, filter))
        .orElse(filter));

    // reset the search
    selectBuilder.search((CqnPredicate) null);
  }

  /**
   * Converts a search expression into a predicate in which each search term becomes a disjunction
   * of case insensitive containment checks on the given elements.
   *
   * @param elements the elements to search
   * @param expression the search predicate
   * @return the converted predicate, or {@code false} if there are no elements
   */
  public static CqnPredicate searchToLikeExpression(Collection<CqnElementRef> elements,
      CqnPredicate expression) {

    // With no elements no row can match, so the constant false is returned instead of an empty
    // disjunction.
    if (elements.isEmpty()) {
      return CqnBoolLiteral.FALSE;
    }

    // Evaluation stack: leaves push their converted predicate and inner nodes pop their operands,
    // which relies on accept visiting children before their parent.
    Stack<CqnPredicate> stack = new Stack<>();

    CqnVisitor visitor = new CqnVisitor() {

      @Override
      public void visit(CqnSearchTermPredicate search) {
        stack.push(anyElementContains(search.searchTerm()));
      }

      @Override
      public void visit(CqnPassThroughSearchPredicate search) {
        stack.push(anyElementContains(search.searchString()));
      }

      @Override
      public void visit(CqnConnectivePredicate connective) {
        // The connective's n children were pushed just before it, so popping n rebuilds it over
        // the converted operands; for a OR b, the two term predicates are popped and ORed.
        int n = connective.predicates().size();
        stack.push(Connective.create(connective.operator(), stack.pop(n)));
      }

      @Override
      public void visit(CqnNegation cqnNegation) {
        stack.push(Negation.not(stack.pop()));
      }

      // With elements title and descr and term x this yields (title IS NOT NULL AND title contains
      // x) OR (descr IS NOT NULL AND descr contains x).
      private CqnPredicate anyElementContains(String searchTerm) {
        return elements.stream()
            .map(e -> containsCaseInsensitive(e, searchTerm))
            .collect(Disjunction.or());
      }
    };

    expression.accept(visitor);

    // After the root is visited, only its converted predicate is left on the stack.
    return stack.pop();
  }

  /**
   * Returns all elements suitable for search for the given query and entity. If the query
   * explicitly specifies search elements via {@link SelectBuilder#searchableElements()}
   * just those are returned, excluding the tenant discriminator. Otherwise the
   * result is equivalent to {@link #searchableElementRefs(CdsStructuredType)}.
   *
   * @param select the select query
   * @param targetType the queried entity
   * @return all elements suitable for search
   */
  public static Collection<CqnElementRef> getSearchableElements(CqnSelect select,
      CdsStructuredType targetType) {
    // The query names elements only through SelectBuilder, so the same cast requirement as in
    // moveSearchToWhere applies.
    Collection<String> searchableElements = ((SelectBuilder<?>) select).searchableElements();

    if (!searchableElements.isEmpty()) {
      // The query's own order is kept; unlike the annotation-derived refs, these are neither
      // sorted nor checked against the model.
      Collection<CqnElementRef> searchElements = searchableElements.stream()
          .filter(tenantFilter(targetType))
          .map(ElementRefImpl::parse)
          .collect(Collectors.toList());

      trace(() -> "Searching elements specified in SELECT statement: " + searchElements);

      return searchElements;
    }

    return searchableElementRefs(targetType);
  }

  // Excludes the tenant discriminator from the searched elements
  private static Predicate<String> tenantFilter(CdsStructuredType targetType) {
    // The discriminator is compared by its path string, matching the plain names given in the
    // query.
    Optional<CdsAnnotation<CqnElementRef>> anno
        = targetType.findAnnotation("@cds.java.tenant.discriminator");
    if (anno.isPresent()) {
      String tenantDiscriminator = anno.get().getValue().path();
      return e -> !e.equals(tenantDiscriminator);
    }
    return s -> true;
  }

  private static Collection<CqnElementRef> searchableRefs(CdsStructuredType targetType) {
    Stream<String> searchablePaths = searchablePaths(targetType);

    // The paths come from a HashSet, so sorting gives the refs a stable order from call to call.
    return searchablePaths.sorted(String::compareTo)
        .map(ElementRefImpl::parse)
        .collect(Collectors.toList());
  }

  private static Stream<String> searchablePaths(CdsStructuredType targetType) {
    // A set, so a path reached through several annotations is searched only once.
    Set<String> searchablePaths = new HashSet<>();

    // Opts in only paths whose cds.search annotation is true and whose element is found;
    // associations are skipped here and expanded at the end.
    onCdsSearch(targetType, (element, path) -> addSearchPath(element, path, searchablePaths));

    targetType.elements()
        .filter(e -> e.getAnnotationValue(DEFAULT_SEARCH_ELEMENT, false))
        .forEach(e -> addSearchPath(e, e.getName(), searchablePaths));

    // Default string elements and Common.Text targets are used only when no element was opted in
    // by annotation.
    if (searchablePaths.isEmpty()) {
      defaultSearchElements(targetType)
          .map(CdsElementDefinition::getName)
          .filter(n -> targetType.getAnnotationValue(CDS_SEARCH + "." + n, true))
          .forEach(searchablePaths::add);

      elementsAnnotatedWithCommonText(targetType).forEach(searchablePaths::add);

      trace(() -> "Searching default elements of entity " + targetType + ": " + searchablePaths);
    }

    else {
      trace(() -> "Searching annotated elements of entity " + targetType + ": " + searchablePaths);
    }

    // Association expansion runs after the default decision, so annotating only an association
    // still yields the default elements plus the target's paths.
    onCdsSearch(targetType, (element, path) -> onAssociation(searchablePaths, element));

    // Never search the tenant discriminator
    targetType.findAnnotation("@cds.java.tenant.discriminator").ifPresent(a -> {
      CqnElementRef tenantDiscriminator = (CqnElementRef) a.getValue();
      searchablePaths.remove(tenantDiscriminator.path());
    });

    // Each path is finally checked against the model, dropping missing, virtual and unreachable
    // ones.
    return searchablePaths.stream().filter(p -> !isVirtualOrMissing(targetType, p));
  }

  private static void addSearchPath(CdsElement element, String path, Set<String> searchablePaths) {
    // Associations are not searched directly; onAssociation adds their target's paths instead.
    if (!element.getType().isAssociation()) {
      if (!element.isVirtual()) {
        searchablePaths.add(path);
      } else {
        trace(() -> "Ignoring virtual element '" + path + "' in search");
      }
    }
  }

  private static boolean isVirtualOrMissing(CdsStructuredType root, String path) {
    // A path like author.name is walked one segment per element, moving into association targets
    // and structured types.
    String[] segments = path.split("\\.");

    CdsStructuredType currentType = root;
    for (String segment : segments) {
      Optional<CdsElement> el = currentType.findElement(segment);
      if (el.isEmpty()) {
        trace(() -> "Ignoring search path " + path);
        return true;
      }

      CdsElement element = el.get();

      if (element.getType().isAssociation()) {
        CdsAssociationType assoc = element.getType().as(CdsAssociationType.class);
        currentType = assoc.getTarget();

        // association targets that are not persisted or external are not searched
        if (CdsModelUtils.isPersistenceSkip(currentType) || CdsModelUtils.isExternal(currentType)) {
          CdsStructuredType ct = currentType;
          trace(() -> "Ignoring search element '" + path + "' in skipped or external type " + ct);
          return true;
        }
      } else if (element.getType().isStructured()) {
        currentType = element.getType().as(CdsStructuredType.class);
      } else {
        // The first scalar segment decides the outcome: the path is kept unless that element is
        // virtual.
        return element.isVirtual();
      }
    }

    // A path that ends on an association or structured element, with no scalar reached, is also
    // dropped.
    trace(() -> "Ignoring search element " + path);
    return true;
  }

  private static void onCdsSearch(
      CdsStructuredType targetType, BiConsumer<CdsElement, String> action) {
    // Only annotations whose value is exactly Boolean TRUE count; a name whose element is not
    // found is logged and skipped.
    targetType
        .annotations()
        .filter(
            annotation ->
                annotation.getName().startsWith(CDS_SEARCH)
                    && Boolean.TRUE.equals(annotation.getValue()))
        .map(CdsSearchUtils::path)
        .forEach(
            path ->
                targetType.findElement(path).ifPresentOrElse(
                    element -> action.accept(element, path),
                    () -> logger.warn("No element found under search path: {}", path)));
  }

  private static void onAssociation(Set<String> searchablePaths, CdsElement element) {
    if (element.getType().isAssociation()) {
      String prefix = element.getName();

      trace(() -> "Adding search elements for association " + prefix);

      // The target's paths are computed with the same rules, then prefixed, so a target path title
      // under association books becomes books.title.
      searchablePaths(element.getType().as(CdsAssociationType.class).getTarget())
          .map(suffix -> prefix + "." + suffix)
          .forEach(searchablePaths::add);
    }
  }

  private static String path(CdsAnnotation<?> a) {
    String name = a.getName();

    // Strips the prefix and its dot: for cds.search.title, 10 + 1 = 11 characters are cut, leaving
    // title.
    return name.substring(CDS_SEARCH.length() + 1);
  }

  private static Stream<CdsElement> defaultSearchElements(CdsStructuredType type) {
    // Defaults are simple String elements that are neither Core.Computed nor virtual.
    return type.elements()
        .filter(
            e ->
                e.getType().isSimpleType(CdsBaseType.STRING)
                    && !e.<Boolean>getAnnotationValue(CORE_COMPUTED, false)
                    && !e.isVirtual());
  }

  private static Stream<String> elementsAnnotatedWithCommonText(CdsStructuredType type) {
    return type.elements()
        .mapMulti((e, consumer) -> {
          Object commonText = e.getAnnotationValue(COMMON_TEXT, null);
          String ref = null;

          // Common.Text may hold an expression map like {"=": "texts.name"}, whose path string is
          // taken, or an element ref, whose path is used; other values add nothing.
          if (commonText instanceof Map && ((Map<?, ?>) commonText).containsKey("=")) {
            ref = (String) ((Map<?, ?>) commonText).get("=");
          } else if (commonText instanceof CqnElementRef) {
            ref = ((CqnElementRef) commonText).path();
          }

          if (ref != null) {
            consumer.accept(ref);
          }
        });
  }

  private static CqnPredicate containsCaseInsensitive(CqnElementRef element, String searchTerm) {
    // The IS NOT NULL guard comes first, and the final true argument makes the containment check
    // case insensitive.
    return CQL.and(CQL.comparison(element, CqnComparisonPredicate.Operator.IS_NOT, CqnNull.NULL),
        ContainmentTest.create(
            CqnContainmentTest.Position.SEARCH, element, LiteralImpl.val(searchTerm), true));
  }

  private static void trace(Supplier<String> msgSupplier) {
    // The message supplier is only evaluated when trace logging is enabled, so the path sets are
    // not turned into strings otherwise.
    logger.atTrace().log(msgSupplier);
  }
}
