/*
 * On click, closes the board's action menu, then posts the request to show info for the piece's
 * name, so it runs on the render thread after the click event.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class LaunchPieceListener extends ClickListener {
    final GameScreen board;
    final UnitSprite piece;
    LaunchPieceListener(GameScreen board, UnitSprite piece) { this.board = board; this.piece = piece; }
    @Override
    public void clicked(InputEvent event, float x, float y) {
        board.dismissActionMenu();
        Gdx.app.postRunnable(() -> board.gameUi.showUnitInfo(piece.getName()));
    }
}
