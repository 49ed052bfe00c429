/*
 * Keeps a RelativeLayout's visibility in step with an InOutAnimation played on it. The view is
 * made VISIBLE when such an animation starts and GONE when an OUT one ends. startAnimation records
 * the animation so that both callbacks can inspect it, and any other animation type leaves
 * visibility alone.
 */
package com.torlaren.minhang.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.torlaren.minhang.yuan.views.animation.InOutAnimation;

/**
 * 可以自动在动画结束的时候将布局视图隐藏或者显示的RelativeLayout.
 *
 */
public class InOutRelativeLayout extends RelativeLayout {

    /**
     * Holds the last animation passed to startAnimation; it is not cleared when that animation
     * finishes.
     */
    private Animation animation;

    public InOutRelativeLayout(Context context) {
        super(context);
    }

    public InOutRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAnimationEnd() {
        try {
            super.onAnimationEnd();
        } catch (NullPointerException e) {
            if (animation instanceof InOutAnimation) {
                InOutAnimation anim = (InOutAnimation) animation;
                if (anim.direction == InOutAnimation.Direction.OUT) {
                    setVisibility(GONE);
                }
            }
            return;
        } catch (Throwable e) {
            if (animation instanceof InOutAnimation) {
                InOutAnimation anim = (InOutAnimation) animation;
                if (anim.direction == InOutAnimation.Direction.OUT) {
                    setVisibility(GONE);
                }
                throw e;
            }
            throw e;
        }
        if (animation instanceof InOutAnimation) {
            InOutAnimation anim = (InOutAnimation) animation;
            if (anim.direction == InOutAnimation.Direction.OUT) {
                setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onAnimationStart() {
        try {
            super.onAnimationStart();
        } catch (NullPointerException e) {
            if (animation instanceof InOutAnimation) {
                setVisibility(VISIBLE);
            }
            return;
        } catch (Throwable e) {
            if (animation instanceof InOutAnimation) {
                setVisibility(VISIBLE);
                throw e;
            }
            throw e;
        }
        if (animation instanceof InOutAnimation) {
            setVisibility(VISIBLE);
        }
    }

    @Override
    public void startAnimation(Animation anim) {
        super.startAnimation(anim);
        // Assigned after super.startAnimation. The start and end callbacks run during later
        // drawing, so they see this value.
        animation = anim;
        // 请求整个视图树重绘，使动画能够开始执行
        getRootView().postInvalidate();
    }
}
