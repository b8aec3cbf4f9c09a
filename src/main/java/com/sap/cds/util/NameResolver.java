package com.sap.cds.util;

import java.util.Set;

/**
 * Determines definition and service boundaries in qualified names, which is not obvious from the
 * name alone. The known qualified definition and service names are used to find the boundary.
 */
public class NameResolver {

  private static final String DOT = ".";

  private final Set<String> qualifiedDefinitionNames;
  private final Set<String> qualifiedServiceNames;

  /**
   * @param qualifiedDefinitionNames qualified names of the known definitions
   * @param qualifiedServiceNames qualified names of the known services
   */
  public NameResolver(Set<String> qualifiedDefinitionNames, Set<String> qualifiedServiceNames) {
    this.qualifiedDefinitionNames = qualifiedDefinitionNames;
    this.qualifiedServiceNames = qualifiedServiceNames;
  }

  /**
   * Returns the unqualified name of the definition e.g.
   *
   * <pre>
   * a.b.c.d.e                 -> a.b.c.d : e
   * a.b.c.d.e.f               -> a.b.c.d : e.f
   * </pre>
   *
   * @param qualifiedName qualified name to get definition name for
   * @return unqualified name of the definition from the qualified name
   */
  public String getDefinitionName(String qualifiedName) {
    // start holds the index of the last dot passed; -1 means a name without any dot is returned
    // whole, and an empty name yields an empty string.
    int start = -1;
    int end;
    while ((end = qualifiedName.indexOf(DOT, start + 1)) != -1) {
      String substring = qualifiedName.substring(0, end);
      // we've found the first boundary (most likely a CDS context
      // or service because the presence of these names implies unqualified
      // references to internal definitions within these contexts)
      if (qualifiedDefinitionNames.contains(substring)) {
        // A known definition prefix stays in the result because start is not moved: with a.b a
        // definition, a.b.c.d.e yields b.c.d.e.
        break;
      }
      start = end;
      // A service prefix is cut off: with a.b a service, a.b.c.d.e yields c.d.e. If no prefix
      // matches, only the last segment remains.
      if (qualifiedServiceNames.contains(substring)) {
        break;
      }
    }
    return qualifiedName.substring(start + 1, qualifiedName.length());
  }
}
