/*
 * Robolectric tests of ServerActivity's address form. They cover the texts it shows and its
 * prefill, and how Play and the keyboard action clean the typed address down to a host, save it
 * and start AndroidLauncher with it. They also cover the error for a blank address, the host extra
 * that skips the form, and ServerActivity.clean on bracketed addresses and on URLs with no host.
 * Views are found by walking the content tree rather than by id.
 */
package com.torvatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    /**
     * Depth-first, parent before children; returns the first view of the type, or null when there
     * is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * android.R.id.content is the frame the activity's own layout is placed in.
     */
    private static View content(ServerActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /** The texts the form shows, top to bottom. */
    private static List<String> shownTexts(ServerActivity activity) {
        List<String> texts = new ArrayList<>();
        // Assumes the content frame's first child is the box that holds the form's views directly.
        ViewGroup box = (ViewGroup) ((ViewGroup) content(activity)).getChildAt(0);
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) texts.add(((TextView) child).getText().toString());
        }
        return texts;
    }

    @Test
    public void formShowsTheTitleTheFieldPrefilledWithTheSavedHostElseTheDefaultPlayAndThePortsNote() {
        ServerActivity first = Robolectric.buildActivity(ServerActivity.class).setup().get();
        // The title is the app's name (the manifest's label).
        assertEquals(List.of(first.getApplicationInfo().loadLabel(first.getPackageManager()).toString(), "Server address",
                BuildConfig.DEFAULT_SERVER_HOST, "Play", "Ports 9090 (login) and 9191 (game) must be open on the server."), shownTexts(first));

        // Saved only after the first form was built, so that form shows the default and the second
        // one the saved host.
        RuntimeEnvironment.getApplication().getSharedPreferences(AndroidLauncher.PREFS, Context.MODE_PRIVATE)
                .edit().putString(AndroidLauncher.KEY_HOST, "saved.example").commit();
        ServerActivity second = Robolectric.buildActivity(ServerActivity.class).setup().get();
        assertEquals("saved.example", find(content(second), EditText.class).getText().toString());
    }

    @Test
    public void playCleansSavesAndStartsTheGame() {
        ServerActivity activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
        // Scheme, port and path around the host; clean keeps only host.example.
        find(content(activity), EditText.class).setText("https://host.example:9090/x");
        find(content(activity), Button.class).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndroidLauncher.class.getName(), started.getComponent().getClassName());
        assertEquals("host.example", started.getStringExtra(AndroidLauncher.KEY_HOST));
        assertEquals("host.example", activity.getSharedPreferences(AndroidLauncher.PREFS, Context.MODE_PRIVATE)
                .getString(AndroidLauncher.KEY_HOST, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theKeyboardActionWithAHostStartsTheGame() {
        ServerActivity activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
        find(content(activity), EditText.class).setText("host.example:9090");
        find(content(activity), EditText.class).onEditorAction(EditorInfo.IME_ACTION_GO);

        assertEquals("host.example", shadowOf(activity).getNextStartedActivity().getStringExtra(AndroidLauncher.KEY_HOST));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyAddressShowsTheErrorAndStartsNothing() {
        ServerActivity activity = Robolectric.buildActivity(ServerActivity.class).setup().get();
        find(content(activity), EditText.class).setText("  ");
        // Action id 0 still submits: the blank address reaches the check and its error shows.
        find(content(activity), EditText.class).onEditorAction(0);

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shownTexts(activity).contains("Enter the server's IP address or domain name."));
    }

    @Test
    public void hostExtraSkipsTheForm() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServerActivity.class)
                .putExtra(AndroidLauncher.KEY_HOST, " given.example ");
        ServerActivity activity = Robolectric.buildActivity(ServerActivity.class, intent).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("given.example", started.getStringExtra(AndroidLauncher.KEY_HOST));
        // No EditText anywhere: the form was never built.
        assertNull(find(content(activity), EditText.class));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cleanLeavesIpv6AloneAndAPathWithoutHostEmpty() {
        // An IPv6 literal passes unchanged and a bracketed one keeps its brackets and port, unlike
        // host.example:9090, whose port is dropped; a URL with an empty authority gives an empty
        // string.
        assertEquals("fe80::1", ServerActivity.clean("fe80::1"));
        assertEquals("[fe80::1]:9090", ServerActivity.clean("[fe80::1]:9090"));
        assertEquals("", ServerActivity.clean("https:///only/path"));
    }
}
