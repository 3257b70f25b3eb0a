/*
 * Stand-in: the game screen that the start-up screen opens. The game engine it would run is not
 * part of these files, so this is a plain Activity.
 */
package com.belrevex.divinecomedy;

import android.app.Activity;

/**
 * DivineComedyLogin starts this activity once its start-up work ends, then finishes itself.
 */
public class DivineComedyMain extends Activity {
}
