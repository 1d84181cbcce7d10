package android.support.design.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.design.R;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * LinearLayoutCompat that draws one optional drawable over its children. The drawable is placed by
 * a gravity, and its bounds are recomputed only after the layout bounds, the drawable or the gravity
 * change.
 */
public class ForegroundLinearLayout extends LinearLayoutCompat
{
  private Drawable foreground;
  private final Rect selfBounds = new Rect();
  private final Rect overlayBounds = new Rect();
  private int gravity = Gravity.FILL;
  protected boolean foregroundInsidePadding = true;
  /**
   * onSizeChanged, a changed layout, a new foreground or a new gravity sets this, and draw() clears
   * it after recomputing the foreground bounds, so the bounds aren't recalculated every frame.
   */
  boolean boundsChanged = false;

  public ForegroundLinearLayout(Context paramContext) {
    this(paramContext, null);
  }

  public ForegroundLinearLayout(Context paramContext, AttributeSet paramAttributeSet) {
    this(paramContext, paramAttributeSet, 0);
  }

  public ForegroundLinearLayout(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
    super(paramContext, paramAttributeSet, paramInt);
    TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, R.styleable.ForegroundLinearLayout, paramInt, 0);
    // Gravity is read before the drawable, so setForeground sees the configured value.
    this.gravity = localTypedArray.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.gravity);
    Drawable localDrawable = localTypedArray.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
    if (localDrawable != null)
      setForeground(localDrawable);
    this.foregroundInsidePadding = localTypedArray.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
    localTypedArray.recycle();
  }

  @Override
  public void draw(Canvas paramCanvas) {
    super.draw(paramCanvas);
    if (this.foreground != null) {
      Drawable localDrawable = this.foreground;
      // The box comes from the view's own size, not its position: left 50, right 250, top 0,
      // bottom 100 gives 200x100. With padding 10 on each side and the flag false, it becomes
      // 10,10,190,90.
      if (this.boundsChanged) {
        this.boundsChanged = false;
        Rect localRect1 = this.selfBounds;
        Rect localRect2 = this.overlayBounds;
        int i = getRight() - getLeft();
        int j = getBottom() - getTop();
        if (this.foregroundInsidePadding)
          localRect1.set(0, 0, i, j);
        else
          localRect1.set(getPaddingLeft(), getPaddingTop(), i - getPaddingRight(), j - getPaddingBottom());
        // With FILL gravity the overlay equals the box. Other gravities place the drawable's
        // intrinsic size inside it.
        Gravity.apply(this.gravity, localDrawable.getIntrinsicWidth(), localDrawable.getIntrinsicHeight(), localRect1, localRect2);
        localDrawable.setBounds(localRect2);
      }
      localDrawable.draw(paramCanvas);
    }
  }

  @Override
  @TargetApi(21)
  public void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);
    if (this.foreground != null)
      this.foreground.setHotspot(x, y);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    if ((this.foreground != null) && (this.foreground.isStateful()))
      this.foreground.setState(getDrawableState());
  }

  @Override
  public Drawable getForeground() {
    return this.foreground;
  }

  @Override
  public int getForegroundGravity() {
    return this.gravity;
  }

  @Override
  @TargetApi(11)
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (this.foreground != null)
      this.foreground.jumpToCurrentState();
  }

  @Override
  protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    super.onLayout(paramBoolean, paramInt1, paramInt2, paramInt3, paramInt4);
    // OR-ing keeps a pending recompute from an earlier size change when this pass reports no
    // change.
    this.boundsChanged |= paramBoolean;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    this.boundsChanged = true;
  }

  @Override
  public void setForeground(Drawable paramDrawable) {
    // Setting the same drawable again does nothing, which avoids a needless layout and redraw.
    if (this.foreground != paramDrawable) {
      if (this.foreground != null) {
        // The old drawable is detached so it can no longer invalidate or schedule on this view.
        this.foreground.setCallback(null);
        unscheduleDrawable(this.foreground);
      }
      this.foreground = paramDrawable;
      if (paramDrawable != null) {
        // Views with no background can skip draw(). This turns it back on so the foreground is
        // painted.
        setWillNotDraw(false);
        paramDrawable.setCallback(this);
        if (paramDrawable.isStateful())
          paramDrawable.setState(getDrawableState());
        if (this.gravity == 119) {
          Rect localRect = new Rect();
          paramDrawable.getPadding(localRect);
        }
      }
      else {
        setWillNotDraw(true);
      }
      this.boundsChanged = true;
      requestLayout();
      invalidate();
    }
  }

  @Override
  public void setForegroundGravity(int gravity) {
    if (this.gravity != gravity) {
      // A missing horizontal gravity defaults to start and a missing vertical gravity to top, so
      // gravity 0 becomes top-start.
      if ((gravity & 0x800007) == 0)
        gravity |= 8388611;
      if ((gravity & 0x70) == 0)
        gravity |= 48;
      this.gravity = gravity;
      if (this.gravity == 119) {
        if (this.foreground != null) {
          Rect localRect = new Rect();
          this.foreground.getPadding(localRect);
        }
      }
      this.boundsChanged = true;
      requestLayout();
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable paramDrawable) {
    // Without this, this view would ignore the foreground's invalidateSelf and scheduled
    // animations.
    return (super.verifyDrawable(paramDrawable)) || (paramDrawable == this.foreground);
  }
}
