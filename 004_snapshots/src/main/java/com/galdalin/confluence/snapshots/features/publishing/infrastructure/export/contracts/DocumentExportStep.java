package com.galdalin.confluence.snapshots.features.publishing.infrastructure.export.contracts;

/**
 * One stage of an export. Callers check canHandle before calling handle; the Void steps return
 * null.
 */
public interface DocumentExportStep<T, U> {
    /**
     * Processes the given context and returns the result returned by the concrete implementation.
     *
     * @param context the context to process.
     * @return the result of type T produced by the concrete implementation.
     */
    T handle(U context);

    /**
     * Indicates to the client if the concrete implementation can process the context.
     *
     * @return returns true if the concrete implementation can process it, otherwise false.
     */
    boolean canHandle();
}
