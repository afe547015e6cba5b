/*
 * Draws a row or column of dot views as a page indicator and animates which dot is selected.
 * Construction reads the styled attributes into a config, and i applies it: dot size and margin,
 * four animators, the selected and unselected backgrounds, orientation and gravity. f sets the
 * number of dots and snaps every dot straight to its selected or unselected state. b animates a
 * move from the stored position p to a new one. i must run before f or b, because both use the
 * animators it creates.
 */
package me.relex.circleindicator;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import tint.DrawableTint;
import viewsupport.ViewSupport;

abstract class BaseCircleIndicator extends LinearLayout {

	/**
	 * Dot margin (a), width (b) and height (c) in pixels, assigned in i; they are -1 only before
	 * then.
	 */
	protected int a = -1;
	protected int b = -1;
	protected int c = -1;

	/**
	 * Background drawable resources for the selected dot (d) and the unselected dot (e).
	 */
	protected int d;
	protected int e;
	// optional color state lists to tint these two drawables
	protected ColorStateList f;
	protected ColorStateList k;
	/**
	 * Index of the selected dot; -1 means none yet, so the first b call animates only the new dot.
	 */
	protected int p = -1;

	/**
	 * n and o are zero-duration copies of the select and deselect animators, which f uses to jump
	 * to end states; l and m animate selection and deselection in b.
	 */
	protected Animator n;
	protected Animator o;
	protected Animator l;
	protected Animator m;

