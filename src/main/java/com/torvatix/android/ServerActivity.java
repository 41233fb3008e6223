/*
 * Shows a form built in code that asks for the game server host, or forwards straight to the game
 * when the intent already carries one. The field is pre-filled from the saved host, falling back
 * to BuildConfig's default. The Play button and the keyboard action share one handler, which
 * cleans the text with clean and rejects an empty result. play saves the host under the key
 * AndroidLauncher reads, starts AndroidLauncher with the host as an extra, and finishes this
 * activity.
 */
package com.torvatix.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks for the game server address, then launches the game pointed at it.
 */
public class ServerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A host passed in the intent skips the form.
        String incoming = getIntent().getStringExtra(AndroidLauncher.KEY_HOST);
        // An incoming host is only trimmed, not passed through clean.
        if (incoming != null && !incoming.trim().isEmpty()) {
            play(incoming.trim());
            return;
        }

        SharedPreferences prefs = getSharedPreferences(AndroidLauncher.PREFS, MODE_PRIVATE);
        String saved = prefs.getString(AndroidLauncher.KEY_HOST, BuildConfig.DEFAULT_SERVER_HOST);

        float density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp and converted to pixels, so at density 2.0 the padding is 48 px.
        int pad = (int) (24 * density);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        box.setBackgroundColor(Color.rgb(20, 12, 10));

        TextView title = new TextView(this);
        title.setText("AXME");
        title.setTextSize(32);
        title.setTextColor(Color.rgb(212, 175, 85));
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        TextView hint = new TextView(this);
        hint.setText("Server address");
        hint.setTextColor(Color.rgb(230, 220, 190));
        hint.setPadding(0, pad, 0, (int) (6 * density));
        box.addView(hint);

        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("e.g. 203.0.113.10 or play.example.com");
        input.setText(saved);
        // Puts the cursor after the pre-filled text.
        input.setSelection(input.getText().length());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        input.setImeOptions(EditorInfo.IME_ACTION_GO);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.GRAY);
        box.addView(input, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView error = new TextView(this);
        error.setTextColor(Color.rgb(230, 90, 80));
        // GONE hides the error line without reserving space until a failed attempt shows it.
        error.setVisibility(View.GONE);
        box.addView(error);

        Button play = new Button(this);
        play.setText("Play");
        LinearLayout.LayoutParams playLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        playLp.topMargin = (int) (16 * density);
        box.addView(play, playLp);

        TextView note = new TextView(this);
        note.setText("Ports 9090 (login) and 9191 (game) must be open on the server.");
        note.setTextColor(Color.GRAY);
        note.setTextSize(12);
        note.setPadding(0, pad, 0, 0);
        note.setGravity(Gravity.CENTER);
        box.addView(note);

        Runnable go = () -> {
            String host = clean(input.getText().toString());
            if (host.isEmpty()) {
                error.setText("Enter the server's IP address or domain name.");
                error.setVisibility(View.VISIBLE);
            } else {
                play(host);
            }
        };
        play.setOnClickListener(v -> go.run());
        // Returning true consumes every editor action, not only GO, so any action key submits the
        // form.
        input.setOnEditorActionListener((v, actionId, event) -> {
            go.run();
            return true;
        });

        setContentView(box);
    }

    /**
     * Strips a pasted URL down to a host: drops a scheme prefix, a path, and
     * a port when the text holds a single colon. Bracketed or bare IPv6
     * literals keep their colons.
     */
    static String clean(String raw) {
        String host = raw.trim();

        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }

        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }

        // Text starting with "[" keeps everything before the path, port included, as in
        // "[::1]:9090". A bare address such as "fe80::1" has several colons and is kept whole.
        if (!host.startsWith("[")) {
            int firstColon = host.indexOf(':');
            if (firstColon >= 0 && firstColon == host.lastIndexOf(':')) {
                host = host.substring(0, firstColon);
            }
        }

        // Empty or whitespace-only input returns "", which the form reports as an error.
        return host;
    }

    /**
     * Saves the address and starts the game activity with it.
     */
    private void play(String host) {
        getSharedPreferences(AndroidLauncher.PREFS, MODE_PRIVATE)
                .edit().putString(AndroidLauncher.KEY_HOST, host).apply();
        Intent intent = new Intent(this, AndroidLauncher.class);
        intent.putExtra(AndroidLauncher.KEY_HOST, host);
        startActivity(intent);
        // Finishing removes the form from the back stack, so going back from the game does not
        // return here.
        finish();
    }
}
