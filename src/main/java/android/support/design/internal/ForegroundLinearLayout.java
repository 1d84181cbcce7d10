/*
 * Keeps a foreground drawable tied to this layout's size, padding and state. The constructor
 * attributes, the two setters, onSizeChanged and onLayout only set boundsChanged. draw() paints
 * the children, then recomputes the drawable's rectangle with Gravity.apply once per change, then
 * paints the drawable. The other overrides pass hotspot, state and jump-to-state changes on to the
 * drawable and let it schedule through this view.
 */
package android.support.design.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
  /**
   * Holds the area the drawable is positioned in and the rectangle it ends up in; both are reused
   * so draw() allocates nothing.
   */
  private final Rect selfBounds = new Rect();
  private final Rect overlayBounds = new Rect();
  private int gravity = Gravity.FILL;
  /**
   * When true the drawable is placed in the full view rectangle; when false that rectangle is
   * inset by the four padding values.
   */
  protected boolean foregroundInsidePadding = true;
  /**
   * onSizeChanged, a changed layout, a new foreground or a new gravity sets this, and draw() clears
   * it after recomputing the foreground bounds, so the bounds aren't recalculated every frame.
   */
  boolean boundsChanged = false;

  public ForegroundLinearLayout(Context context) {
    this(context, null);
  }

  public ForegroundLinearLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ForegroundLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ForegroundLinearLayout, defStyleAttr, 0);
    // A missing attribute keeps the FILL default; unlike setForegroundGravity, no START or TOP is
    // added here.
    this.gravity = attributes.getInt(R.styleable.ForegroundLinearLayout_android_foregroundGravity, this.gravity);
    Drawable drawable = attributes.getDrawable(R.styleable.ForegroundLinearLayout_android_foreground);
    if (drawable != null)
      setForeground(drawable);
    this.foregroundInsidePadding = attributes.getBoolean(R.styleable.ForegroundLinearLayout_foregroundInsidePadding, true);
    attributes.recycle();
  }

  @Override
  public void draw(Canvas canvas) {
    // Children are drawn first so the foreground lands above them.
    super.draw(canvas);
    if (this.foreground != null) {
      if (this.boundsChanged) {
        this.boundsChanged = false;
        // Sizes come from the layout edges, so the rectangle is in the view's own coordinates
        // starting at 0,0.
        int width = getRight() - getLeft();
        int height = getBottom() - getTop();
        if (this.foregroundInsidePadding)
          this.selfBounds.set(0, 0, width, height);
        else
          this.selfBounds.set(getPaddingLeft(), getPaddingTop(), width - getPaddingRight(), height - getPaddingBottom());
        // Example: gravity CENTER, a 20 by 20 drawable and a 100 by 60 view with the inside flag
        // set give bounds 40,20 to 60,40; with FILL the drawable stretches over the whole
        // rectangle.
        Gravity.apply(this.gravity, this.foreground.getIntrinsicWidth(), this.foreground.getIntrinsicHeight(), this.selfBounds, this.overlayBounds);
        this.foreground.setBounds(this.overlayBounds);
      }
      this.foreground.draw(canvas);
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void drawableHotspotChanged(float x, float y) {
    super.drawableHotspotChanged(x, y);
    // Moves the touch point of hotspot-aware drawables such as ripples along with this view's.
    if (this.foreground != null)
      this.foreground.setHotspot(x, y);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    if (this.foreground != null && this.foreground.isStateful())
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
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void jumpDrawablesToCurrentState() {
    super.jumpDrawablesToCurrentState();
    if (this.foreground != null)
      this.foreground.jumpToCurrentState();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // OR keeps a flag already set by onSizeChanged or a setter when this pass reports no change.
    this.boundsChanged |= changed;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    this.boundsChanged = true;
  }

  @Override
  public void setForeground(Drawable drawable) {
    // Setting the same drawable again does nothing, so repeated calls don't trigger layout.
    if (this.foreground != drawable) {
      if (this.foreground != null) {
        // The old drawable is detached and its scheduled callbacks cancelled so it no longer
        // invalidates this view.
        this.foreground.setCallback(null);
        unscheduleDrawable(this.foreground);
      }
      this.foreground = drawable;
      if (drawable != null) {
        // Drawing must be enabled, or the view may skip draw() and the foreground would not
        // appear.
        setWillNotDraw(false);
        drawable.setCallback(this);
        if (drawable.isStateful())
          drawable.setState(getDrawableState());
        if (this.gravity == Gravity.FILL) {
          Rect padding = new Rect();
          drawable.getPadding(padding);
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
      // Missing horizontal or vertical bits default to START and TOP, so Gravity.BOTTOM becomes
      // BOTTOM|START.
      if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
        gravity |= Gravity.START;
      if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0)
        gravity |= Gravity.TOP;
      this.gravity = gravity;
      if (this.gravity == Gravity.FILL) {
        if (this.foreground != null) {
          Rect padding = new Rect();
          this.foreground.getPadding(padding);
        }
      }
      this.boundsChanged = true;
      requestLayout();
    }
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Claiming the foreground lets its invalidate and scheduling calls through to this view.
    return super.verifyDrawable(who) || who == this.foreground;
  }
}
