package dorvabex.game.menu;

import app.ui.AnimationSet;
import app.ui.Assets;
import app.ui.AudioManager;
import app.ui.EffectAnimation;
import app.ui.Settings;
import app.ui.IconAnimation;
import app.ui.SpriteAnimation;
import app.ui.TileSprite;
import app.ui.ToastPopup;
import app.ui.UiHelper;
import app.ui.util.ValueConsumer;
import dorvabex.render.SpriteStackActor;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.BaseDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GameMenuOverlay {

	private static Group rootGroup;
	private static Actor dimBackdrop;
	private static Table panelTable;
	private static Table contentTable;
	static Table listTable;
	private static Table detailTable;
	private static Stack stack;
	private static Table rowsTable;
	private static Table footerTable;
	private static ImageButton backButton;
	static Table secondaryTable;

	private static TextField textField;

	private static int selectedIndex = -1; // nenhum selecionado por padrão

	private static Texture highlightTexture;
	private static Texture dimTexture;
	private static ScrollPane.ScrollPaneStyle scrollStyle;
	private static Texture pixelTexture;
	private static DialogModel config;

	// Texturas criadas em runtime, liberadas no reset
	private static final List<Texture> disposableTextures = new ArrayList<Texture>();

	// Mapa dos caracteres 129..200 para o índice do ícone
	private static final Map<Character, Integer> iconIndexByChar = new HashMap<Character, Integer>();

	private static float fontScale = 1.0f;
	private static float basePadding = 8f;

	private static float rowHeight;
	private static float rowStep;
	private static float widthRatio = 0.7f;
	private static float heightRatio = 0.9f;

	// Flag para controle de animação de fechamento
	private static boolean closing;

	static {
		for (int i = 0; i < 72; i++) {
			iconIndexByChar.put((char) (i + 129), i);
		}
		closing = false;
	}

	// ===== Helpers de layout =====

	private static float minContentWidth(float entryHeight) {
		return Math.max(entryHeight, UiHelper.getScaledHeight(config != null ? config.settings : null));
	}

	private static int countEnabledEntries(List<DialogRow> list) {
		if (list == null)
			return 0;
		int c = 0;
		for (DialogRow e : list)
			if (e.enabled)
				c++;
		return c;
	}

	private static int countEnabledForType(List<DialogRow> list, int type) {
		if (list == null)
			return 0;
		if (config != null && config.sharedOptions)
			return countEnabledEntries(list);
		int c = 0;
		for (DialogRow e : list)
			if (e.enabled && e.itemId == type)
				c++;
		return c;
	}

	private static DialogRow findSingleEntry(List<DialogRow> list, int type) {
		if (list == null)
			return null;
		DialogRow sole = null;
		if (config != null && config.sharedOptions) {
			for (DialogRow e : list) {
				if (!e.enabled)
					continue;
				if (sole != null)
					return null;
				sole = e;
			}
			return sole;
		}
		for (DialogRow e : list) {
			if (!e.enabled || e.itemId != type)
				continue;
			if (sole != null)
				return null;
			sole = e;
		}
		return sole;
	}

	// ====== ÍCONES EMBUTIDOS NO TEXTO ======

	// Índices 0..29 são símbolos, os seguintes são ícones de habilidade
	private static int iconIndexAt(CharSequence s, int i) {
		if (s == null || i + 2 >= s.length())
			return -1;
		if (s.charAt(i) != '\u00ee' || s.charAt(i + 1) != '\u0080')
			return -1;
		int code = s.charAt(i + 2) & 0xFF;
		int index = code - 129;
		if (index < 0)
			return -1;
		int skillCount = Assets.skillIconRegions != null ? Assets.skillIconRegions.length : 0;
		int total = skillCount + 30;
		return (index < total) ? index : -1;
	}

	// Retorna a posição após um marcador \u0006<dígitos>\u0006, ou -1
	private static int skipMarker(CharSequence s, int i) {
		if (s == null || i >= s.length())
			return -1;
		if (s.charAt(i) != '\u0006')
			return -1;
		int j = i + 1;
		while (j < s.length() && s.charAt(j) >= '0' && s.charAt(j) <= '9')
			j++;
		if (j == i + 1)
			return -1;
		if (j < s.length() && s.charAt(j) == '\u0006')
			return j + 1;
		return -1;
	}

	private static boolean hasFormatCodes(String text) {
		if (text == null || text.length() < 1)
			return false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\u0002' || c == '\u0003' || c == '\u0004' || c == '\u0005')
				return true;
			if (c == '\u0006')
				return true;
		}
		if (text.length() < 3)
			return false;
		for (int i = 0; i + 2 < text.length(); i++) {
			if (iconIndexAt(text, i) >= 0)
				return true;
		}
		return false;
	}

	// ===== Verificação de ícones largos =====

	private static boolean isWideIconType(int type) {
		return type == 28 || type == 29 || type == 70 || type == 71;
	}

	private static float iconScale(int type) {
		float base = 1.2f;
		float wideMul = (type == 70 || type == 71) ? 1.3913044f : 1.0f;
		return base * wideMul;
	}

	/** Retorna a primeira região válida de uma AnimationSet */
	private static TextureRegion firstAvailableRegion(AnimationSet as) {
		int[] order = { 1, 3, 2, 4, 5, 7, 6, 8, 9, 11, 10, 12, 13 };
		for (int d : order) {
			TextureRegion r = as.getRegion(d, 0f);
			if (r != null)
				return r;
		}
		return as.getRegion(1, 0f);
	}

	// ===== Criação de ícone a partir de ButtonIcon (renderizado em runtime) =====

	private static Image buildCreatureIcon(ButtonIcon spec) {
		if (spec == null)
			return null;
		try {
			if (UiHelper.isSupportedCode(spec.lookType))
				return null;
			if ((spec.hair | spec.skin | spec.body | spec.misc) == 0)
				return null;
			int hairTint = opaqueColor(spec.hairColor);
			int skinTint = opaqueColor(spec.skinColor);
			int body1Tint = opaqueColor(spec.bodyColor1);
			int body2Tint = opaqueColor(spec.bodyColor2);
			int miscTint = opaqueColor(spec.miscColor);
			SpriteStackActor sprite = new SpriteStackActor(
					config != null ? config.settings : null);
			sprite.setState(
					spec.subOutfit,
					spec.lookType,
					spec.hair,
					spec.skin,
					spec.body,
					spec.misc,
					hairTint,
					skinTint,
					body1Tint,
					body2Tint,
					miscTint);
			Texture tex = sprite.renderToTexture();
			if (tex == null)
				return null;
			trackTexture(tex);
			Image img = new Image(new TextureRegionDrawable(new TextureRegion(tex)));
			img.setScaling(Scaling.none);
			img.setTouchable(Touchable.disabled);
			return img;
		} catch (Throwable t) {
			Gdx.app.error("GameMenuOverlay", "Falha ao renderizar ButtonIcon", t);
			return null;
		}
	}

	// ===== Resolução de ícones (Image) =====

	private static Image resolveIcon(Integer type, Integer id, TextureRegion region) {
		if (region != null)
			return new Image(new TextureRegionDrawable(region));
		if (type == null || id == null)
			return null;
		try {
			switch (type) {
			case 2: { // Item
				SpriteAnimation anim = (Assets.itemLoaderRef != null)
						? Assets.itemLoaderRef.getItem(id)
						: null;
				if (anim != null)
					return new AnimatedImage(f -> anim.getFrameAt(f), anim.getFrameAt(0f));
				break;
			}
			case 3: { // Monstro
				if (Assets.mobLoaderRef == null)
					return null;
				AnimationSet anim = Assets.mobLoaderRef.getSet(id);
				if (anim == null)
					return null;
				TextureRegion staticFrame = firstAvailableRegion(anim);
				if (staticFrame == null)
					return null;
				return new Image(new TextureRegionDrawable(staticFrame));
			}
			case 5: { // Efeito
				EffectAnimation fx = (Assets.effectLoaderRef != null)
						? Assets.effectLoaderRef.getEffect(id)
						: null;
				if (fx == null) {
					int key = id & 0xFF;
					fx = (Assets.effectLoaderRef != null)
							? Assets.effectLoaderRef.getEffect(key)
							: null;
				}
				if (fx != null) {
					final EffectAnimation effect = fx;
					return new AnimatedImage(f -> effect.getFrame(f), fx.getFrame(0f));
				}
				break;
			}
			case 1: { // Tile
				TileSprite tile = (Assets.tileLoaderRef != null)
						? Assets.tileLoaderRef.getSprite(id)
						: null;
				if (tile != null)
					return new AnimatedImage(f -> tile.regionAt(f), tile.regionAt(0f));
				break;
			}
			case 4: { // Ícone
				IconAnimation icon = (Assets.iconLoaderRef != null)
						? Assets.iconLoaderRef.getIcon(id)
						: null;
				if (icon != null)
					return new AnimatedImage(f -> icon.getFrame(f), icon.getFrame(0f));
				break;
			}
			case 7: { // Região por id
				TextureRegion mr = (Assets.regionsById != null) ? Assets.regionsById.get(id) : null;
				if (mr == null)
					return null;
				Image placeImage = new Image(new TextureRegionDrawable(mr));
				placeImage.setScaling(Scaling.fit);
				placeImage.setTouchable(Touchable.disabled);
				return placeImage;
			}
			case 8: { // Status
				if (Assets.statusSymbolRegions == null || id < 0 || id >= Assets.statusSymbolRegions.length)
					return null;
				TextureRegion st = Assets.statusSymbolRegions[id];
				if (st == null)
					return null;
				Image statusImage = new Image(new TextureRegionDrawable(st));
				statusImage.setScaling(Scaling.fit);
				statusImage.setTouchable(Touchable.disabled);
				return statusImage;
			}
			case 6: { // Habilidade
				if (Assets.skillIconRegions == null || id < 0 || id >= Assets.skillIconRegions.length)
					return null;
				TextureRegion sk = Assets.skillIconRegions[id];
				if (sk == null)
					return null;
				Image imgSkill = new Image(new TextureRegionDrawable(sk));
				imgSkill.setScaling(Scaling.fit);
				imgSkill.setTouchable(Touchable.disabled);
				return imgSkill;
			}
			default:
				break;
			}
		} catch (Exception e) {
			Gdx.app.error("GameMenuOverlay", "resolveIcon animado falhou para type=" + type + " id=" + id, e);
		}
		// Fallback: estático
		try {
			TextureRegion st = null;
			switch (type) {
			case 1: { // Tile
				TileSprite tile = (Assets.tileLoaderRef != null)
						? Assets.tileLoaderRef.getSprite(id)
						: null;
				if (tile != null)
					st = tile.regionAt(0f);
				break;
			}
			case 2: { // Item
				SpriteAnimation anim = (Assets.itemLoaderRef != null)
						? Assets.itemLoaderRef.getItem(id)
						: null;
				if (anim != null)
					st = anim.getFrameAt(0f);
				break;
			}
			case 4: { // Ícone
				IconAnimation icon = (Assets.iconLoaderRef != null)
						? Assets.iconLoaderRef.getIcon(id)
						: null;
				if (icon != null)
					st = icon.getFrame(0f);
				break;
			}
			case 5: { // Efeito
				EffectAnimation fx = (Assets.effectLoaderRef != null)
						? Assets.effectLoaderRef.getEffect(id)
						: null;
				if (fx == null) {
					int key = id & 0xFF;
					fx = (Assets.effectLoaderRef != null)
							? Assets.effectLoaderRef.getEffect(key)
							: null;
				}
				if (fx != null)
					st = fx.getFrame(0f);
				break;
			}
			default:
				break;
			}
			return st != null ? new Image(new TextureRegionDrawable(st)) : null;
		} catch (Exception e2) {
			Gdx.app.error("GameMenuOverlay", "resolveIcon fallback falhou para type=" + type + " id=" + id, e2);
			return null;
		}
	}

	// Botão de ícone como ImageButton
	private static ImageButton iconButton(TextureRegion r) {
		ImageButton.ImageButtonStyle st = new ImageButton.ImageButtonStyle();
		st.imageUp = new TextureRegionDrawable(r);
		st.imageDown = st.imageUp;
		ImageButton b = new ImageButton(st);
		b.getImage().setScaling(Scaling.fit);
		float pad = largeLayout ? 0f : 6f;
		b.getImageCell().pad(pad);
		return b;
	}

	// ===== RENDERIZAÇÃO DE TEXTO RICO COM TAGS =====

	private static Actor buildRichLabel(String text, int mode, boolean wrap) {
		if (text == null)
			text = "";
		Color defaultColor = Color.WHITE;
		if (!text.isEmpty()) {
			char first = text.charAt(0);
			if (first == '\u0002') {
				defaultColor = Color.RED;
				text = text.substring(1);
			} else if (first == '\u0003') {
				defaultColor = new Color(0.35f, 0.65f, 1f, 1f);
				text = text.substring(1);
			} else if (first == '\u0004') {
				defaultColor = Color.GREEN;
				text = text.substring(1);
			}
		}
		boolean needsRich = hasFormatCodes(text);
		if (!needsRich) {
			Label l = UiHelper.createLabel(text, defaultColor, wrap, mode);
			l.setFontScale(fontScale);
			return l;
		}
		String clean = stripIconCodes(text);
		BitmapFont font = Assets.getFontFor(clean);
		Label.LabelStyle baseStyle = new Label.LabelStyle(font, defaultColor);
		String[] lines = text.split("\\n", -1);
		Table block = new Table();
		block.top().left();
		block.setTouchable(Touchable.disabled);
		int hgAlign = (mode == Align.right) ? Align.right
				: ((mode == Align.center) ? Align.center
						: Align.left);
		for (int li = 0; li < lines.length; li++) {
			String line = lines[li];
			final HorizontalGroup row = new HorizontalGroup();
			row.space(0f);
			row.wrap(wrap);
			row.wrapSpace(0f);
			int rowAlign = hgAlign | Align.bottom;
			row.align(rowAlign);
			// rowAlign só existe em versões mais novas do libGDX
			try {
				row.getClass().getMethod("rowAlign", int.class)
						.invoke(row, rowAlign);
			} catch (Exception ignored) {
			}
			final float lineH = font.getLineHeight() * fontScale;
			final StringBuilder buf = new StringBuilder();
			final Label.LabelStyle[] currentStyle = { baseStyle };
			final ValueConsumer<StringBuilder> flush = (b2) -> {
				if (b2.length() == 0)
					return;
				String seg = b2.toString();
				int start = 0;
				for (int j = 0; j < seg.length(); j++) {
					if (seg.charAt(j) == ' ') {
						String token = (j > start) ? seg.substring(start, j + 1) : " ";
						Label sp = new Label(token, currentStyle[0]);
						sp.setFontScale(fontScale);
						sp.setWrap(false);
						sp.setTouchable(Touchable.disabled);
						row.addActor(sp);
						start = j + 1;
					}
				}
				if (start < seg.length()) {
					Label tail = new Label(seg.substring(start), currentStyle[0]);
					tail.setFontScale(fontScale);
					tail.setWrap(false);
					tail.setTouchable(Touchable.disabled);
					row.addActor(tail);
				}
				b2.setLength(0);
			};
			int i = 0;
			while (i < line.length()) {
				char ch = line.charAt(i);
				// Códigos de cor
				if (ch == '\u0002' || ch == '\u0003'
						|| ch == '\u0004' || ch == '\u0005') {
					flush.accept(buf);
					Color newColor = ch == '\u0002' ? Color.RED
							: (ch == '\u0003' ? new Color(0.35f, 0.65f, 1f, 1f)
									: ch == '\u0004' ? Color.GREEN : new Color(1f, 0.85f, 0.2f, 1f));
					currentStyle[0] = new Label.LabelStyle(font, newColor);
					i++;
					continue;
				}
				// Ícones embutidos
				int ii = iconIndexAt(line, i);
				if (ii >= 0) {
					flush.accept(buf);
					TextureRegion ir = null;
					if (ii < 30) {
						if (Assets.iconSymbolRegions != null && ii < Assets.iconSymbolRegions.length)
							ir = Assets.iconSymbolRegions[ii];
					} else {
						int skillIdx = ii - 30;
						if (Assets.skillIconRegions != null && skillIdx >= 0 && skillIdx < Assets.skillIconRegions.length)
							ir = Assets.skillIconRegions[skillIdx];
					}
					if (ir != null) {
						Image iconImg = new Image(new TextureRegionDrawable(ir));
						iconImg.setScaling(Scaling.fit);
						float baseCell = lineH;
						float w = isWideIconType(ii) ? (iconScale(ii) * baseCell)
								: (ii >= 30 ? baseCell * 1.0f : baseCell);
						Container<Image> cell = new Container<Image>(iconImg);
						cell.size(w);
						cell.align(Align.center);
						if (ii >= 30)
							cell.padRight(5f);
						row.addActor(cell);
					}
					i += 3;
					continue;
				}
				// Marcadores numéricos de animação de item
				int markerEnd = skipMarker(line, i);
				if (markerEnd > 0) {
					flush.accept(buf);
					int idStart = i + 1;
					int idEnd = markerEnd - 1;
					int animId = 0;
					try {
						animId = Integer.parseInt(line.substring(idStart, idEnd));
					} catch (NumberFormatException ignored) {
					}
					SpriteAnimation sprite = (animId > 0 && Assets.itemLoaderRef != null)
							? Assets.itemLoaderRef.getItem(animId)
							: null;
					if (sprite != null) {
						Image iconImg = new AnimatedImage(f -> sprite.getFrameAt(f), sprite.getFrameAt(0f));
						iconImg.setScaling(Scaling.fit);
						Container<Image> cell = new Container<Image>(iconImg);
						float w = lineH * 1.35f;
						cell.size(w);
						cell.align(Align.center);
						cell.padLeft(2f).padRight(2f);
						row.addActor(cell);
					}
					i = markerEnd;
					continue;
				}
				buf.append(line.charAt(i));
				i++;
			}
			flush.accept(buf);
			block.add(row).growX().left().padTop(li > 0 ? 5f : 0f);
			block.row();
		}
		return block;
	}

	private static String stripIconCodes(String s) {
		if (s == null || s.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length();) {
			int idx = iconIndexAt(s, i);
			if (idx >= 0) {
				i += 3;
				continue;
			}
			int marker = skipMarker(s, i);
			if (marker > 0) {
				i = marker;
				continue;
			}
			sb.append(s.charAt(i++));
		}
		return sb.toString();
	}

	private static int opaqueColor(int value) {
		int rgb = value & 0xFFFFFF;
		return rgb == 0 ? 0xFFFFFF : rgb;
	}

	static TextureRegion toRegion(Texture tex) {
		if (tex != null)
			return new TextureRegion(tex);
		// fallback: pixel branco
		ensurePixelTexture();
		return new TextureRegion(pixelTexture);
	}

	public static DialogBuilder create(Settings settings) {
		return new DialogBuilder(settings);
	}

	public static void reset() {
		if (dimBackdrop != null)
			dimBackdrop.clearActions();
		if (panelTable != null)
			panelTable.clearActions();
		if (rootGroup != null)
			rootGroup.remove();
		textField = null;
		rootGroup = null;
		panelTable = null;
		dimBackdrop = null;
		backButton = null;
		closing = false;
		// Reset escala para evitar vazamento entre diálogos
		largeLayout = false;
		fontScale = 1.0f;
		basePadding = 8f;

		// Libera texturas registradas por trackTexture
		if (!disposableTextures.isEmpty()) {
			for (Texture t : disposableTextures) {
				if (t != null) {
					try {
						t.dispose();
					} catch (Throwable ignore) {
					}
				}
			}
			disposableTextures.clear();
		}

		// Reset foco do teclado
		if (stage != null) {
			stage.setKeyboardFocus(stage.getRoot());
			stage.setScrollFocus(null);
		}
	}

	public static void trackTexture(Texture texture) {
		if (texture != null) {
			disposableTextures.add(texture);
		}
	}

	public static void installBackdropCloser(final Stage s, Actor backdrop, final Runnable onClose) {
		if (s == null || backdrop == null)
			return;
		s.setKeyboardFocus(backdrop);
		backdrop.addCaptureListener(new BackKeyListener(onClose));
	}

	// ===== API =====

	private static Stage stage;
	private static boolean largeLayout = false;

	/**
	 * Mostra uma caixa de diálogo.
	 */
	public static void show(Stage s, final DialogModel cfg) {
		reset();
		stage = s;
		config = cfg;

		// Detectar plataforma e orientação para layouts adaptativos
		final boolean isMobile = Gdx.app.getType() == Application.ApplicationType.Android ||
				Gdx.app.getType() == Application.ApplicationType.iOS;
		final boolean isPortrait = stage.getHeight() > stage.getWidth();
		final boolean adaptive = isMobile || isPortrait;
		GameMenuOverlay.largeLayout = adaptive;
		GameMenuOverlay.fontScale = adaptive ? 1.3f : 1.0f;
		GameMenuOverlay.basePadding = adaptive ? 12f : 8f;
		final float rowMin = cfg.minRowHeight;

		// Altura mínima maior no layout adaptativo
		final float rowMinLocal = adaptive ? Math.max(rowMin, 68f) : rowMin;

		ensureStyles();

		// raiz
		rootGroup = new Group();
		rootGroup.setTouchable(Touchable.enabled);
		s.addActor(rootGroup);
		rootGroup.toFront();

		// Eleva o overlay de toasts
		ToastPopup.raiseOverlay();

		final float sw = s.getWidth();
		final float sh = s.getHeight();
		dimBackdrop = null;

		if (cfg.autoDismiss) {
			// fundo escurecido
			ensurePixelTexture();
			Actor bd = new Image(new TextureRegionDrawable(new TextureRegion(pixelTexture)));
			bd.setSize(sw, sh);
			bd.setColor(0, 0, 0, 0f);
			bd.setTouchable(Touchable.enabled);
			bd.addListener(new TouchConsumer());
			rootGroup.addActor(bd);
			bd.addAction(Actions.color(new Color(0, 0, 0, cfg.scale), 0.12f, Interpolation.smooth));
			dimBackdrop = bd;
		}

		// painel principal
		Table panel = new Table();
		panel.top();
		// Aplica patch do painel quando disponível (fallback para cor sólida)
		if (Assets.mainMenuPatch != null) {
			panel.setBackground(new NinePatchDrawable(Assets.mainMenuPatch));
		} else {
			Pixmap pmPanel = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			pmPanel.setColor(Color.DARK_GRAY);
			pmPanel.fill();
			Texture panelTex = new Texture(pmPanel);
			pmPanel.dispose();
			trackTexture(panelTex);
			panel.setBackground(new TextureRegionDrawable(
					new TextureRegion(panelTex)));
		}

		float panelPadding = adaptive ? 8f : 10f;
		panel.pad(panelPadding);

		rootGroup.addActor(panel);

		// dimensões do painel
		float panelW, panelH;
		if (adaptive) {
			panelW = sw * 0.85f; // 85% da largura da tela
			panelH = sh * 0.80f; // 80% da altura da tela
		} else {
			float prefW = cfg.panelWidth > 0 ? cfg.panelWidth : Math.max(320f, sw * widthRatio);
			float prefH = Math.max(220f, sh * heightRatio);
			panelW = Math.min(prefW, 700f);
			panelH = Math.min(prefH, 800f);
		}

		// Altura do cabeçalho (títulos/botões)
		float headerH = largeLayout ? 95f : UiHelper.getScaledHeight(cfg.settings);

		// ===== BARRA DE TÍTULO =====
		Table titleBar = new Table();
		if (Assets.headerPatch != null) {
			titleBar.setBackground(new NinePatchDrawable(Assets.headerPatch));
		}

		boolean hasEntries = cfg.rows != null && !cfg.rows.isEmpty() && countEnabledEntries(cfg.rows) > 0;
		if (cfg.onClose == null && !hasEntries) {
			Actor ph = new Actor();
			ph.setTouchable(Touchable.disabled);
			titleBar.add(ph).size(headerH * 0.8f).left();
		} else {
			ImageButton backBtn = iconButton(toRegion(Assets.backButtonIdle));
			backBtn.addListener(new BackButtonClickListener(cfg));

			backButton = backBtn;
			backBtn.setVisible(cfg.onClose != null);
			titleBar.add(backBtn).size(headerH, headerH).left().padLeft(-panelPadding / 2f);
		}

		Actor titleLabel = buildRichLabel(cfg.title, Align.center, false);
		if (titleLabel instanceof Label && largeLayout) {
			((Label) titleLabel).setFontScale(fontScale * 1.1f);
		}
		titleBar.add(titleLabel).expandX().fillX().center();

		if (cfg.cancellable) {
			ImageButton closeBtn = iconButton(toRegion(Assets.closeButtonIdle));
			closeBtn.addListener(new CloseButtonClickListener(cfg));
			titleBar.add(closeBtn).size(headerH, headerH).right().padRight(-panelPadding / 2f);
		} else {
			Actor ph2 = new Actor();
			ph2.setTouchable(Touchable.disabled);
			titleBar.add(ph2).size(headerH * 0.8f).right();
		}

		// ===== BARRA SECUNDÁRIA (colunas) =====
		float secondaryH = 0f;
		Table secondary = null;
		detailTable = null;
		if (cfg.texts != null && !cfg.stacked) {
			secondaryH = largeLayout ? 50f : UiHelper.patchRowHeight(Assets.headerPatch,
					Math.max(24f, rowMinLocal * 0.7f));
			secondary = new Table();
			if (Assets.headerPatch != null) {
				secondary.setBackground(new NinePatchDrawable(Assets.headerPatch));
			}

			float contentHPad = largeLayout ? basePadding : 8f;
			secondary.pad(4f, contentHPad, 4f, contentHPad);

			Cell<Actor> lastCell;
			if (cfg.hasTopText && cfg.hasBottomText) {
				Actor leftL = labelActor(cfg.texts.title, Align.left);
				Actor centerL = labelActor(cfg.texts.subtitle, Align.center);
				Actor rightL = labelActor(cfg.texts.footer, Align.right);
				secondary.add(leftL).left().expandX().fillX();
				secondary.add(centerL).center().expandX().fillX();
				lastCell = secondary.add(rightL).right();
			} else if (cfg.hasTopText) {
				Actor leftL = labelActor(cfg.texts.title, Align.left);
				Actor centerL = labelActor(cfg.texts.subtitle, Align.center);
				secondary.add(leftL).left().expandX().fillX();
				lastCell = secondary.add(centerL).center();
			} else if (cfg.hasBottomText) {
				Actor leftL = labelActor(cfg.texts.title, Align.left);
				Actor rightL = labelActor(cfg.texts.footer, Align.right);
				secondary.add(leftL).left().expandX().fillX();
				lastCell = secondary.add(rightL).right();
			} else {
				lastCell = secondary.add(labelActor(cfg.texts.title, Align.left)).left();
			}
			lastCell.expandX().fillX();
			detailTable = secondary;
		}

		// ===== MEDIDAS DAS LINHAS =====
		float entryPad = largeLayout ? 4f : 8f;
		float entryH = largeLayout ? rowMinLocal : UiHelper.patchRowHeight(Assets.listItemIdlePatch,
				rowMinLocal);
		float rowHLocal = largeLayout ? 70f : entryPad * 2f + entryH;

		// Se for diálogo de input no topo
		Table inputArea = null;
		if (cfg.button != null && cfg.button.hasInput) {
			inputArea = buildInputRow(cfg, entryH);
		}

		List<ListEntry> detailEntries = cfg.details != null ? new ArrayList<ListEntry>(cfg.details) : new ArrayList<ListEntry>();
		List<ListEntry> tagEntries = cfg.tags != null ? new ArrayList<ListEntry>(cfg.tags) : new ArrayList<ListEntry>();
		float messageHeightCompact = (cfg.message != null && !cfg.message.isEmpty())
				? (largeLayout ? 45f : UiHelper.patchRowHeight(Assets.headerPatch,
						Math.max(24f, rowMinLocal * 0.7f)))
				: 0f;
		int entriesTotal = cfg.rows != null ? cfg.rows.size() : 0;
		int enabled = countEnabledEntries(cfg.rows);
		int disabled = entriesTotal - enabled;
		int iconItems = cfg.items != null ? cfg.items.size() : 0;
		boolean swapLists = detailEntries.isEmpty() && !tagEntries.isEmpty();
		List<ListEntry> leftListSource = detailEntries;
		List<ListEntry> rightListSource = tagEntries;
		if (swapLists) {
			leftListSource = tagEntries;
			rightListSource = Collections.emptyList();
		}

		// ===== LISTA DE CABEÇALHOS =====
		Table headerArea = null;
		Float listBarPref = null;
		if (!leftListSource.isEmpty()) {
			Table listBar = new Table();
			listBar.top();
			listBar.defaults().growX().pad(0).space(largeLayout ? 4f : 6f);
			for (ListEntry header : leftListSource) {
				Table headerRow = buildHeader(header.label, header.type);
				listBar.add(headerRow).growX().row();
			}
			ScrollPane listBarScroll = new ScrollPane(listBar, scrollStyle);
			listBarScroll.setScrollingDisabled(true, false);
			listBarScroll.setFadeScrollBars(false);
			listBarScroll.setForceScroll(false, false);
			listBarScroll.setFlickScroll(true);
			listBarScroll.setCancelTouchFocus(false);
			listBarScroll.setOverscroll(false, true);
			headerArea = new Table();
			headerArea.add(listBarScroll).grow();
			if (iconItems > 0) {
				listBarPref = Math.min(Math.max(entryH, rowHLocal * 8f), panelH * 0.5f);
			}
		}

		// ===== LISTA DE ENTRADAS (quando é o único conteúdo) =====
		boolean mostrarListaStack = leftListSource.isEmpty() && !swapLists && rightListSource.isEmpty()
				&& messageHeightCompact == 0f && disabled > 0 && enabled == 0 && cfg.button == null;
		Table listArea = null;
		Float listEntriesHeight = null;

		if (mostrarListaStack) {
			Table listEntriesSection = new Table();
			listEntriesSection.top();
			listEntriesSection.defaults().growX().pad(0).space(0);
			for (DialogRow er : cfg.rows) {
				if (er.enabled)
					continue;
				listEntriesSection.add(buildEntryRow(er, entryH)).growX().height(rowHLocal).row();
			}
			ScrollPane listEntriesScroll = new ScrollPane(listEntriesSection, scrollStyle);
			listEntriesScroll.setScrollingDisabled(true, false);
			listEntriesScroll.setFadeScrollBars(false);
			listEntriesScroll.setForceScroll(false, false);
			listEntriesScroll.setFlickScroll(true);
			listEntriesScroll.setCancelTouchFocus(false);
			listEntriesScroll.setOverscroll(false, true);
			listArea = new Table();
			listArea.add(listEntriesScroll).grow();
			if (iconItems > 0) {
				listEntriesHeight = Math.min(disabled * rowHLocal, Math.min(panelH * 0.35f, 3 * rowHLocal));
			}
		}

		// Tabela dos itens
		Table itemsTable = new Table();
		itemsTable.top();
		itemsTable.defaults().growX().pad(0).space(largeLayout ? 2f : 0f);

		if (cfg.stacked && cfg.items != null) {
			List<DialogItem> cardItems = new ArrayList<DialogItem>();
			List<DialogItem> compactItems = new ArrayList<DialogItem>();
			for (DialogItem item : cfg.items) {
				if (item.id >= 900000) {
					cardItems.add(item);
				} else {
					compactItems.add(item);
				}
			}

			// Layout de cards: até 6 por linha
			if (!cardItems.isEmpty()) {
				int cardsInRow = Math.min(cardItems.size(), 6);
				final float cardWidth = (panelW / cardsInRow) * 0.52f;

				Table cardsRow = new Table();
				int col = 0;
				for (DialogItem item : cardItems) {
					Cell<Table> cc = cardsRow.add(buildCard(item, entryH, cardWidth)).uniform().fill()
							.expandX();
					cc.pad(largeLayout ? 2f : 3f);
					if (++col % cardsInRow == 0)
						cardsRow.row();
				}
				itemsTable.add(cardsRow).growX().row();

				// Separador visual entre os cards e o grid compacto
				ensurePixelTexture();
				Image cardsSep = new Image(
						new TextureRegionDrawable(new TextureRegion(pixelTexture)));
				cardsSep.setColor(1f, 1f, 1f, 0.28f);
				itemsTable.add(cardsSep).growX().height(2f).padTop(largeLayout ? 4f : 6f)
						.padBottom(largeLayout ? 4f : 6f).row();

				// Grid compacto para os demais itens (cfg.columns colunas)
				int cols = cfg.columns;
				final float cellWidth = (panelW / cols) * 0.60f;
				Table grid = new Table();
				col = 0;
				for (DialogItem item : compactItems) {
					Cell<Table> cc = grid.add(buildCard(item, entryH, cellWidth)).uniform().fill()
							.expandX();
					cc.pad(largeLayout ? 2f : 3f);
					if (++col % cols == 0) {
						grid.row();
					}
				}
				// Fecha a linha em andamento do grid (se houver células pendentes)
				if (col % cols != 0) {
					grid.row();
				}
				itemsTable.add(grid).growX().row();
			} else {
				// Sem cards: layout padrão em grid
				int cols = cfg.columns;
				final float cellWidth = Math.min((panelW / cols) * 0.60f, 72f);
				int col = 0;
				for (DialogItem item : cfg.items) {
					Cell<Table> cc = itemsTable.add(buildCard(item, entryH, cellWidth)).uniform().fill()
							.expandX();
					cc.pad(largeLayout ? 3f : 5f);
					if (++col % cols == 0) {
						itemsTable.row();
					}
				}
				if (col % cols != 0) {
					itemsTable.row();
				}
			}
		} else if (cfg.items != null) {
			// Cabeçalho de mini-cartas antes da lista de opções
			List<DialogItem> cardHeader = new ArrayList<DialogItem>();
			if (cfg.wrapText) {
				for (DialogItem item : cfg.items) {
					if (item.id >= 900000)
						cardHeader.add(item);
				}
			}
			if (!cardHeader.isEmpty()) {
				int cols = Math.max(1, Math.min(cardHeader.size(), 8));
				final float cardHeaderWidth = (panelW / cols) * 0.34f;
				Table hRow = new Table();
				int hc = 0;
				for (DialogItem item : cardHeader) {
					Cell<Table> cc = hRow.add(buildCard(item, entryH, cardHeaderWidth)).uniform().fill()
							.expandX();
					cc.pad(largeLayout ? 2f : 3f);
					if (++hc % cols == 0)
						hRow.row();
				}
				itemsTable.add(hRow).growX().row();
				ensurePixelTexture();
				Image sep = new Image(
						new TextureRegionDrawable(new TextureRegion(pixelTexture)));
				sep.setColor(1f, 1f, 1f, 0.28f);
				itemsTable.add(sep).growX().height(2f).padTop(largeLayout ? 4f : 6f)
						.padBottom(largeLayout ? 4f : 6f).row();
			}

			for (DialogItem item : cfg.items) {
				boolean skipHeader = cfg.wrapText && item.id >= 900000;
				if (skipHeader)
					continue;
				if (item.type == 3) {
					// Toggle
					float hBig = (largeLayout ? 1.5f : 3.5f) * entryH;
					Cell<Table> tc = itemsTable.add(buildToggleRow(item, hBig)).growX().height(hBig);
					tc.row();
				} else if (item.type == 4) {
					// Slider
					Table sRow = buildSliderRow(item, entryH);
					float hMin = largeLayout ? (1.5f * entryH) : entryH;
					Cell<Table> sc = itemsTable.add(sRow).growX().minHeight(hMin);
					sc.row();
				} else {
					// Com colunas definidas, usar linhas de várias colunas
					Table r = cfg.texts != null ? buildOptionRowOrCard(item, entryH, cfg.hasTopText, cfg.hasBottomText)
							: buildOptionRow(item, entryH);
					Cell<Table> rc = itemsTable.add(r).growX().minHeight(entryH);
					rc.row();
				}
			}
		}

		ScrollPane rowsScroll = new ScrollPane(itemsTable, scrollStyle);
		rowsScroll.setScrollingDisabled(true, false);
		rowsScroll.setFadeScrollBars(false);
		rowsScroll.setForceScroll(false, false);
		rowsScroll.setFlickScroll(true);
		rowsScroll.setCancelTouchFocus(false);
		rowsScroll.setOverscroll(false, true);

		// Tabela para as entradas do sub-menu de um item
		rowsTable = new Table();
		rowsTable.top();
		rowsTable.defaults().growX().pad(0).space(0);
		ScrollPane listScroll = new ScrollPane(rowsTable, scrollStyle);
		listScroll.setFadeScrollBars(false);
		listScroll.setScrollingDisabled(true, false);
		listScroll.setForceScroll(false, false);
		listScroll.setFlickScroll(true);
		listScroll.setCancelTouchFocus(false);
		listScroll.setOverscroll(false, true);
		listTable = new Table();
		listTable.top();
		listTable.defaults().growX().space(0).pad(0);
		listTable.add(listScroll).grow().row();
		listTable.setVisible(false); // oculta inicialmente

		contentTable = new Table();
		contentTable.add(rowsScroll).grow();

		stack = new Stack();
		stack.add(contentTable);
		stack.add(listTable);

		// ===== RODAPÉ =====
		footerTable = null;

		if (!mostrarListaStack && (messageHeightCompact > 0f || !rightListSource.isEmpty() || disabled > 0 || cfg.button != null)) {
			footerTable = new Table();
			footerTable.top();
			footerTable.defaults().growX().space(0).pad(0);

			if (messageHeightCompact > 0f) {
				Table msgBar = buildSplitLabel(cfg.message, messageHeightCompact);
				footerTable.add(msgBar).growX().height(messageHeightCompact).row();
			}

			if (!rightListSource.isEmpty()) {
				Table secondaryList = new Table();
				secondaryList.top();
				secondaryList.defaults().growX().pad(0).space(0);
				for (ListEntry e : rightListSource) {
					secondaryList.add(buildCenteredLabel(e.label, e.type, entryH)).growX().row();
				}
				ScrollPane footerListScroll = new ScrollPane(secondaryList, scrollStyle);
				footerListScroll.setFadeScrollBars(false);
				footerListScroll.setScrollingDisabled(true, false);
				footerListScroll.setForceScroll(false, false);
				footerListScroll.setFlickScroll(true);
				footerListScroll.setCancelTouchFocus(false);
				footerListScroll.setOverscroll(false, true);
				float maxListH = Math.max(entryH, Math.min(panelH * 0.35f, 4 * rowHLocal));
				footerTable.add(footerListScroll).growX().height(maxListH).row();
			}

			if (disabled > 0) {
				Table entriesList = new Table();
				entriesList.top();
				entriesList.defaults().growX().pad(0).space(largeLayout ? 2f : 0f);
				for (DialogRow er : cfg.rows) {
					if (er.enabled)
						continue;
					entriesList.add(buildEntryRow(er, entryH)).growX().height(rowHLocal).row();
				}
				ScrollPane entriesScroll = new ScrollPane(entriesList, scrollStyle);
				entriesScroll.setScrollingDisabled(true, false);
				entriesScroll.setFadeScrollBars(false);
				entriesScroll.setForceScroll(false, false);
				entriesScroll.setFlickScroll(true);
				entriesScroll.setCancelTouchFocus(false);
				entriesScroll.setOverscroll(false, true);
				float maxEntriesH = Math.min(disabled * rowHLocal, Math.min(panelH * 0.35f, 3 * rowHLocal));
				footerTable.add(entriesScroll).growX().height(maxEntriesH).row();
			}

			if (cfg.button != null) {
				Table inputButtons = buildInputButtons(cfg.button, entryH);
				footerTable.add(inputButtons).growX().row();
			}
		}

		// Monta o painel
		panelTable = panel;
		panel.add(titleBar).growX().height(headerH).row();

		if (secondary != null) {
			panel.add(secondary).growX().height(secondaryH).row();
		}

		if (inputArea != null) {
			// Input multilinha ocupa uma altura fixa do painel
			if (cfg.button.multiline && !cfg.button.password) {
				panel.add(inputArea).growX().height(panelH * 0.4f);
			} else {
				panel.add(inputArea).growX();
			}
			panel.row();
		}

		if (headerArea != null) {
			Cell<Table> listCell = panel.add(headerArea);
			if (listBarPref != null)
				listCell.growX().height(listBarPref);
			else
				listCell.grow();
			panel.row();
		}

		if (listArea != null) {
			Cell<Table> listEntryCell = panel.add(listArea);
			if (listEntriesHeight != null)
				listEntryCell.growX().height(listEntriesHeight);
			else
				listEntryCell.grow();
			panel.row();
		}

		if (cfg.subtitle != null && !cfg.subtitle.isEmpty()) {
			panel.add(buildMessageBlock(cfg.subtitle, cfg.layoutMode)).grow().row();
		}

		if (iconItems > 0) {
			panel.add(stack).grow().row();
		}

		if (footerTable != null) {
			panel.add(footerTable).growX().row();
		}

		GameMenuOverlay.rowHeight = entryH;
		GameMenuOverlay.rowStep = rowHLocal;

		panel.pack();
		float prefW = panel.getPrefWidth();
		float prefH = panel.getPrefHeight();

		boolean shrinkToContentWidth = (cfg.button != null && !cfg.button.hasInput)
				&& leftListSource.isEmpty()
				&& rightListSource.isEmpty()
				&& messageHeightCompact == 0f
				&& disabled == 0
				&& iconItems == 0;
		boolean shrinkToContentHeight = (cfg.subtitle != null && !cfg.subtitle.isEmpty())
				&& leftListSource.isEmpty()
				&& rightListSource.isEmpty()
				&& iconItems == 0
				&& disabled == 0;
		boolean applyShrink = shrinkToContentWidth || shrinkToContentHeight;
		float minWidth = largeLayout ? (sw * 0.9f) : 320f;
		float minHeight = largeLayout ? 300f : 180f;
		if (applyShrink) {
			panelW = Math.min(panelW, Math.max(minWidth, prefW));
		}
		if (applyShrink) {
			panelH = Math.min(panelH, Math.max(minHeight, prefH));
		}
		panel.setSize(panelW, panelH);
		panel.invalidateHierarchy();
		panel.validate();

		// Posição inicial fora da tela (à direita)
		float startY = (sh - panelH) * 0.5f;
		panel.setPosition(sw, startY);

		AudioManager.playSound(1);

		// Slide-in pela direita
		float finalX = (sw - panelW) * 0.5f;
		float durEnter = 0.18f;
		panel.addAction(Actions.moveTo(finalX, startY, durEnter, Interpolation.smooth));

		panelTable = panel;
		closing = false;

		s.setScrollFocus(rowsScroll);

		final boolean hasCancel = cfg.button != null && cfg.button.cancelText != null;
		installBackdropCloser(s, rootGroup, () -> {
			Runnable onClose = null;
			if (cfg.onClose != null) {
				onClose = cfg.onClose;
			} else if (hasCancel) {
				if (cfg.button.cancelAction != null)
					cfg.button.cancelAction.run();
			} else {
				return;
			}
			close(onClose);
		});

		// Garante foco para capturar teclas no diálogo; vem depois do closer, que foca o fundo
		Actor focusTarget = (cfg.button != null && textField != null) ? textField : rootGroup;
		s.setKeyboardFocus(focusTarget);
	}

	/**
	 * Verifica se o menu está aberto.
	 */
	public static boolean isOpen() {
		return rootGroup != null;
	}

	/**
	 * Traz o menu ativo para frente na ordem de renderização do Stage.
	 */
	public static void bringToFront() {
		if (rootGroup != null) {
			rootGroup.toFront();
		}
	}

	// Alias de isOpen
	public static boolean isShowing() {
		return rootGroup != null;
	}

	/**
	 * Remove o menu imediatamente, sem animação.
	 */
	public static void closeImmediately() {
		reset();
	}

	/**
	 * Fecha o menu com animação (slide-out para a esquerda).
	 */
	public static void closeSlideOut(Runnable onClose) {
		if (rootGroup == null)
			return;
		if (closing) // Já fechando, ignora
			return;
		closing = true;

		AudioManager.playSound(2);

		if (panelTable != null) {
			float cw = panelTable.getWidth();
			float py = panelTable.getY();
			float targetX = -cw; // sai pela esquerda
			panelTable.addAction(Actions.moveTo(targetX, py, 0.2f, Interpolation.smooth));
		}
		fadeOutAndRun(onClose);
	}

	/**
	 * Fecha o menu com animação (slide-out vertical até o topo do stage).
	 */
	public static void close(Runnable onClose) {
		if (rootGroup == null)
			return;
		if (closing) // Já fechando, ignora
			return;
		closing = true;

		AudioManager.playSound(2);

		float stageH = (stage != null) ? stage.getHeight() : Gdx.graphics.getHeight();
		if (panelTable != null) {
			panelTable.addAction(Actions.moveTo(panelTable.getX(), stageH, 0.2f, Interpolation.smooth));
		}
		fadeOutAndRun(onClose);
	}

	/**
	 * Esmaece o fundo e executa o callback após a animação.
	 */
	private static void fadeOutAndRun(final Runnable onClose) {
		if (dimBackdrop != null) {
			Color c = dimBackdrop.getColor();
			dimBackdrop.addAction(Actions.color(new Color(c.r, c.g, c.b, 0f), 0.2f, Interpolation.smooth));
		}
		if (rootGroup != null) {
			rootGroup.addAction(Actions.sequence(
					Actions.delay(0.2f),
					Actions.run(() -> {
						if (onClose != null) {
							try {
								onClose.run();
							} catch (Throwable t) {
								Gdx.app.error("GameMenuOverlay", "menu close callback failed", t);
							} finally {
								reset();
							}
							return;
						}
						reset();
					})));
		}
	}

	private static TextButton buildTextButton(String lbl, Runnable act) {
		TextButton.TextButtonStyle sb = new TextButton.TextButtonStyle();
		BitmapFont pickFont = Assets.getFontFor(lbl != null ? lbl : "");
		sb.font = pickFont;
		sb.up = new NinePatchDrawable(Assets.buttonDefaultIdlePatch);
		sb.down = new NinePatchDrawable(
				Assets.buttonDefaultActivePatch != null ? Assets.buttonDefaultActivePatch : Assets.buttonDefaultIdlePatch);
		sb.over = sb.up;

		TextButton btn = new TextButton((lbl != null ? lbl : ""), sb);

		// Em modo grande usar padding generoso e fonte maior
		float vPad, hPad;
		if (largeLayout) {
			btn.getLabel().setFontScale(GameMenuOverlay.fontScale);
			vPad = 12f;
			hPad = 20f;
		} else {
			vPad = 6f;
			hPad = 14f;
		}
		btn.pad(vPad, hPad, vPad, hPad);
		btn.getLabel().setAlignment(Align.center);
		btn.getLabel().setWrap(false);
		btn.addListener(new RunnableClickListener(act));
		return btn;
	}

	// ===== Construtores de barras, linhas e botões =====

	/**
	 * Aplica o patch de fundo para linhas de diálogo; tipo 2 fica semitransparente.
	 */
	static void applyPanelStyle(Table table, int type, boolean activeLook) {
		table.setBackground(panelBackground(type, activeLook));
		if (type == 2) {
			table.setColor(1f, 1f, 1f, 0.55f);
		} else {
			table.setColor(1f, 1f, 1f, 1f);
		}
	}

	/**
	 * Escolhe o patch adequado dependendo do tipo de entrada.
	 */
	private static NinePatchDrawable panelBackground(int type, boolean activeLook) {
		try {
			if (type == 1) {
				if (activeLook && Assets.listItemHighlightedActivePatch != null) {
					return new NinePatchDrawable(Assets.listItemHighlightedActivePatch);
				}
				if (Assets.listItemHighlightedIdlePatch != null) {
					return new NinePatchDrawable(Assets.listItemHighlightedIdlePatch);
				}
			} else if (activeLook && Assets.listItemActivePatch != null) {
				return new NinePatchDrawable(Assets.listItemActivePatch);
			}
		} catch (Throwable ignored) {
		}
		return new NinePatchDrawable(Assets.listItemIdlePatch);
	}

	/** Botões de cancelar/confirmar do diálogo de input. */
	private static Table buildInputButtons(final DialogButton input, float entryH) {
		Table table = new Table();
		table.pad(largeLayout ? 12f : 10f);
		float btnH = Math.max(entryH * 0.8f, largeLayout ? 55f : 38f);
		float btnMinW = largeLayout ? 120f : 100f;
		Cell cancelCell = input.cancelText != null ? table.add(buildTextButton(input.cancelText, () -> {
			if (input.cancelAction != null)
				input.cancelAction.run();
			close(null);
		})) : table.add();
		cancelCell.left().height(btnH).minWidth(btnMinW).padRight(10f);
		table.add().expandX().fillX().height(btnH);
		table.add(buildTextButton(input.okText != null ? input.okText : "Ok", () -> {
			if (input.action != null)
				input.action.run();
			close(null);
		})).right().height(btnH).minWidth(btnMinW);
		return table;
	}

	/** Linha de uma entrada de lista. */
	private static Table buildEntryRow(final DialogRow entry, float entryH) {
		float vPad = largeLayout ? 2f : 8f;
		float hPad = largeLayout ? 0f : 8f;
		Table table = new Table();
		applyPanelStyle(table, 0, false);
		table.setTouchable(Touchable.enabled);
		table.pad(vPad, hPad, vPad, hPad);
		table.add(buildRichLabel(entry.text != null ? entry.text : "", Align.center, true)).expandX().fillX().center()
				.minHeight(entryH);
		float dragThreshold = Math.max(10f, entryH * 0.25f);
		Runnable onClick = () -> {
			if (entry.action != null)
				entry.action.run();
			if (entry.closeOnClick)
				close(null);
		};
		table.addListener(new RowTapListener(onClick, table, 0, dragThreshold));
		table.pack();
		return table;
	}

	/** Linha com rótulo e campo de texto. */
	private static Table buildInputRow(DialogModel cfg, float entryH) {
		float vPad = largeLayout ? 12f : 6f;
		float hPad = largeLayout ? basePadding : 8f;
		Table table = new Table();
		applyPanelStyle(table, 0, false);
		table.pad(vPad, hPad, vPad, hPad);
		DialogButton input = cfg.button;
		Actor label = buildRichLabel(input.label != null ? input.label : "", Align.left, false);
		label.setTouchable(Touchable.disabled);
		TextField.TextFieldStyle style = new TextField.TextFieldStyle();
		style.font = Assets.getFontFor(input.initialText != null ? input.initialText : "");
		style.fontColor = Color.WHITE;
		style.background = new NinePatchDrawable(Assets.listItemIdlePatch);
		style.cursor = Assets.emptyDrawable != null ? Assets.emptyDrawable : new TextureRegionDrawable(toRegion(null));
		style.selection = style.background;
		boolean multiline = input.multiline && !input.password;
		String initial = input.initialText != null ? input.initialText : "";
		TextField field;
		if (multiline) {
			field = new TextArea(initial, style);
		} else {
			field = new TextField(initial, style);
		}
		field.setPasswordMode(input.password);
		field.setPasswordCharacter('*');
		if (input.maxLength > 0) {
			field.setMaxLength(input.maxLength);
		}
		if (!multiline) {
			field.addListener(new EnterKeyListener(cfg));
		} else {
			field.addListener(new CtrlEnterKeyListener(cfg));
			if (field instanceof TextArea) {
				((TextArea) field).setPrefRows(6f);
			}
		}
		textField = field;
		table.add(label).left().padRight(6f);
		table.add(field).grow().minHeight(entryH * 0.9f);
		table.pack();
		return table;
	}

	/** Coloca o ícone de uma linha numa célula quadrada. */
	private static void addIconCell(Table table, Image image, float size) {
		image.setScaling(Scaling.fit);
		image.setTouchable(Touchable.disabled);
		Container<Image> container = new Container<Image>(image);
		container.size(size, size);
		container.align(Align.center);
		if (largeLayout) {
			container.fill(true);
			container.pad(8f);
		}
		float leftPad = largeLayout ? basePadding : 0f;
		table.add(container).size(size, size).padRight(10f).padLeft(leftPad).top().left();
	}

	/** Linha de opção simples: [ícone] [texto]. */
	private static Table buildOptionRow(final DialogItem item, final float entryH) {
		float vPad = largeLayout ? 2f : 8f;
		float hPad = largeLayout ? 0f : 8f;
		Table table = new Table();
		applyPanelStyle(table, item.type, false);
		table.setTouchable(Touchable.enabled);
		table.pad(vPad, hPad, vPad, hPad);
		Image icon;
		if (item.button != null) {
			icon = buildCreatureIcon(item.button);
		} else {
			icon = resolveIcon(item.iconType, item.iconId, item.icon);
		}
		boolean hasIcon = icon != null;
		float iconSize = minContentWidth(entryH);
		if (hasIcon && item.iconType != null && item.iconType.intValue() == 8) {
			iconSize *= 0.5f;
		}
		float minH = hasIcon ? Math.max(entryH, iconSize) : entryH;
		if (hasIcon) {
			addIconCell(table, icon, iconSize);
		}
		Actor label = buildRichLabel(item.label != null ? item.label : "", Align.left, true);
		float sidePad = largeLayout ? basePadding : 8f;
		table.add(label).expandX().fillX().left().minHeight(minH).padRight(sidePad).padLeft(hasIcon ? 0f : sidePad);
		table.addListener(new RowTapListener(() -> {
			if (item.type == 2)
				return;
			DialogModel cfg = config;
			int count = countEnabledForType(cfg != null ? cfg.rows : null, item.id);
			if (count <= 0) {
				if (item.action != null) {
					item.action.run();
					if (item.dismissOnClick)
						close(null);
				}
			} else if (count != 1) {
				selectEntry(item.id);
			} else {
				DialogRow single = findSingleEntry(config.rows, item.id);
				selectedIndex = item.id;
				if (single != null && single.action != null)
					single.action.run();
				if (single != null && single.closeOnClick)
					close(null);
			}
		}, table, item.type, Math.max(10f, entryH * 0.25f)));
		table.pack();
		return table;
	}

	/** Card com ícone, nome e textos opcionais abaixo. */
	private static Table buildCard(final DialogItem item, final float entryH, float size) {
		Table table = new Table();
		table.top();
		boolean highlighted = item.id >= 900000 && item.type == 2;
		applyPanelStyle(table, highlighted ? 0 : item.type, highlighted);
		if (highlighted) {
			ensurePixelTexture();
			table.setBackground(new TextureRegionDrawable(new TextureRegion(pixelTexture))
					.tint(new Color(1f, 0.8f, 0.12f, 0.6f)));
		}
		table.setTouchable(Touchable.enabled);
		table.pad(largeLayout ? 4f : 6f);
		Image icon;
		if (item.button != null) {
			icon = buildCreatureIcon(item.button);
		} else {
			icon = resolveIcon(item.iconType, item.iconId, item.icon);
		}
		Cell<?> iconCell;
		if (icon != null) {
			icon.setScaling(Scaling.fit);
			icon.setTouchable(Touchable.disabled);
			// Itens ainda desconhecidos aparecem como silhueta
			if (item.label != null && item.label.startsWith("???")) {
				icon.setColor(0f, 0f, 0f, 1f);
			}
			Container<Image> container = new Container<Image>(icon);
			container.size(size, size);
			container.fill();
			iconCell = table.add(container).size(size, size).center();
		} else {
			iconCell = table.add().size(size, size);
		}
		iconCell.row();
		Actor name = buildRichLabel(item.label != null ? item.label : "", Align.center, true);
		if (name instanceof Label) {
			((Label) name).setFontScale(fontScale * 0.72f);
		}
		table.add(name).growX().center().padTop(3f).row();
		if (item.primaryText != null && !item.primaryText.isEmpty()) {
			table.add(buildRichLabel(item.primaryText, Align.center, false)).growX().center().padTop(1f).row();
		}
		if (item.secondaryText != null && !item.secondaryText.isEmpty()) {
			table.add(buildRichLabel(item.secondaryText, Align.center, false)).growX().center().padTop(1f).row();
		}
		table.addListener(new RowTapListener(() -> {
			if (item.type == 2)
				return;
			DialogModel cfg = config;
			int count = countEnabledForType(cfg != null ? cfg.rows : null, item.id);
			if (count <= 0) {
				if (item.action != null) {
					item.action.run();
					if (item.dismissOnClick)
						close(null);
				}
			} else if (count != 1) {
				selectEntry(item.id);
			} else {
				DialogRow single = findSingleEntry(config.rows, item.id);
				selectedIndex = item.id;
				if (single != null && single.action != null)
					single.action.run();
				if (single != null && single.closeOnClick)
					close(null);
			}
		}, table, item.type, Math.max(10f, entryH * 0.25f)));
		table.pack();
		return table;
	}

	/** Linha de opção com colunas: [ícone] [esquerda] [centro] [direita]. */
	private static Table buildOptionRowOrCard(final DialogItem item, final float entryH, boolean showCenter,
			boolean showRight) {
		float vPad = largeLayout ? 2f : 8f;
		float hPad = largeLayout ? 0f : 8f;
		Table table = new Table();
		applyPanelStyle(table, item.type, false);
		table.setTouchable(Touchable.enabled);
		table.pad(vPad, hPad, vPad, hPad);
		Image icon;
		if (item.button != null) {
			icon = buildCreatureIcon(item.button);
		} else {
			icon = resolveIcon(item.iconType, item.iconId, item.icon);
		}
		boolean hasIcon = icon != null;
		float iconSize = minContentWidth(entryH);
		if (hasIcon && item.iconType != null && item.iconType.intValue() == 8) {
			iconSize *= 0.5f;
		}
		float minH = hasIcon ? Math.max(entryH, iconSize) : entryH;
		if (hasIcon) {
			addIconCell(table, icon, iconSize);
		}
		Table columns = new Table();
		columns.setTouchable(Touchable.disabled);
		Actor leftL = buildRichLabel(item.label != null ? item.label : "", Align.left, true);
		Actor centerL = showCenter ? buildRichLabel(item.primaryText != null ? item.primaryText : "", Align.center, false)
				: null;
		Actor rightL = showRight ? buildRichLabel(item.secondaryText != null ? item.secondaryText : "", Align.right, false)
				: null;
		if (largeLayout) {
			columns.padLeft(hasIcon ? 0f : basePadding).padRight(basePadding);
		}
		Cell<Actor> lastCell;
		if (showCenter && showRight) {
			columns.add(leftL).left().expandX().fillX();
			columns.add(centerL).center().expandX().fillX();
			lastCell = columns.add(rightL).right();
		} else if (showCenter) {
			columns.add(leftL).left().expandX().fillX();
			lastCell = columns.add(centerL).center();
		} else if (showRight) {
			columns.add(leftL).left().expandX().fillX();
			lastCell = columns.add(rightL).right();
		} else {
			lastCell = columns.add(leftL).left();
		}
		lastCell.expandX().fillX();
		table.add(columns).expand().fill().minHeight(minH);
		table.addListener(new RowTapListener(() -> {
			if (item.type == 2)
				return;
			DialogModel cfg = config;
			int count = countEnabledForType(cfg != null ? cfg.rows : null, item.id);
			if (count <= 0) {
				if (item.action != null) {
					item.action.run();
					if (item.dismissOnClick)
						close(null);
				}
			} else if (count != 1) {
				selectEntry(item.id);
			} else {
				DialogRow single = findSingleEntry(config.rows, item.id);
				selectedIndex = item.id;
				if (single != null && single.action != null)
					single.action.run();
				if (single != null && single.closeOnClick)
					close(null);
			}
		}, table, item.type, Math.max(10f, entryH * 0.25f)));
		table.pack();
		return table;
	}

	/** Barra de mensagem; o caractere \u0001 separa o texto da esquerda e da direita. */
	private static Table buildSplitLabel(String text, float height) {
		Table table = new Table();
		table.setBackground(new NinePatchDrawable(Assets.headerPatch));
		float vPad = largeLayout ? 10f : 4f;
		float hPad = largeLayout ? basePadding : 8f;
		table.pad(vPad, hPad, vPad, hPad);
		if (text == null)
			text = "";
		int split = text.indexOf('\u0001');
		if (split >= 0) {
			Actor leftL = buildRichLabel(text.substring(0, split), Align.left, false);
			Actor rightL = buildRichLabel(text.substring(split + 1), Align.right, false);
			table.add(leftL).left().expandX();
			table.add(rightL).right();
		} else {
			table.add(buildRichLabel(text, Align.center, false)).expandX().fillX().center();
		}
		table.setHeight(height);
		return table;
	}

	/** Bloco de texto centralizado que ocupa o espaço livre do painel. */
	private static Table buildMessageBlock(String text, int type) {
		float vPad = largeLayout ? 15f : 10f;
		float hPad = largeLayout ? 15f : 12f;
		Table table = new Table();
		applyPanelStyle(table, type, false);
		table.pad(vPad, hPad, vPad, hPad);
		table.add(buildRichLabel(text == null ? "" : text, Align.center, true)).expand().fill().center();
		Table wrapper = new Table();
		wrapper.add(table).expand().center().growX();
		return wrapper;
	}

	private static Table buildCenteredLabel(String text, int type, float entryH) {
		float vPad = largeLayout ? 12f : 8f;
		float hPad = largeLayout ? basePadding : 8f;
		Table table = new Table();
		applyPanelStyle(table, type, false);
		table.setTouchable(Touchable.disabled);
		table.pad(vPad, hPad, vPad, hPad);
		table.add(buildRichLabel(text == null ? "" : text, Align.left, true)).expandX().fillX().left().top();
		table.pack();
		return table;
	}

	private static Table buildHeader(String text, int type) {
		float vPad = largeLayout ? 12f : 8f;
		float hPad = largeLayout ? basePadding : 8f;
		Table table = new Table();
		applyPanelStyle(table, type, false);
		table.setTouchable(Touchable.disabled);
		table.pad(vPad, hPad, vPad, hPad);
		table.add(buildRichLabel(text == null ? "" : text, Align.left, true)).growX().left().top();
		return table;
	}

	private static Actor labelActor(String text, int align) {
		return buildRichLabel(text == null ? "" : text, align, false);
	}

	/** Linha com rótulo e chave liga/desliga. */
	private static Table buildToggleRow(final DialogItem item, float rowH) {
		float hPad = largeLayout ? basePadding : 8f;
		Table table = new Table();
		applyPanelStyle(table, 0, false);
		table.setTouchable(Touchable.enabled);
		table.pad(0f, hPad, 0f, hPad);
		Actor label = buildRichLabel(item.label != null ? item.label : "", Align.left, true);
		if (label instanceof Label && largeLayout) {
			((Label) label).setFontScale(fontScale * 1.2f);
		}
		table.add(label).expandX().fillX().left().padRight(10f);
		float btnH = 0.9f * rowH;
		float btnW = rowH * 1.5f;
		TextureRegionDrawable off = new TextureRegionDrawable(new TextureRegion(Assets.checkboxIdle));
		TextureRegionDrawable on = new TextureRegionDrawable(new TextureRegion(Assets.checkboxActive));
		off.setMinSize(btnW, btnH);
		on.setMinSize(btnW, btnH);
		ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
		style.imageUp = off;
		style.imageChecked = on;
		ImageButton toggle = new ImageButton(style);
		toggle.setChecked(item.checked);
		toggle.getImage().setScaling(Scaling.fit);
		toggle.getImageCell().grow();
		toggle.setTouchable(Touchable.disabled);
		table.add(toggle).size(btnH, btnH).right();
		table.addListener(new ToggleClickListener(toggle, item));
		table.pack();
		return table;
	}

	/** Linha com rótulo, slider e porcentagem. */
	private static Table buildSliderRow(final DialogItem item, float rowH) {
		float vPad = largeLayout ? 15f : 8f;
		float hPad = largeLayout ? basePadding : 8f;
		Table table = new Table();
		applyPanelStyle(table, 0, false);
		table.pad(vPad, hPad, vPad, hPad);
		Actor label = buildRichLabel(item.label != null ? item.label : "", Align.left, false);
		if (label instanceof Label && largeLayout) {
			((Label) label).setFontScale(fontScale * 1.1f);
		}
		table.add(label).expandX().fillX().left().padRight(10f);
		NinePatchDrawable track = new NinePatchDrawable(
				Assets.headerPatch != null ? Assets.headerPatch : Assets.listItemIdlePatch);
		track.setMinHeight(largeLayout ? 18f : 10f);
		NinePatchDrawable knob = new NinePatchDrawable(
				Assets.buttonDefaultIdlePatch != null ? Assets.buttonDefaultIdlePatch : Assets.listItemIdlePatch);
		float knobSize = largeLayout ? 50f : 20f;
		knob.setMinWidth(knobSize);
		knob.setMinHeight(knobSize);
		Slider.SliderStyle style = new Slider.SliderStyle(track, knob);
		Slider slider = new Slider(item.sliderMin, item.sliderMax, item.sliderValue, false, style);
		float value = 0f;
		try {
			if (item.valueSource != null) {
				value = item.valueSource.get().floatValue();
			}
		} catch (Throwable ignored) {
		}
		slider.setValue(value);
		float sliderW = largeLayout ? 250f : 120f;
		float sliderH = largeLayout ? 60f : 32f;
		table.add(slider).width(sliderW).height(sliderH).padRight(12f);
		Label percent = UiHelper.createLabel(Math.round(slider.getValue() * 100f) + "%", Color.WHITE, false, Align.right);
		if (largeLayout) {
			percent.setFontScale(fontScale * 1.1f);
		}
		table.add(percent).minWidth(50f).right();
		slider.addListener(new SliderChangeListener(slider, percent, item));
		slider.addListener(new TouchReleaseListener(item));
		table.pack();
		return table;
	}

	// ===== Estilos =====

	private static void ensureStyles() {
		if (dimTexture == null) {
			Pixmap dim = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			dim.setColor(0, 0, 0, 0.30f);
			dim.fill();
			dimTexture = new Texture(dim);
			dim.dispose();

			Pixmap hi = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			hi.setColor(1, 1, 1, 0.5f);
			hi.fill();
			highlightTexture = new Texture(hi);
			hi.dispose();
		}
		if (scrollStyle == null) {
			scrollStyle = new ScrollPane.ScrollPaneStyle();
			scrollStyle.vScroll = new TextureRegionDrawable(new TextureRegion(dimTexture));
			scrollStyle.vScrollKnob = new TextureRegionDrawable(
					new TextureRegion(highlightTexture));
		}
		// Barra de scroll mais larga no layout grande
		float scrollBarW = largeLayout ? 35f : 10f;
		if (scrollStyle.vScroll instanceof BaseDrawable)
			((BaseDrawable) scrollStyle.vScroll).setMinWidth(scrollBarW);
		if (scrollStyle.vScrollKnob instanceof BaseDrawable)
			((BaseDrawable) scrollStyle.vScrollKnob).setMinWidth(scrollBarW);
	}

	private static void ensurePixelTexture() {
		if (pixelTexture == null) {
			Pixmap pm = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
			pm.setColor(Color.WHITE);
			pm.fill();
			pixelTexture = new Texture(pm);
			pm.dispose();
		}
	}

	// ===== Seleção e troca de painéis =====

	static void resetSelection() {
		selectedIndex = -1;
		if (footerTable != null) {
			footerTable.setVisible(true);
		}
		if (secondaryTable != null) {
			secondaryTable.setVisible(false);
		}
	}

	static void showContentPanel() {
		if (contentTable != null) {
			contentTable.setVisible(true);
		}
		if (listTable != null) {
			listTable.setVisible(false);
		}
		if (detailTable != null) {
			detailTable.setVisible(true);
		}
		if (footerTable != null) {
			footerTable.setVisible(true);
		}
		selectedIndex = -1;
		if (backButton != null && config != null && config.onClose == null) {
			backButton.setVisible(false);
		}
		if (panelTable != null) {
			panelTable.invalidateHierarchy();
		}
	}

	private static void selectEntry(int actionId) {
		refreshEntries(actionId);
		if (contentTable != null)
			contentTable.setVisible(false);
		if (listTable != null)
			listTable.setVisible(true);
		if (detailTable != null)
			detailTable.setVisible(false);
		if (footerTable != null)
			footerTable.setVisible(false);
		if (backButton != null && config != null && config.onClose == null)
			backButton.setVisible(true);
		if (panelTable != null)
			panelTable.invalidateHierarchy();
	}

	private static void refreshEntries(int actionId) {
		if (rowsTable == null || config == null)
			return;
		selectedIndex = actionId;
		rowsTable.clearChildren();
		if (config.sharedOptions) {
			for (DialogRow e : config.rows) {
				if (!e.enabled)
					continue;
				Table row = buildEntryRow(e, rowHeight);
				rowsTable.add(row).growX().height(rowStep).row();
			}
		} else {
			for (DialogRow e : config.rows) {
				if (!e.enabled || e.itemId != actionId)
					continue;
				Table row = buildEntryRow(e, rowHeight);
				rowsTable.add(row).growX().height(rowStep).row();
			}
		}
		rowsTable.invalidateHierarchy();
	}

	public static int getSelectedIndex() {
		return selectedIndex;
	}

	public static String getInputText() {
		return textField != null ? textField.getText() : "";
	}
}
