/*
 * Minimal dialog contract whose only operation, display, declares no checked exceptions.
 */
package com.solnolix.ide.plugin.about.view;

public interface ExtDialog
{
  void display();
}
