package com.pb.spectrum.api.persistence;

/**
 * Converts a field value into its stored form and back. Implementations need a public no-argument
 * constructor.
 */
public interface FieldConverter<T, S> {
    S marshal(T value);

    T unmarshal(S value);
}
