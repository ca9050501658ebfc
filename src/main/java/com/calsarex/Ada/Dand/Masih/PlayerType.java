package com.calsarex.Ada.Dand.Masih;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
