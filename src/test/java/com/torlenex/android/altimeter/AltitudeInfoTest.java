/*
 * Robolectric tests that start AltitudeSourceInfo with the play_animation extra on or off and
 * drive it by idling the main looper, which lets the tutorial's animation listeners move from
 * source to source. They check which radio button is checked, which page is displayed and whether
 * the activity is finishing. The last test follows the intent AltitudeSourceInfo starts into a
 * built Help activity.
 */
package com.torlenex.android.altimeter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AltitudeSourceInfo: the finger tutorial driven by its animation listeners, the radio
 * buttons and their pages, back and "more help"; and Help showing its text.
 */
@RunWith(RobolectricTestRunner.class)
public class AltitudeInfoTest {

    @Test
    public void tutorialWalksThroughTheFourSources() {
        AltitudeSourceInfo info = start(true);
        RadioGroup radios = info.findViewById(R.id.radio_group);
        ViewAnimator pages = info.findViewById(R.id.view_animator);
        List<Integer> seen = new ArrayList<>(Arrays.asList(radios.getCheckedRadioButtonId()));
        List<Integer> shown = new ArrayList<>(Arrays.asList(pages.getDisplayedChild()));
        // The looper advances 100 ms at a time for up to 10 s and stops once animating turns
        // false; each change of the checked radio is recorded together with the page shown then,
        // so each list holds one entry per source.
        for (int i = 0; i < 100 && info.animating; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            if (seen.get(seen.size() - 1) != radios.getCheckedRadioButtonId()) {
                seen.add(radios.getCheckedRadioButtonId());
                shown.add(pages.getDisplayedChild());
            }
        }
        assertEquals(Arrays.asList(R.id.radio_satellite, R.id.radio_SRTM, R.id.radio_pressure, R.id.radio_USGS), seen);
        assertEquals(Arrays.asList(0, 1, 2, 3), shown);
        assertFalse(info.animating);
    }

    @Test
    public void radioButtonsShowTheirSourcePage() {
        AltitudeSourceInfo info = start(false);
        assertEquals(View.GONE, info.findViewById(R.id.animation_holder).getVisibility());
        ViewAnimator pages = info.findViewById(R.id.view_animator);
        int[][] radioAndText = {{R.id.radio_SRTM, R.id.srtm_txt}, {R.id.radio_pressure, R.id.bar_txt},
                {R.id.radio_USGS, R.id.usgs_txt}, {R.id.radio_satellite, R.id.sat_txt}};
        for (int[] pair : radioAndText) {
            info.findViewById(pair[0]).performClick();
            // Each click must bring up a page that holds that source's text view.
            assertTrue(pages.getCurrentView().findViewById(pair[1]) != null);
        }
    }

    @Test
    public void backStopsTutorialThenCloses() {
        AltitudeSourceInfo info = start(true);
        // 300 ms in, the tutorial is still running.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(info.animating);
        // The first back press only ends the tutorial and hides its holder; the second one
        // finishes the activity.
        info.onBackPressed();
        assertEquals(View.GONE, info.findViewById(R.id.animation_holder).getVisibility());
        assertFalse(info.isFinishing());
        info.onBackPressed();
        assertTrue(info.isFinishing());
    }

    @Test
    public void moreHelpOpensHelpWithItsText() {
        AltitudeSourceInfo info = start(false);
        info.findViewById(R.id.more_help).performClick();
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(Help.class.getName(), next.getComponent().getClassName());
        // Help is built from the exact intent AltitudeSourceInfo started.
        Help help = Robolectric.buildActivity(Help.class, next).setup().get();
        TextView text = help.findViewById(R.id.help_text);
        assertEquals(help.getText(R.string.help_text).toString(), text.getText().toString());
        // isShown needs the view and all its ancestors to be visible, so this proves the text is
        // on screen and not just set.
        assertTrue(text.isShown());
    }

    private static AltitudeSourceInfo start(boolean playAnimation) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AltitudeSourceInfo.class)
                .putExtra("play_animation", playAnimation);
        return Robolectric.buildActivity(AltitudeSourceInfo.class, intent).setup().get();
    }
}
