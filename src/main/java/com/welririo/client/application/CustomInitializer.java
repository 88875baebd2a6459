package com.welririo.client.application;

/**
 * Interface for custom initializers, which are executed during application start.
 */
public interface CustomInitializer {

    /**
     * Execute the custom initializer.
     *
     * @return true if the initialization was successful
     */
    public boolean execute();
}
