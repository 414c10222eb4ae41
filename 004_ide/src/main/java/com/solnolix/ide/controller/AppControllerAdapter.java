package com.solnolix.ide.controller;

import com.solnolix.mvc.controller.ControllerAdapterImpl;

/**
 * Default controller adapter for any application.
 */
public class AppControllerAdapter extends ControllerAdapterImpl {
}
