/*
 * Runtime marker checked by ServiceProxyLocal; it must annotate the interface method, since that
 * is the Method the proxy receives.
 */
package com.solnolix.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LoggableMethod {

}