	public BaseCircleIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		h(context, attrs);
	}

	/**
	 * Sets a dot's background. When a tint list is given, it tints a mutated copy of the drawable
	 * so the tint does not change other users of the same drawable.
	 */
	private void c(final View view, final int drawableRes, final ColorStateList colorStateList) {
		if (colorStateList != null) {
			final Drawable compat = ContextCompat.getDrawable(this.getContext(), drawableRes).mutate();
			final Drawable wrapped = DrawableTint.wrap(compat);
			DrawableTint.setTintList(wrapped, colorStateList);
			ViewSupport.setBackground(view, wrapped);
		}
		else {
			view.setBackgroundResource(drawableRes);
		}
	}

	/**
	 * Reads the view's attributes into a config. Sizes left unset stay -1 and are resolved to
	 * defaults in i, and the unselected drawable defaults to the selected one. With no attributes
	 * the config is returned as created.
	 */
	private me.relex.circleindicator.b_2 g(Context context, AttributeSet attrs) {
		me.relex.circleindicator.b_2 config = new me.relex.circleindicator.b_2();

		if (attrs == null) {
			return config;
		}

		TypedArray typedArray =
				context.obtainStyledAttributes(attrs, R.styleable.BaseCircleIndicator);
		config.a =
				typedArray.getDimensionPixelSize(R.styleable.BaseCircleIndicator_ci_width, -1);
		config.b =
				typedArray.getDimensionPixelSize(R.styleable.BaseCircleIndicator_ci_height, -1);
		config.c =
				typedArray.getDimensionPixelSize(R.styleable.BaseCircleIndicator_ci_margin, -1);

		config.d = typedArray.getResourceId(R.styleable.BaseCircleIndicator_ci_animator,
				R.animator.scale_with_alpha);
		config.e =
				typedArray.getResourceId(R.styleable.BaseCircleIndicator_ci_animator_reverse, 0);
		config.f = typedArray.getResourceId(R.styleable.BaseCircleIndicator_ci_drawable,
				R.drawable.white_radius);
		config.g =
				typedArray.getResourceId(R.styleable.BaseCircleIndicator_ci_drawable_unselected,
						config.f);

		config.h = typedArray.getInt(R.styleable.BaseCircleIndicator_ci_orientation, -1);
		config.i = typedArray.getInt(R.styleable.BaseCircleIndicator_ci_gravity, -1);

		typedArray.recycle();

		return config;
	}

	private void h(Context context, AttributeSet attrs) {
		i(g(context, attrs));

		// In layout-editor previews, shows three dots with the second one selected.
		if (isInEditMode()) {
			f(3, 1);
		}
	}

	/**
	 * Adds one dot sized b by c, with margin a on both sides along the layout axis, so
	 * neighbouring dots sit 2a apart: a margin of 8 px gives a 16 px gap.
	 */
	protected void a(int orientation) {
		View indicator = new View(getContext());
		LayoutParams params = generateDefaultLayoutParams();
		params.width = b;
		params.height = c;

		if (orientation == HORIZONTAL) {
			params.leftMargin = a;
			params.rightMargin = a;
		}
		else {
			params.topMargin = a;
			params.bottomMargin = a;
		}

		addView(indicator, params);
	}

	/**
	 * Does nothing when position is already selected. Otherwise it finishes any running animation
	 * so its end values are applied, then deselects the old dot and selects the new one. A
	 * position with no child view is still stored in p.
	 */
	public void b(int position) {
		if (p == position) {
			return;
		}
		if (m.isRunning()) {
			m.end();
			m.cancel();
		}

		if (l.isRunning()) {
			l.end();
			l.cancel();
		}

		if (p >= 0) {
			View currentIndicator = getChildAt(p);
			if (currentIndicator != null) {
				c(currentIndicator, e, k);
				m.setTarget(currentIndicator);
				m.start();
			}
		}

		View indicator = getChildAt(position);
		if (indicator != null) {
			c(indicator, d, f);
			l.setTarget(indicator);
			l.start();
		}
		p = position;
	}

	/**
	 * Builds the deselect animator. With no reverse resource, it loads the select animator and
	 * plays it backwards through b_2; otherwise it uses the given reverse animator as is.
	 */
	protected Animator d(me.relex.circleindicator.b_2 config) {
		Animator animator;
		if (config.e == 0) {
			animator = AnimatorInflater.loadAnimator(getContext(), config.d);
			animator.setInterpolator(new b_2());
		}
		else {
			animator = AnimatorInflater.loadAnimator(getContext(), config.e);
		}
		return animator;
	}

	protected Animator e(me.relex.circleindicator.b_2 config) {
		return AnimatorInflater.loadAnimator(getContext(), config.d);
	}

	public void setIndicatorCreatedListener(IndicatorCreatedListener listener) {
	}

	/**
	 * Removes dots from the end or appends new ones until there are count children: with 3 dots,
	 * count 5 adds 2 and count 2 removes the one at index 2. Each dot is then set to its state by
	 * starting and ending a zero-duration animator, so no motion is seen. selectedPosition must be
	 * below count, or no dot is selected.
	 */
	public void f(int count, int selectedPosition) {
		if (n.isRunning()) {
			n.end();
			n.cancel();
		}
		if (o.isRunning()) {
			o.end();
			o.cancel();
		}

		int current = getChildCount();
		if (count < current) {
			removeViews(count, current - count);
		}
		else if (count > current) {
			int addCount = count - current;
			int orientation = getOrientation();
			for (int i = 0; i < addCount; i++) {
				a(orientation);
			}
		}

		for (int i = 0; i < count; i++) {
			View indicator = getChildAt(i);
			if (selectedPosition == i) {
				c(indicator, d, f);
				n.setTarget(indicator);
				n.start();
				n.end();
			}
			else {
				c(indicator, e, k);
				o.setTarget(indicator);
				o.start();
				o.end();
			}
		}
		this.p = selectedPosition;
	}

	public void i(me.relex.circleindicator.b_2 config) {
		Resources resources = getResources();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		// Missing sizes default to 5 dp converted to pixels and rounded: at density 2.0 that is 10
		// px, and at 1.5 it is 7.5 + 0.5 = 8 px.
		int defaultRadiusDp = 5;
		int defaultRadius =
				(int) (TypedValue
						.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultRadiusDp, displayMetrics) + 0.5f);

		this.b = config.a < 0 ? defaultRadius : config.a;
		this.c = config.b < 0 ? defaultRadius : config.b;
		this.a = config.c < 0 ? defaultRadius : config.c;

		// Separate animator instances are loaded because each is bound to one target view, and the
		// select and deselect animators can run on two dots at the same time.
		this.l = e(config);
		this.n = e(config);
		this.n.setDuration(0);
		this.m = d(config);
		this.o = d(config);
		this.o.setDuration(0);

		// A zero selected drawable id falls back to white_radius; a zero unselected id falls back
		// to config.f.
		this.d =
				config.f == 0 ? R.drawable.white_radius : config.f;
		this.e =
				config.g == 0 ? config.f : config.g;

		// Any orientation value other than VERTICAL, including the unset -1, gives a horizontal
		// row; a negative gravity gives CENTER.
		this.setOrientation(config.h == VERTICAL ? VERTICAL : HORIZONTAL);
		int grav = config.i;
		this.setGravity(grav >= 0 ? grav : Gravity.CENTER);
	}

	public interface IndicatorCreatedListener {

	}

	// Runs an animator backwards by inverting its progress
	protected static class b_2 implements Interpolator {

		@Override
		public float getInterpolation(float input) {
			// An input of 0 returns 1 and 0.25 returns 0.75, so the animation runs from its end
			// values back to its start values.
			return Math.abs(1.0f - input);
		}
	}
}
