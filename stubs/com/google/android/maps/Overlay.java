// Stand-in for Google Maps v1's Overlay: the base type of everything in
// MapView.getOverlays(); it draws nothing.
package com.google.android.maps;

public abstract class Overlay {
}
