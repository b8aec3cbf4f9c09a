package com.sap.cds.util;

import com.sap.cds.DataStoreConfiguration;
import com.sap.cds.ql.CQL;
import com.sap.cds.ql.Select;
import com.sap.cds.ql.Source;
import com.sap.cds.ql.cqn.CqnPredicate;
import com.sap.cds.ql.cqn.CqnSelect;
import com.sap.cds.ql.cqn.CqnSource;
import com.sap.cds.ql.cqn.CqnStatement;
import com.sap.cds.ql.cqn.CqnSubquery;
import com.sap.cds.ql.cqn.CqnUpdate;
import com.sap.cds.ql.cqn.Modifier;
import com.sap.cds.ql.hana.Hierarchy;
import com.sap.cds.ql.hana.HierarchySubset;
import com.sap.cds.ql.impl.SelectBuilder;
import com.sap.cds.reflect.CdsEntity;
import com.sap.cds.reflect.CdsModel;

public class ProjectionProcessor {

  private final DataUtils dataUtils;
  private final CdsModel model;
  private final DataStoreConfiguration dsConfig;

  private ProjectionProcessor(CdsModel model, DataUtils dataUtils, DataStoreConfiguration dsConfig) {
    this.model = model;
    this.dataUtils = dataUtils;
    this.dsConfig = dsConfig;
  }

  /**
   * Creates a ProjectionProcessor.
   * @param model The model.
   * @param dataUtils The DataUtils.
   * @param dsConfig The DataStoreConfiguration which configures some special behavior.
   * @return The ProjectionProcessor.
   */
  public static ProjectionProcessor create(CdsModel model, DataUtils dataUtils, DataStoreConfiguration dsConfig) {
    return new ProjectionProcessor(model, dataUtils, dsConfig);
  }

  /**
   * Resolves a statement. This includes removing of virtual elements from entries and elimination of
   * all projections (except runtime views).
   * @param <T> The type.
   * @param statement The input.
   * @return The resolved statement.
   */
  public <T extends CqnStatement> T resolve(T statement) {
    return resolver(statement).getResolvedStatement();
  }

  /**
   * Resolves an update. This includes removing of virtual elements from entries and elimination of
   * all projections (except runtime views).
   * @param update The input.
   * @return The resolver providing the resolved update.
   */
  public ProjectionResolver<CqnUpdate> resolveUpdate(CqnUpdate update) {
    return resolver(update);
  }

  private <T extends CqnStatement> ProjectionResolver<T> resolver(T statement) {
    CdsEntity target = CdsModelUtils.entity(model, statement.ref());
    // Virtual elements are removed from the entries before projections are resolved;
    // resolveProjection skips this step.
    dataUtils.removeVirtualElements(target, CqnStatementUtils.getEntries(statement));

    return resolveProjection(statement);
  }

  /**
   * Returns a ProjectionResolver which provides the resolved statement.
   * This method only resolves projections but not virtual elements.
   * @param <T> The type.
   * @param statement The input.
   * @return The resolver.
   */
  public <T extends CqnStatement> ProjectionResolver<T> resolveProjection(T statement) {
    return resolve(statement, false);
  }

  /**
   * Resolves a runtime views select statement.
   * @param select The input.
   * @return The resolved select.
   */
  public CqnSelect resolveRuntimeViews(CqnSelect select) {
    CqnSource source = select.from();

    if (source.isRef()) {

      // A ref source is only rewritten when it uses runtime views; otherwise the select is
      // returned as is.
      if (CdsModelUtils.usesRuntimeViews(model, source.asRef())) {
        select = resolve(select, true).getResolvedStatement();
      }
    } else if (CqnStatementUtils.usesRuntimeViews(select, model)) {
      SelectBuilder<?> resolved = SelectBuilder.from(resolveSource(source), select);
      // Only subqueries inside the where clause are resolved here, each through
      // resolveRuntimeViews, so nested sources are handled recursively.
      resolved.where().map(this::resolveSubqueries).ifPresent(resolved::where);

      select = resolved;
    }

    return select;
  }

  private CqnPredicate resolveSubqueries(CqnPredicate p) {
    return CQL.copy(
        p,
        new Modifier() {

          @Override
          public CqnSubquery subquery(CqnSubquery subquery) {
            CqnSelect resolved = resolveRuntimeViews(subquery.query());
            return CqnStatementUtils.subquery(subquery, resolved);
          }
        });
  }

  private Source<?> resolveSource(CqnSource source) {
    if (source.isSelect()) {
      return (Source<?>) resolveRuntimeViews(source.asSelect());
    } else if (source.isRef()) {
      // A ref source is turned into a select from that ref and resolved with runtime views, then
      // used as a subquery source.
      CqnSelect resolved = resolve(Select.from(source.asRef()), true).getResolvedStatement();
      return (Source<?>) resolved;
    } else if (source instanceof Hierarchy) {
      Hierarchy hierarchy = (Hierarchy) source;

      // Hierarchy sources wrap another source; the inner source is resolved and the hierarchy
      // copied around it.
      Source<?> resolved = resolveSource(hierarchy.source());
      return (Source<?>) hierarchy.copy(resolved);
    } else if (source instanceof HierarchySubset) {
      HierarchySubset hierarchySubset = (HierarchySubset) source;

      Source<?> resolved = resolveSource(hierarchySubset.source());
      return (Source<?>) hierarchySubset.copy(resolved);
    } else {
      throw new UnsupportedOperationException(
          "Select from " + source.getClass() + " is not supported on runtime views");
    }
  }

  private <T extends CqnStatement> ProjectionResolver<T> resolve(T statement, boolean runtimeViews) {
    // True only for entities annotated @cds.persistence.table with value true; a missing
    // annotation counts as false, and a non-boolean value fails the cast.
    ProjectionResolver.BiPredicate isTable = (prev, s) -> {
      CdsEntity entity = CdsModelUtils.entity(model, s.ref());
      return entity.getAnnotationValue("@cds.persistence.table", false);
    };
    return ProjectionResolver.create(
            model,
            statement,
            ProjectionResolver.ProjectionConfig.create()
                .useAlias(statement.isSelect())
                .runtimeViews(runtimeViews)
                .filteredViewMode(dsConfig.getProperty("cds.sql.filteredView.mode", "view")))
        .condition(isTable)
        .resolveAll();
  }
}
