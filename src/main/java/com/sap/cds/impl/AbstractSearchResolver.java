/*
 * Turns the search predicate of a select into an ordinary filter. The searchable element refs come
 * either from an explicit list on the statement or from the model. Each search term becomes an OR
 * of case-insensitive, null-guarded contains checks over those refs. The rebuilt predicate can be
 * wrapped in an EXISTS subquery linked to the outer query's keys, is then ANDed into the where
 * clause, and the search is cleared. Two resolution paths exist: one keeps the refs as they are
 * (localized views), the other adds refs through the 'localized' association and always uses a
 * subquery. Every statement passed in is cast to SelectBuilder.
 */
package com.sap.cds.impl;

import com.sap.cds.impl.builder.model.Conjunction;
import com.sap.cds.impl.builder.model.Connective;
import com.sap.cds.impl.builder.model.Disjunction;
import com.sap.cds.impl.builder.model.ElementRefImpl;
import com.sap.cds.impl.builder.model.ExistsSubquery;
import com.sap.cds.impl.builder.model.LiteralImpl;
import com.sap.cds.impl.builder.model.Negation;
import com.sap.cds.impl.util.Stack;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.ElementRef;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.cqn.CqnConnectivePredicate;
import com.sap.cds.ql.cqn.CqnElementRef;
import com.sap.cds.ql.cqn.CqnNegation;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnReference;
import com.sap.cds.ql.cqn.CqnSearchTermPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSelectListItem;
import com.sap.cds.ql.cqn.CqnVisitor;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsStructuredType;
import com.sap.cds.util.CdsModelUtils;
import com.sap.cds.util.CdsSearchUtils;
import com.sap.cds.util.CqnStatementUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSearchResolver {
    private static final Logger logger = LoggerFactory.getLogger(AbstractSearchResolver.class);
    private static final String LOCALIZED = "localized";

    /**
     * An explicit .searchable(..) list takes precedence. Otherwise the refs derived from the model
     * are rebuilt from their segment ids alone, so each result is a plain path of names.
     */
    protected static Collection<ElementRef<?>> getSearchableElements(CqnSelect select, CdsStructuredType targetType) {
        // explicit selection with .searchable(..)
        Collection<String> searchableElements = ((SelectBuilder<?>) select).searchableElements();
        if(!searchableElements.isEmpty()) {
            return searchableElements.stream().map(ElementRefImpl::parse).collect(Collectors.toList());
        }

        // use element-wise search
        return CdsSearchUtils.searchableElementRefs(targetType).stream().map(r -> ref(segments(r))).collect(Collectors.toList());
    }

    /**
     * If a where clause exists, the filter is ANDed to it; otherwise the filter becomes the where
     * clause. The search is then set to null so the terms stay only in the where clause.
     */
    protected static void moveSearchToWhere(CqnSelect select, CqnPredicate filter) {
        SelectBuilder<?> selectBuilder = (SelectBuilder<?>) select;
        selectBuilder.where(select.where().map(w -> (CqnPredicate) Conjunction.and(w, filter)).orElse(filter));
        selectBuilder.search((CqnPredicate) null);
    }

    /**
     * The subquery selects from the target, restricted by the key link to the outer row AND the
     * search, so EXISTS holds exactly for outer rows with a match. It always carries the
     * ignoreDraftSubqueries hint, and carries ignoreLocalizedViews only on request.
     */
    protected static CqnPredicate wrapIntoExistsSubquery(CdsEntity target, CqnPredicate search, boolean ignoreLocalizedViews) {
        CqnPredicate toOuter = CqnStatementUtils.linkKeysToOuterQuery(target);
        CqnSelect subquery = Select.from(target).where(Conjunction.and(toOuter, search));
        if (ignoreLocalizedViews) {
            ((SelectBuilder<?>) subquery).hint("ignoreLocalizedViews", true);
        }
        ((SelectBuilder<?>) subquery).hint("ignoreDraftSubqueries", true);
        return new ExistsSubquery(subquery);
    }

    /**
     * Only the path before the last segment is checked. For books.title the prefix [books] is
     * tested; if that is not a to-one path the method returns true at once. Single-segment refs
     * are never checked, and an empty collection yields false.
     */
    protected static boolean anyRefViaCollectionAssociation(CdsStructuredType root, Collection<ElementRef<?>> refs) {
        for (ElementRef<?> ref : refs) {
            List<CqnReference.Segment> segments = ref.segments();
            if (segments.size() > 1) {
                List<CqnReference.Segment> prefix = segments.subList(0, segments.size() - 1);
                if (!CqnStatementUtils.isToOnePath(root, prefix)) {
                    // one hop or more is enough to switch to exists (no further checks)
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only entities can be the source of the subquery, so any other structured type is rejected
     * with UnsupportedOperationException.
     */
    protected static CqnPredicate pushDownToExistsSubquery(CdsStructuredType targetType, CqnPredicate filter, boolean ignoreLocalizedViews) {
        if (!(targetType instanceof CdsEntity)) {
            throw new UnsupportedOperationException("A path expression used in search must originate from an entity");
        }
        return wrapIntoExistsSubquery((CdsEntity) targetType, filter, ignoreLocalizedViews);
    }

    /**
     * Keeps only each segment's id, dropping anything else the segment carries.
     */
    private static List<String> segments(CqnElementRef ref) {
        return ref.segments().stream().map(CqnReference.Segment::id).collect(Collectors.toList());
    }

    private static ElementRef<?> ref(List<String> segs) {
        return ElementRefImpl.elementRef(segs.toArray(new String[0]));
    }

    /**
     * The stack works only if children are visited before their parent. Search terms push a
     * disjunction, a connective with n operands pops n and pushes one result, and a negation pops
     * one and pushes one. The single remaining entry is the result. Example: "a" AND NOT "b" over
     * x, y gives (x~a OR y~a) AND NOT (x~b OR y~b).
     */
    protected static CqnPredicate searchToLikeExpression(Collection<ElementRef<?>> elements, CqnPredicate expression) {

        Stack<CqnPredicate> stack = new Stack<CqnPredicate>();
        CqnVisitor visitor = new CqnVisitor() {
            @Override
            public void visit(CqnSearchTermPredicate search) {
                stack.push(anyElementContains(search.searchTerm()));
            }

            @Override
            public void visit(CqnConnectivePredicate connective) {
                // The pop count comes from the connective's own operand count, so each operand
                // pushed by its children is consumed here.
                int n = connective.predicates().size();
                stack.push(Connective.create(connective.operator(), stack.pop(n)));
            }

            @Override
            public void visit(CqnNegation cqnNegation) {
                stack.push(Negation.<CqnPredicate> not(stack.pop()));
            }

            // With an empty element collection, this is whatever Disjunction.or() collects from an
            // empty stream.
            private CqnPredicate anyElementContains(String searchTerm) {
                return elements.stream()
                        .map(e -> containsCaseInsensitive(e, searchTerm))
                        .collect(Disjunction.or());
            }
        };
        expression.accept(visitor);
        return stack.pop();
    }

    /**
     * The isNotNull check sits in front of the case-insensitive contains (the true argument) for
     * each element.
     */
    private static CqnPredicate containsCaseInsensitive(ElementRef<?> element, String searchTerm) {
        return element.isNotNull().and(element.contains(LiteralImpl.val(searchTerm), true));
    }

    /**
     * Checks if all localized elements in the given collection have a corresponding {@code localized} association.
     *
     * @param targetType the target type to check
     * @param searchableRefs collection of element references
     * @return true if all localized elements have corresponding {@code localized} associations, false otherwise
     */
    protected boolean allLocalizedElementsHaveAssociationToTexts(CdsStructuredType targetType, Collection<ElementRef<?>> searchableRefs) {
        // Collects the names of localized elements whose declaring type has no 'localized'
        // association. For a path ref, that is the type that owns the last element, not the
        // target. If there are no refs or no such elements, the result is true.
        Stack<String> elementsWithoutLocalizedAssociation = new Stack<>();
        searchableRefs.stream()
                .map(ref -> CdsModelUtils.element(targetType, ref))
                .forEach(e -> {
                    if (e.isLocalized()) {
                        if (!(e.getDeclaringType().as(CdsStructuredType.class)).findAssociation(LOCALIZED).isPresent()) {
                            elementsWithoutLocalizedAssociation.push(e.getName());
                        }
                    }
                });
        if (elementsWithoutLocalizedAssociation.isEmpty()) {
            return true;
        }
        logger.warn("Detected one or more localized elements without corresponding 'localized' association: {}. Search will fall back to LIKE and localized views.", elementsWithoutLocalizedAssociation);
        return false;
    }

    /**
     * Adds search expressions that navigate to the localized association of a localized element
     * to search for localized values from localized entities/views.
     * For non-localized elements, no further steps are required and only the element itself is added
     * to the returned list.
     *
     * @param targetType the target type of the entity
     * @param searchableRefs the collection of searchable element references
     * @return a new list containing all specified searchable refs + all refs via the localized association
     */
    public List<ElementRef<?>> addRefsViaLocalizedAssociation(CdsStructuredType targetType, Collection<ElementRef<?>> searchableRefs) {
        // The result starts with the original refs in their order. For each localized ref, a copy
        // with 'localized' inserted before the last segment is appended: title becomes
        // localized.title, and author.name becomes author.localized.name.
        List<ElementRef<?>> allSearchableRefs = new ArrayList<>(searchableRefs);
        searchableRefs.stream()
                .filter(ref -> CdsModelUtils.element(targetType, ref).isLocalized())
            .forEach(searchableRef -> {
                List<CqnReference.Segment> searchSegments = new LinkedList<>(searchableRef.segments());
                searchSegments.add(searchSegments.size()-1, CQL.refSegment(LOCALIZED));
                allSearchableRefs.add(CQL.get(searchSegments));
            });
        // Duplicates can appear when a localized path was already in the input.
        return deduplicate(allSearchableRefs);
    }

    /**
     * Looks at the view's select list for aliased plain refs. Each must match a searchable ref by
     * display name and resolve to an element of the target; the result is true if any of them is
     * localized. Non-entities and entities without a query yield false.
     */
    protected boolean hasAliasedLocalizedElementsInView(CdsStructuredType targetType, Collection<ElementRef<?>> searchableRefs) {
        if (!(targetType instanceof CdsEntity)) {
            return false;
        }
        Optional<CqnSelect> query = ((CdsEntity) targetType).query();
        if (query.isPresent()) {
            return query.get().items().stream()
                    .filter(i -> i.isValue() && i.asValue().value().isRef() && i.asValue().alias().isPresent())
                    .filter(i -> isSearchable(i, searchableRefs))
                    .filter(i -> CdsModelUtils.findElement(targetType, i.asValue().value().asRef()).isPresent())
                    .map(i -> CdsModelUtils.element(targetType, i.asValue().value().asRef()))
                    .anyMatch(ref -> ref.isLocalized());
        }
        return false;
    }

    /**
     * Matching is by display name only, and both sides are read as value items.
     */
    protected boolean isSearchable(CqnSelectListItem sli, Collection<ElementRef<?>> searchableRefs) {
        return searchableRefs.stream().anyMatch(s -> s.asValue().displayName().equals(sli.asValue().displayName()));
    }

    /**
     * Refs are compared by their list of segment ids. The LinkedHashSet keeps the first occurrence
     * and its order, and refs are rebuilt from ids alone.
     */
    private List<ElementRef<?>> deduplicate(List<ElementRef<?>> allSearchableRefs) {
        Set<List<String>> set = new LinkedHashSet<>();
        allSearchableRefs.stream()
            .map(AbstractSearchResolver::segments)
            .forEach(set::add);
        return set.stream()
                    .map(AbstractSearchResolver::ref)
                    .collect(Collectors.toList());
    }

    /**
     * The subquery here sets ignoreLocalizedViews to false. A subquery is used when a searchable
     * path crosses a non-to-one association or when the caller asks for one. Otherwise the LIKE
     * filter goes directly into the where clause.
     */
    protected void resolveUsingLocalizedViewWithLike(CqnSelect select, CqnPredicate expression, CdsStructuredType targetType, Collection<ElementRef<?>> searchableRefs, boolean pushToExistsSubQuery) {

        CqnPredicate filter = searchToLikeExpression(searchableRefs, expression);

        if (anyRefViaCollectionAssociation(targetType, searchableRefs) || pushToExistsSubQuery) {
            filter = pushDownToExistsSubquery(targetType, filter, false);
        }

        moveSearchToWhere(select, filter);
    }

    /**
     * This path always builds an EXISTS subquery with ignoreLocalizedViews set. It searches both
     * the base elements and their copies through the 'localized' association.
     */
    protected void resolveUsingLocalizedAssociationWithLike(CqnSelect select, CqnPredicate expression, CdsStructuredType targetType, Collection<ElementRef<?>> searchableRefs) {

        List<ElementRef<?>> allSearchableRefs = addRefsViaLocalizedAssociation(targetType, searchableRefs);
        CqnPredicate filter = searchToLikeExpression(allSearchableRefs, expression);
        filter = pushDownToExistsSubquery(targetType, filter, true);

        moveSearchToWhere(select, filter);
    }

    /**
     * An immutable set of three flags, created only through of(..).
     */
    protected static class SearchMode {

        private final boolean resolveLocalizedElements;
        private final boolean useContains;
        private final boolean useExistsSubquery;

        private SearchMode(boolean resolveLocalizedElements, boolean useContains, boolean useExistsSubquery) {
            this.resolveLocalizedElements = resolveLocalizedElements;
            this.useContains = useContains;
            this.useExistsSubquery = useExistsSubquery;
        }

        /**
         * The parameter order here (contains, exists subquery, localized) differs from the
         * constructor's, which takes the localized flag first. The arguments are reordered when
         * passed on.
         */
        public static SearchMode of(boolean useContains, boolean useExistsSubQuery, boolean resolveLocalizedElements) {
            return new SearchMode(resolveLocalizedElements, useContains, useExistsSubQuery);
        }

        public boolean isUseContains() {
            return useContains;
        }

        public boolean isUseExistsSubquery() {
            return useExistsSubquery;
        }

        public boolean isResolveLocalizedElements() {
            return resolveLocalizedElements;
        }

    }

}
