/*
 * Builds the options, resolution, key-binding and delete-confirmation screens as DialogScreen or
 * MessageDialogScreen instances. The screens are filled with ToggleItem, MenuAction, SliderItem
 * and ResolutionItem entries. Each entry carries a callback that writes to app.settings, and many
 * of them persist the change through ConfigManager.save. Navigation works by replacing the current
 * screen. Callbacks that change a displayed value (region, key binding, resolution) build a fresh
 * menu so its labels show the new value. Labels come from Assets.translate, and many fall back to
 * English text when the translation is null.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;

import dorvabex.game.menu.KeyPromptTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * UI screen builder for settings, resolution and controls.
 */
public class SettingsScreens {
    /**
     * Both answers go back to a new MainMenu. Confirm runs onConfirm first, so its effect is
     * complete before the menu is built.
     */
    public static MessageDialogScreen createDeleteDialog(final GameApp app, final Runnable onConfirm) {
        String lang = app.getSettings().getLanguage();
        Runnable yes = () -> {
            onConfirm.run();
            app.setScreen(new MainMenu(app));
        };
        Runnable no = () -> app.setScreen(new MainMenu(app));
        return new MessageDialogScreen(app, Assets.translate(lang, "id_really_delete_header"), Assets.translate(lang, "id_really_delete_character_entry_text"), yes, no, true);
    }

