package com.solnolix.security;

import com.solnolix.mvc.model.Model;

import java.io.Serializable;

/**
 * What a user logs in with; a Model, so a login form can be bound to it.
 */
public interface SecurityCredentials extends Model, Serializable {
    /**
     * @return id of the user.
     */
    String getId();

    /**
     * @return null when the credentials are consistent, else a message telling what is wrong.
     */
    String ckecksOut();
}
