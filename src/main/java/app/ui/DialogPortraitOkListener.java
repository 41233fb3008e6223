/*
 * The OK counterpart of the cancel listener: plays sound 3, then passes the owner's onOk action,
 * read at click time rather than at construction, to dismiss.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class DialogPortraitOkListener extends ChangeListener
{
    final MessageDialogScreen owner;

    DialogPortraitOkListener(MessageDialogScreen owner)
    {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor)
    {
        Assets.playSound(3);
        owner.dismiss(owner.onOk);
    }
}
