package com.google.android.gms.maps;

/** Where the camera goes; nothing is drawn, so nothing reads it. */
public final class CameraUpdate {
}
