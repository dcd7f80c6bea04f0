package io.pid.android.Pidio.utils;

import android.graphics.drawable.ColorDrawable;

/**
 * Letter tile background in the user's colour; callers put the letter itself in the avatar label
 * above it, so the tile draws only its colour.
 */
public class CharacterDrawable extends ColorDrawable {

    /**
     * Kept with the tile, but only the colour given to ColorDrawable is drawn.
     */
    private final char character;

    public CharacterDrawable(char character, int color) {
        super(color);
        this.character = character;
    }

}
