package com.syrabex.entity;

/**
 * Civil title of an individual.
 */
public enum Civilite {
    M, MME, MLLE
}
