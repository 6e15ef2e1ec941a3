/*
 * Names the player kinds the preference can hold; STREAM is the only one.
 */
package com.mivorio.dev746621.app851884;

/**
 * How the screens play remote tracks; the values of the "player_type" preference.
 */
public enum PlayerType {
    STREAM
}
