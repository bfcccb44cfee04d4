package com.miremex.codegen;

/**
 * A model element that gets generated code of its own.
 */
public interface IGeneratable {
}
