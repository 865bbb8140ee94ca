package com.dratatec.mcdavomusicas;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself from its drawable's aspect ratio. It can also be capped by a
 * fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
  private final boolean matchWidth;
  private final boolean matchHeight;
  private final int parentId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public AspectRatioImageView(final Context context,
                              final AttributeSet attributeSet, final int defStyle) {
    super(context, attributeSet, defStyle);

    final TypedArray arr = context.obtainStyledAttributes(attributeSet,
            R.styleable.AspectRatioImageView, defStyle, 0 /* defStyleRes */);

    // Bit flags: 1 matches the width, 2 matches the height.
    this.matchWidth = (arr.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
    this.matchHeight = (arr.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
    // -1 means no ancestor cap, and onMeasure then skips the ancestor walk.
    this.parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, -1 /* default to no ID */);
    // Both ratios default to 1. When both are exactly 1 the ancestor walk is skipped, so they
    // never cap the size.
    this.widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    this.heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

    arr.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // Grab MeasureSpec modes for the two dimensions.
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);

    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int maxWidth = 0;
    int maxHeight = 0;

    final int paddingX = getPaddingLeft() + getPaddingRight();
    final int paddingY = getPaddingTop() + getPaddingBottom();
    // An UNSPECIFIED mode sets no limit, whatever size comes with it (some scrolling parents
    // send 0).
    final double widthMax = widthMode == MeasureSpec.UNSPECIFIED ?
            Double.POSITIVE_INFINITY : MeasureSpec.getSize(widthMeasureSpec) - paddingX;
    final double heightMax = heightMode == MeasureSpec.UNSPECIFIED ?
            Double.POSITIVE_INFINITY : MeasureSpec.getSize(heightMeasureSpec) - paddingY;
    View parentView;

    // 0 means no cap. The caps stay 0 when no ancestor matches or the match has no layout params.
    double maxW = 0;
    double maxH = 0;
    if (parentId != -1) {
      if (widthRatio != 1 || heightRatio != 1) {
        // Walk up the view hierarchy to the ancestor with the given ID.
        final ViewParent firstParent = this.getParent();
        parentView = firstParent instanceof View ? (View) firstParent : null;
        while (parentView != null) {
          if (parentView.getId() == parentId) {
            ViewGroup.LayoutParams params = parentView.getLayoutParams();
            if (params != null) {
              // Use the layout width if it is set, else the measured width.
              final int width = params.width > 0 ?
                      params.width : parentView.getMeasuredWidth();
              // Example: ancestor layout width 400, widthRatio 0.5 and 20 of horizontal padding
              // give maxW = 180.
              maxW = width * widthRatio - paddingX;
              // Use the layout height if it is set, else the measured height.
              final int height =  params.height > 0 ?
                      params.height : parentView.getMeasuredHeight();
              maxH = height * heightRatio - paddingY;
            }
            break;
          }
          final ViewParent nextParent = parentView.getParent();
          parentView = nextParent instanceof View ? (View) nextParent : null;
        }
      }
    }

    // With no drawable, or with neither flag set, ImageView measures as usual.
    final Drawable drawable = getDrawable(); // Get the drawable.
    if (drawable != null) {
      if (matchWidth && matchHeight) {
        final double drawableWidth = drawable.getIntrinsicWidth();
        final double drawableHeight = drawable.getIntrinsicHeight();

        if (drawableWidth > 0 && drawableHeight > 0) {
          final double constraintWidth;
          final double constraintHeight;
          // The ancestor cap is used only when it is positive and smaller than the space the
          // parent offers.
          if (maxW > 0 && widthMax > maxW) {
            constraintWidth = maxW;
          }
          else {
            constraintWidth = widthMax;
          }
          if (maxH > 0 && heightMax > maxH) {
            constraintHeight = maxH;
          }
          else {
            constraintHeight = heightMax;
          }
          // Compute and set the new size for the view.
          final double fit = Math.min(
                  Math.abs(constraintWidth / drawableWidth),
                  Math.abs(constraintHeight / drawableHeight));
          // With no limit either way, the drawable keeps its own size.
          final double scale = Double.isInfinite(fit) ? 1 : fit;

          // scale is the smaller of the two fits, so the drawable fits inside both limits.
          // Example: 300x300 of room and a 600x200 drawable give scale 0.5, so the content is
          // 300x100 before padding is added back. The + 0.5 rounds to nearest.
          maxWidth = (int) (drawableWidth * scale + 0.5) + paddingX;
          maxHeight = (int) (drawableHeight * scale + 0.5) + paddingY;
          // EXACTLY forces the computed size whatever mode the parent asked for.
          super.onMeasure(
                  MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
        } else {
          // The drawable has incorrect dimensions (zero/negative-value). Let's fall back to the default behaviour.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (matchWidth) {
        final double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableWidth > 0) {
          final double drawableHeight = drawable.getIntrinsicHeight();
          final double constraintWidth;
          if (maxW > 0 && widthMax > maxW) {
            constraintWidth = maxW;
          }
          else {
            // With no limit, the drawable's own width.
            constraintWidth = Double.isInfinite(widthMax) ? drawableWidth : widthMax;
          }
          // The width spec is passed on unchanged and only the height is forced. Example: 300 of
          // width and a 200x100 drawable give a height of 150 + paddingY.
          maxHeight = (int) (0.5 + constraintWidth * drawableHeight / drawableWidth) + paddingY;

          super.onMeasure(
                  widthMeasureSpec,
                  MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
        } else {
          // The drawable has incorrect dimensions (zero/negative-value). let's fall back to the default behaviour.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (matchHeight) {
        final double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableHeight > 0) {
          final double drawableWidth = drawable.getIntrinsicWidth();
          final double constraintHeight;
          if (maxH > 0 && heightMax > maxH) {
            constraintHeight = maxH;
          }
          else {
            // With no limit, the drawable's own height.
            constraintHeight = Double.isInfinite(heightMax) ? drawableHeight : heightMax;
          }
          // The height spec is passed on unchanged and only the width is forced. Example: 300 of
          // height and a 200x100 drawable give a width of 600 + paddingX.
          maxWidth = (int) (0.5 + constraintHeight * drawableWidth / drawableHeight) + paddingX;

          super.onMeasure(
                  MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                  heightMeasureSpec);
        } else {
          // The drawable has incorrect dimensions (zero/negative-value). Let's fall back to the default behaviour.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        // default behaviour
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      // There is no drawable. Let's fall back to the default behaviour.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
