package com.pb.spectrum.api.persistence.query;

import java.util.Iterator;

/**
 * A condition of a statement, tested against a stored entity. Bind markers take the statement's
 * parameters in the order they appear.
 */
public abstract class Clause {

    Clause() {
    }

    abstract boolean matches(Object entity, Iterator<Object> parameters);
}
