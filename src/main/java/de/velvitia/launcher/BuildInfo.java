/*
 * Holds the version string and the PLAY flag as compile-time constants.
 */
package de.velvitia.launcher;

final class BuildInfo {
    static final String VERSION = "0.3.3";
    static final boolean PLAY = false;
}