    public static DialogScreen createSettingsMenu(final GameApp app) {
        final String lang = app.getSettings().getLanguage();
        // Raw list because it holds mixed entry types: toggles, actions and the resolution item.
        final ArrayList items = new ArrayList<>();
        String showFpsLabel = Assets.translate(lang, "id_show_fps");
        if (showFpsLabel == null) showFpsLabel = "Show FPS";
        // This toggle only updates settings. It reaches disk when a later save runs, such as the
        // Save button.
        items.add(new ToggleItem(showFpsLabel, app.settings.isShowFps(),
                v -> app.settings.setShowFps(v)));
        String circleLabel = Assets.translate(lang, "id_circular_bars");
        if (circleLabel == null) circleLabel = "Circular HP/MP Bar";
        items.add(new ToggleItem(circleLabel, app.settings.isCircularBars(),
                v -> {
            app.settings.setCircularBars(v);
            ConfigManager.save(app.settings);
        }));
        String showQuestLabel = Assets.translate(lang, "id_quest_indicator");
        if (showQuestLabel == null) showQuestLabel = "Quest Indicator";
        items.add(new ToggleItem(showQuestLabel, app.settings.isQuestIndicator(),
                v -> {
            app.settings.setQuestIndicator(v);
            ConfigManager.save(app.settings);
        }));
        String showLevelLabel = Assets.translate(lang, "id_show_creature_levels");
        if (showLevelLabel == null) showLevelLabel = "Show Creature Levels";
        items.add(new ToggleItem(showLevelLabel, app.settings.isShowCreatureLevels(),
                v -> {
            app.settings.setShowCreatureLevels(v);
            ConfigManager.save(app.settings);
        }));

        // --- Mobile-only settings ---
        final boolean isMobile = Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS;
        // Only Android and iOS builds get the landscape, HUD-side and joystick toggles. Other
        // application types skip all three.
        if (isMobile) {
            String landscapeLabel = Assets.translate(lang, "id_landscape_mode");
            if (landscapeLabel == null) landscapeLabel = "Landscape Mode";
            items.add(new ToggleItem(landscapeLabel, app.settings.isLandscapeMode(),
                    v -> {
                app.settings.setLandscapeMode(v);
                app.runPending();
            }));
            items.add(new ToggleItem("HUD on Right (Landscape)", app.settings.isHudOnRight(),
                    v -> {
                app.settings.setHudOnRight(v);
                ConfigManager.save(app.settings);
                // Posted to run on the render thread after this callback returns. It re-lays out
                // the current screen at the present window size. The null check covers a moment
                // when no screen is set.
                Gdx.app.postRunnable(() -> {
                    if (app.getScreen() != null)
                        app.getScreen().resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                });
            }));
            items.add(new ToggleItem("Joystick Outside HUD (Landscape)", app.settings.isJoystickOutsideHud(),
                    v -> {
                app.settings.setJoystickOutsideHud(v);
                ConfigManager.save(app.settings);
                Gdx.app.postRunnable(() -> {
                    if (app.getScreen() != null)
                        app.getScreen().resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                });
            }));
        }

        String controlsLabel = Assets.translate(lang, "id_controls_keybinds");
        if (controlsLabel == null) controlsLabel = "Controls / Keybinds";
        items.add(new MenuAction(controlsLabel,
                () -> app.setScreen(createControlsMenu(app))));

        RegionRouter.getRegions();
        String currentVal = app.settings.getRegion();
        String currentName = RegionRouter.getDisplayName(currentVal);
        // The label is fixed when the menu is built. Cycling rebuilds the whole settings menu so
        // the new region name appears.
        items.add(new MenuAction("Region: " + currentName, () -> {
            // Cycle to the next region; an unknown current region restarts at the first.
            List<String> r = RegionRouter.getRegions();
            // With regions [a, b, c] and c current, idx goes 2 to 3, and 3 % 3 gives 0, so the
            // next region is a. An empty region list makes the modulo throw ArithmeticException.
            int idx = r.indexOf(app.settings.getRegion());
            if (idx < 0) idx = 0;
            else idx++;
            String next = r.get(idx % r.size());
            app.settings.setRegion(next);
            app.setScreen(createSettingsMenu(app));
        }));

        // The offered sizes are portrait on mobile and landscape on desktop. They are handed to
        // ResolutionItem.
        ArrayList<ResolutionOption> options = new ArrayList<>();
        if (isMobile) {
            options.add(new ResolutionOption(new Vector2(360f, 640f), 32));
            options.add(new ResolutionOption(new Vector2(720f, 1280f), 64));
        } else {
            options.add(new ResolutionOption(new Vector2(640f, 360f), 64));    // 10×5.625 tiles
            options.add(new ResolutionOption(new Vector2(1368f, 818f), 64));  // 21.375×12.78 tiles
            options.add(new ResolutionOption(new Vector2(1468f, 918f), 64)); // 22.9375×14.34 tiles
        }
        items.add(new ResolutionItem(app, options));
        // The first list is the scrolling entries and the second is the footer row. Back returns
        // to the main menu without calling ConfigManager.save.
        return new DialogScreen(app,
                Assets.translate(lang, "id_options"),
                "",
                items,
                Arrays.asList(
                        new MenuAction(Assets.translate(lang, "id_back"),
                                () -> app.setScreen(new MainMenu(app))),
                        new SliderItem(Assets.translate(lang, "id_sound_effect_volume"), 0.0f, 1.0f, 0.01f,
                                () -> app.settings.getSfxVolume(),
                                v -> {
                                    // The volume goes to AudioManager at once, not only on save.
                                    // Persisting is left to the slider's third callback.
                                    app.settings.setSfxVolume(v);
                                    AudioManager.setEffectsVolume(v);
                                },
                                () -> ConfigManager.save(app.settings)),
                        new SliderItem(Assets.translate(lang, "id_ambient_volume"), 0.0f, 1.0f, 0.01f,
                                () -> app.settings.getAmbientVolume(),
                                v -> {
                                    app.settings.setAmbientVolume(v);
                                    AudioManager.setMusicVolume(v);
                                },
                                () -> ConfigManager.save(app.settings)),
                        new MenuAction(Assets.translate(lang, "id_save"),
                                () -> {
                            // Persists every pending change, including toggles that do not save
                            // themselves, before leaving.
                            ConfigManager.save(app.settings);
                            app.setScreen(new MainMenu(app));
                        })),
                8);
    }

