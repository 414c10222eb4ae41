package com.solnolix.ui.swing.common;

import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.awt.Desktop;
import java.awt.Window;
import java.lang.reflect.Method;

import javax.swing.RootPaneContainer;

/**
 * Connects the macOS application menu (About, Settings, Quit) and full-screen mode to a window.
 * On other systems every method does nothing.
 */
public final class OsxAdapter {

    private OsxAdapter() {
    }

    /**
     * Calls a method when the user picks About in the application menu.
     *
     * @param target object the method is called on.
     * @param method public method without arguments.
     */
    public static void setAboutHandler(final Object target, final Method method) {
        if (isSupported(Desktop.Action.APP_ABOUT))
            Desktop.getDesktop().setAboutHandler(e -> invoke(target, method));
    }

    /**
     * Lets the user switch a window to full screen with the title bar control.
     *
     * @param window     a JFrame or JDialog.
     * @param fullScreen true to allow full screen.
     */
    public static void setFullScreen(final Window window, final boolean fullScreen) {
        if (Utils.isMac() && window instanceof RootPaneContainer)
            ((RootPaneContainer) window).getRootPane().putClientProperty("apple.awt.fullscreenable", fullScreen);
    }

    /**
     * Calls a method when the user picks Settings in the application menu.
     *
     * @param target object the method is called on.
     * @param method public method without arguments.
     */
    public static void setPreferencesHandler(final Object target, final Method method) {
        if (isSupported(Desktop.Action.APP_PREFERENCES))
            Desktop.getDesktop().setPreferencesHandler(e -> invoke(target, method));
    }

    /**
     * Calls a method when the user quits the application. The method ends the program itself; if
     * it returns, the quit is cancelled.
     *
     * @param target object the method is called on.
     * @param method public method without arguments.
     */
    public static void setQuitHandler(final Object target, final Method method) {
        if (isSupported(Desktop.Action.APP_QUIT_HANDLER))
            Desktop.getDesktop().setQuitHandler((e, response) -> {
                invoke(target, method);
                response.cancelQuit();
            });
    }

    private static void invoke(final Object target, final Method method) {
        try {
            method.invoke(target);
        } catch (Exception ex) {
            Logger.log(3, OsxAdapter.class, "Cannot call " + method.getName(), ex);
        }
    }

    private static boolean isSupported(final Desktop.Action action) {
        return Utils.isMac() && Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
    }
}
