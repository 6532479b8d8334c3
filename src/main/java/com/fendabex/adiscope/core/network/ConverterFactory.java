package com.fendabex.adiscope.core.network;

/** Turns a response body into the call's result type. */
public interface ConverterFactory {
    Object convert(Class objectType, String data);
}
