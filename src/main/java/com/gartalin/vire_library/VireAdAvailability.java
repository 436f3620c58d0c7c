/*
 * Mutable holder for the service's ad state, Unavailable until an ad arrives.
 */
package com.gartalin.vire_library;

final class VireAdAvailability {
    public AdState state = AdState.Unavailable;
}
