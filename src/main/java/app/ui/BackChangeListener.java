package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class BackChangeListener extends ChangeListener
{
    final MessageDialogScreen owner;

    BackChangeListener(MessageDialogScreen owner)
    {
        this.owner = owner;
    }

    @Override
    public void changed(ChangeEvent event, Actor actor)
    {
        Assets.playSound(3);
        owner.dismiss(owner.onCancel);
    }
}