    /**
     * Each option becomes an entry labelled from its truncated size. For example, 1368 by 818
     * gives "1368 x 818".
     */
    public static DialogScreen createResolutionMenu(final GameApp app, List<ResolutionOption> options) {
        String lang = app.getSettings().getLanguage();
        ArrayList items = new ArrayList<>();
        for (ResolutionOption res : options) {
            final int w = (int) res.size.x;
            final int h = (int) res.size.y;
            final int tile = res.tileSize;
            items.add(new MenuAction(w + " x " + h, () -> {
                // Read before setTileSize so the comparison below can detect a change, such as 32
                // to 64.
                int oldTile = app.settings.getTileSize();
                // The order matters. setTileSize must run before the reload, because loadTextures
                // and loadGraphics read the tile size from app.getSettings().
                Gdx.graphics.setWindowedMode(w, h);
                UiHelper.updateWindowLimits(w, h);
                app.settings.setWindowWidth(w);
                app.settings.setWindowHeight(h);
                app.settings.setTileSize(tile);
                app.settings.layoutView(w, h, 3);
                ConfigManager.save(app.settings);
                // A new tile size needs the assets reloaded.
                if (oldTile != tile) {
                    // Cached data and the asset manager are cleared first, so textures at the old
                    // tile size are dropped before loading at the new one.
                    Assets.clearLocalData();
                    Assets.getAssetManager().clear();
                    Assets.loadTextures(app.getSettings());
                    Assets.loadGraphics(app.getSettings());
                }
                app.setScreen(createSettingsMenu(app));
            }));
        }
        // Computed once when the menu is built. The click uses these captured sizes, truncated to
        // int, even if the display changes afterwards.
        Vector2 recommended = UiHelper.computeCanvasSize(64, 0.9f, 1.7777778f);
        items.add(new MenuAction("Recommended (" + (int)recommended.x + " x " + (int)recommended.y + ")", () -> {
            applyResolution(app, (int)recommended.x, (int)recommended.y, 64);
        }));

        Vector2 fullScreen = UiHelper.computeCanvasSize(64, 1.0f, 1.7777778f);
        items.add(new MenuAction("Full Screen", () -> {
            applyResolution(app, (int)fullScreen.x, (int)fullScreen.y, 64);
        }));
        return new DialogScreen(app, "Resolution", "Choose:", items,
                Collections.singletonList(new MenuAction(Assets.translate(lang, "id_back"),
                        () -> app.setScreen(createSettingsMenu(app)))), 1);
    }

    /**
     * Performs the same sequence as the per-option entries for the Recommended and Full Screen
     * choices. Assets are reloaded only when the tile size differs from the stored one, and it
     * ends on a rebuilt settings menu.
     */
    private static void applyResolution(GameApp app, int w, int h, int tile) {
        int oldTile = app.settings.getTileSize();
        Gdx.graphics.setWindowedMode(w, h);
        UiHelper.updateWindowLimits(w, h);
        app.settings.setWindowWidth(w);
        app.settings.setWindowHeight(h);
        app.settings.setTileSize(tile);
        app.settings.layoutView(w, h, 3);
        ConfigManager.save(app.settings);
        if (oldTile != tile) {
            Assets.clearLocalData();
            Assets.getAssetManager().clear();
            Assets.loadTextures(app.getSettings());
            Assets.loadGraphics(app.getSettings());
        }
        app.setScreen(createSettingsMenu(app));
    }

    /**
     * Returns false for any non-InputEvent instead of failing the cast.
     */
    public static boolean isTouchDownEvent(Event event) {
        return event instanceof InputEvent && ((InputEvent)event).getType() == InputEvent.Type.touchDown;
    }

    /**
     * Adds one entry per GameKey, in enum order. Each translation key comes from the lowercased
     * constant name, so a constant JUMP would look up id_action_jump. The label shows the current
     * binding from KeyBindings.
     */
    public static DialogScreen createControlsMenu(final GameApp app) {
        String lang = app.getSettings().getLanguage();
        final ArrayList items = new ArrayList<>();
        for (final GameKey k : GameKey.values()) {
            String trKey = "id_action_" + k.name().toLowerCase();
            String label = Assets.translate(lang, trKey);
            if (label == null) label = k.getLabel();
            
            String keyName = KeyBindings.getKeyName(k);
            final String fullLabel = label + ": [" + keyName + "]";
            items.add(new MenuAction(fullLabel,
                    () -> {
                // The prompt needs the DialogScreen's stage. If the current screen is another
                // type, the click does nothing.
                Stage stage = app.getScreen() instanceof DialogScreen ? ((DialogScreen)app.getScreen()).getStage() : null;
                if (stage != null) {
                    // The callback rebuilds this menu so the new binding appears in its label.
                    new KeyPromptTable(stage, k,
                            () -> app.setScreen(createControlsMenu(app)));
                }
            }));
        }
        String resetLabel = Assets.translate(lang, "id_reset_defaults");
        if (resetLabel == null) resetLabel = "Reset Defaults";
        items.add(new MenuAction(resetLabel,
                () -> {
            // Defaults are restored first, then the menu is rebuilt so every label shows the reset
            // bindings.
            KeyBindings.resetDefaults();
            app.setScreen(createControlsMenu(app));
        }));
        String titleLabel = Assets.translate(lang, "id_controls_keybinds");
        if (titleLabel == null) titleLabel = "Controls";
        return new DialogScreen(app,
               titleLabel,
               "Select action to rebind",
               items,
                Collections.singletonList(new MenuAction(Assets.translate(lang, "id_back"),
                        () -> app.setScreen(createSettingsMenu(app)))),
                8);
    }
}
