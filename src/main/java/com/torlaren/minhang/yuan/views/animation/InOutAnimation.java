/*
 * Abstract animation set whose constructor adds either the subclass's in or out animations, chosen
 * by direction, and then gives the whole set one duration.
 */
package com.torlaren.minhang.yuan.views.animation;

import android.view.animation.AnimationSet;

public abstract class InOutAnimation extends AnimationSet {

  public static enum Direction {
    IN,
    OUT
  }

  public final Direction direction;

  public InOutAnimation(Direction direction, long duration) {
    super(true);
    this.direction = direction;
    if (this.direction == Direction.IN) {
      addInAnimation();
    } else if (this.direction == Direction.OUT) {
      addOutAnimation();
    }
    this.setDuration(duration);
  }

  protected abstract void addInAnimation();

  protected abstract void addOutAnimation();
}
