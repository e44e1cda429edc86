package com.cytalia.via.config;

/**
 * The base class of the configuration objects.
 */
public abstract class ConfigBase {
}
