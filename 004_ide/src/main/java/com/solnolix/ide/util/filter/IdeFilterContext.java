package com.solnolix.ide.util.filter;

import com.solnolix.ide.resource.IdeResource;
import com.solnolix.util.filter.BaseFilterContext;

/**
 * The Default Filter Context Implementation for ETL IDE. The context is set
 * to the default filter context resource.
 * 
 */
public class IdeFilterContext extends BaseFilterContext {

  /**
   * The constructor.
   */
  public IdeFilterContext() {
    super();

    // The context is set after the base constructor has run.
    setContext(IdeResource.DEFAULT_FILTER_CONTEXT.getValue());
  }
}
