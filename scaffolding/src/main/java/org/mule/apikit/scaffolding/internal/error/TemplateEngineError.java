package org.mule.apikit.scaffolding.internal.error;

/**
 * A template that can't be run.
 */
public class TemplateEngineError extends Exception {
}
