/*
 * Receives the adapter position of a tapped row from either list adapter.
 */
package com.fenrorel.videodownloader.utils;

public interface MyListener {
    void onClick(int position);
}
