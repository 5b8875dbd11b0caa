/*
 * Empty final class with no fields or methods in this package.
 */
package com.pelteria.datacollector.activities;

public final class FormFillActivity$$ExternalSyntheticBackport0 {
}
