/*
 * Turns a table row into a tappable control. touchDown highlights the row and records where the
 * touch started. touchDragged drops the highlight once the touch has moved too far, and touchUp
 * always drops it. clicked runs the action only when no drag was seen. Every override calls into
 * ClickListener, so its own press tracking and its decision to fire clicked keep working.
 */
package dorvabex.game.menu;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

// Highlights the row while touched; dragging past the threshold cancels the click.
class RowTapListener extends ClickListener {
	/**
	 * The runnable runs only for a tap that was not dragged past the threshold.
	 */
	private final Runnable action;
	private final Table table;
	/**
	 * Only handed on to GameMenuOverlay.applyPanelStyle, together with the table, to pick the
	 * row's look.
	 */
	private final int type;
	/**
	 * The distance limit on each axis, in stage units, because it is compared with differences of
	 * stage coordinates.
	 */
	private final float threshold;
	/**
	 * Stage position of the latest touchDown. Stage coordinates stay comparable even if the row
	 * itself moves, for example while a surrounding pane scrolls.
	 */
	private float downX;
	private float downY;
	/**
	 * Set at most once per touch and cleared only by the next touchDown. Moving back within the
	 * threshold therefore does not bring the tap back.
	 */
	private boolean dragged;

	RowTapListener(Runnable action, Table table, int type, float threshold) {
		this.action = action;
		this.table = table;
		this.type = type;
		this.threshold = threshold;
	}

	@Override
	public void clicked(InputEvent event, float x, float y) {
		// dragged means the touch moved past the threshold, so the action is skipped.
		if (!dragged && action != null) action.run();
	}

	@Override
	public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
		// Reset on every new touch; the start point is kept in stage coordinates.
		dragged = false;
		downX = event.getStageX();
		downY = event.getStageY();
		GameMenuOverlay.applyPanelStyle(table, type, true);
		// super keeps ClickListener's tracking so clicked() still fires.
		return super.touchDown(event, x, y, pointer, button);
	}

	@Override
	public void touchDragged(InputEvent event, float x, float y, int pointer) {
		float dx = Math.abs(event.getStageX() - downX);
		float dy = Math.abs(event.getStageY() - downY);
		// The threshold applies to each axis: dx 6 with threshold 5 cancels, dx 4 and dy 4 do not.
		if (!dragged && (dx > threshold || dy > threshold)) {
			dragged = true;
			GameMenuOverlay.applyPanelStyle(table, type, false);
		}
		super.touchDragged(event, x, y, pointer);
	}

	@Override
	public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		// The highlight is cleared on every release, whether dragged or not.
		GameMenuOverlay.applyPanelStyle(table, type, false);
		super.touchUp(event, x, y, pointer, button);
	}
}
