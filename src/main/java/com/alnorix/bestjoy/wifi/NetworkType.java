/*
 * Maps a network type string to one of three constants, treating a missing string as no password.
 */
package com.alnorix.bestjoy.wifi;

enum NetworkType {
    WEP, WPA, NO_PASSWORD;

    static NetworkType forIntentValue(final String networkTypeString) {
        if (networkTypeString == null) {
            return NO_PASSWORD;
        } else if ("WPA".equals(networkTypeString)) {
            return WPA;
        } else if ("WEP".equals(networkTypeString)) {
            return WEP;
        } else if ("nopass".equals(networkTypeString)) {
            return NO_PASSWORD;
        } else {
            // Matching is case-sensitive, so "wpa" or "NOPASS" land here.
            throw new IllegalArgumentException(networkTypeString);
        }
    }
}
