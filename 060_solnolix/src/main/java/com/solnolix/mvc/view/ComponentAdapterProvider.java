package com.solnolix.mvc.view;

/**
 * A component that brings its own adapter; views use it instead of the default one.
 */
public interface ComponentAdapterProvider {
    /**
     * @param view the view the component is added to
     * @return the adapter binding this component to the view
     */
    ComponentAdapter getComponentAdapter(View view);
}
