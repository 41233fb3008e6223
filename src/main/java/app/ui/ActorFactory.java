/*
 * Contract for building a scene2d Actor from an integer index.
 */
package app.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;

interface ActorFactory {
    Actor make(int index);
}
