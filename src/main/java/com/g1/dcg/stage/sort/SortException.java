package com.g1.dcg.stage.sort;

/**
 * Thrown when the sort settings cannot be applied.
 */
public class SortException extends Exception {
}
