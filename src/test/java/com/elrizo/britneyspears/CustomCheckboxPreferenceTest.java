/*
 * Checks that the custom checkbox preference lets a long title wrap, while a stock
 * CheckBoxPreference given the same title on the same screen keeps it on one line.
 */
package com.elrizo.britneyspears;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.CheckBoxPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void customTitleWrapsWhilePlainTitleStaysOnOneLine() {
        PreferenceExample.Host host = PreferenceExample.start();
        CheckBoxPreference plain = new CheckBoxPreference(host.screen.getPreferenceManager().getContext());
        plain.setTitle(PreferenceExample.LONG_TITLE);
        host.screen.getPreferenceScreen().addPreference(plain);

        // Position 0 is the preference the example screen starts with; position 1 is the plain one
        // added above.
        assertFalse(PreferenceExample.title(host, 0).isSingleLine());
        assertTrue(PreferenceExample.title(host, 1).isSingleLine());
    }
}
