/*
 * Serializable holder that pairs a call's result with the Throwable it raised; both are set once
 * in the constructor and only read afterwards.
 */
package com.solnolix.service;

import java.io.Serializable;

public class ServiceResponse implements Serializable {
    
    private Object _result;
    private Throwable _throwable;
    
    public ServiceResponse(final Object result, final Throwable throwable) {
      _result = result;  
      _throwable = throwable;
    }
    
    public Object getResult() {
      return _result;  
    }
    
    public Throwable getThrowable() {
      return _throwable;  
    }

}
