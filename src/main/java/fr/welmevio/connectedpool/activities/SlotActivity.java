package fr.welmevio.connectedpool.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Edits one time slot of one relay line, opened from WireActivity with the line and slot numbers.
 * The editing is the one of LightingProgramWindowActivity, which knows the line as programIndex and
 * the slot as windowIndex.
 */
public class SlotActivity extends LightingProgramWindowActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A recreated screen reads its indexes from the saved state, so only a fresh start needs
        // the mapping.
        if (savedInstanceState == null && intent != null) {
            intent.putExtra("programIndex", intent.getIntExtra("fr.welmevio.connectedpool.numWire", 0));
            intent.putExtra("windowIndex", intent.getIntExtra("fr.welmevio.connectedpool.numSlot", 0));
        }
        super.onCreate(savedInstanceState);
    }
}
