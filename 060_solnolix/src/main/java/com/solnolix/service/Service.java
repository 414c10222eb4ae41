/*
 * Empty serializable marker for classes that ServiceProxy can wrap in a dynamic proxy.
 */
package com.solnolix.service;

import java.io.Serializable;

public interface Service extends Serializable {

}
