/*
 * Whether the service currently holds a fetched ad that is ready to show.
 */
package com.gartalin.vire_library;

enum AdState {
    Available,
    Unavailable
}
