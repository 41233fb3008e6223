package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class ExitChangeListener extends ChangeListener
{
    final MessageDialogScreen owner;

    ExitChangeListener(MessageDialogScreen owner)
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
