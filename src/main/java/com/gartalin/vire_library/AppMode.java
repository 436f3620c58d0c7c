/*
 * Passed to page loading to mark the caller: the visible activity or the background service.
 */
package com.gartalin.vire_library;

enum AppMode {
    Foreground, Background
}
