/*
 * Holds a media item's string options in a Hashtable and turns them into typed values or an
 * AnimatorSet. The getters treat a missing or empty value as absent and fall back to a default.
 * buildAnimation reads the animation name, duration and direction from three named options and
 * builds fade or fly animators for the view; animateIn is buildAnimation with the transIn option
 * names. Hashtable rejects null keys and values, so a null name, or a null value passed to
 * setOption, throws.
 */
package xfa.media;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import app.core.Region;
import timber.log.Timber;

import java.util.Hashtable;

public final class MediaOptions
{
	public Hashtable<String, String> options;

	public MediaOptions()
	{
		this.options = new Hashtable<String, String>();
	}

	public final AnimatorSet animateIn(final Region parent, final View view, final Region targetRegion) throws Exception
	{
		return buildAnimation(parent, view, targetRegion, "transIn", "transInDuration", "transInDirection");
	}

	public final AnimatorSet buildAnimation(final Region parent, final View view, final Region targetRegion, final String optionName, final String durationOptionName, final String directionOptionName) throws Exception
	{
		// A missing or empty option both yield null here, so the exception below covers both
		// cases.
		final String animation = getOptionOrDefault(optionName, null);
		if (animation == null)
		{
			Timber.tag("XFA:MediaOption").d("animationSelector: animation not found. %s", optionName);
			throw new Exception("Animation not found");
		}
		int targetWidth;
		int targetHeight;
		int targetX;
		int targetY;
		if (targetRegion == null)
		{
			targetWidth = view.getWidth();
			targetHeight = view.getHeight();
			targetX = (int)view.getX();
			targetY = (int)view.getY();
		}
		else
		{
			targetWidth = targetRegion.width;
			targetHeight = targetRegion.height;
			targetX = targetRegion.left;
			targetY = targetRegion.top;
		}
		final AnimatorSet anims = new AnimatorSet();
		// Duration is in milliseconds, and is 2000 when the option is missing, empty or not an
		// integer.
		anims.setDuration(getIntOption(2000, durationOptionName));
		if (animation.equalsIgnoreCase("fadeout"))
		{
			anims.playTogether(ObjectAnimator.ofFloat(view, "alpha", new float[] { 0 }));
		}
		else if (animation.equalsIgnoreCase("fadein"))
		{
			anims.playTogether(ObjectAnimator.ofFloat(view, "alpha", new float[] { 1 }));
			// Only the entering variant makes the view transparent and places it at the target
			// first, so the fade happens in place.
			if (optionName.equals("transIn"))
			{
				view.setAlpha(0.0f);
				view.setLayoutParams(new AbsoluteLayout.LayoutParams(targetWidth, targetHeight, targetX, targetY));
			}
		}
		else
		{
			// Animation names match in any case, but the direction letters below are
			// case-sensitive, so "n" counts as east.
			if (!animation.equalsIgnoreCase("fly"))
			{
				throw new Exception("Unable to construct known Animation.");
			}
			// Each character is a direction: N, S, W, anything else counts as east.
			final String direction = getOptionOrDefault(directionOptionName, "E");
			for (int i = 0; i < direction.length(); ++i)
			{
				final char d = direction.charAt(i);
				ObjectAnimator objAnim;
				// Entering flies in from just beyond the opposite edge to the target: for N with a
				// parent height of 1080 and a target y of 200, y runs from 1090 to 200. The layout
				// params set the target size and the target position on the other axis, and keep
				// the current coordinate on the moving axis.
				if (optionName.equals("transIn"))
				{
					if (d == 'N')
					{
						objAnim = ObjectAnimator.ofFloat(view, "y", new float[] { parent.height + 10, targetY });
						Timber.tag("XFA:MediaOption").d("animationSelector: transIn North, moving y position from %s to %s. My target is at %s x %s [%s, %s]", parent.height + 10, targetY, view.getWidth(), view.getHeight(), view.getX(), view.getY());
						view.setLayoutParams(new AbsoluteLayout.LayoutParams(targetWidth, targetHeight, targetX, (int)view.getY()));
					}
					else if (d == 'S')
					{
						objAnim = ObjectAnimator.ofFloat(view, "y", new float[] { -10 - parent.height, targetY });
						Timber.tag("XFA:MediaOption").d("animationSelector: transIn South, moving y position from %s to %s. My target is at %s x %s [%s, %s]", -10 - parent.height, targetY, view.getWidth(), view.getHeight(), view.getX(), view.getY());
						view.setLayoutParams(new AbsoluteLayout.LayoutParams(targetWidth, targetHeight, targetX, (int)view.getY()));
					}
					else if (d == 'W')
					{
						objAnim = ObjectAnimator.ofFloat(view, "x", new float[] { parent.width + 10, targetX });
						view.setLayoutParams(new AbsoluteLayout.LayoutParams(targetWidth, targetHeight, (int)view.getX(), targetY));
					}
					else
					{
						objAnim = ObjectAnimator.ofFloat(view, "x", new float[] { -10 - parent.width, targetX });
						view.setLayoutParams(new AbsoluteLayout.LayoutParams(targetWidth, targetHeight, (int)view.getX(), targetY));
					}
				}
				else if (d == 'N')
				{
					objAnim = ObjectAnimator.ofFloat(view, "y", new float[] { -10 - parent.height });
				}
				else if (d == 'S')
				{
					objAnim = ObjectAnimator.ofFloat(view, "y", new float[] { parent.height + 10 });
				}
				else if (d == 'W')
				{
					objAnim = ObjectAnimator.ofFloat(view, "x", new float[] { -10 - parent.width });
				}
				else
				{
					objAnim = ObjectAnimator.ofFloat(view, "x", new float[] { parent.width + 10 });
				}
				// Each letter adds its own animator through playTogether, so "NW" yields one
				// animator on y and one on x.
				anims.playTogether(objAnim);
			}
		}
		return anims;
	}

	public final int getIntOption(final int defaultValue, final String optionName)
	{
		final String option = this.options.get(optionName);
		int result;
		// Null, empty and non-integer text all give the default: "1500" yields 1500, while "1.5s"
		// yields defaultValue.
		if (Strings.isNullOrEmpty(option))
		{
			result = defaultValue;
		}
		else
		{
			try
			{
				result = Integer.parseInt(option);
			}
			catch (NumberFormatException x)
			{
				result = defaultValue;
			}
		}
		return result;
	}

	public final String getOption(final String optionName)
	{
		return this.options.get(optionName);
	}

	public final String getOptionOrDefault(final String optionName, final String defaultStr)
	{
		final String option = this.options.get(optionName);
		return Strings.isNullOrEmpty(option) ? defaultStr : option;
	}

	public final boolean getBooleanOption(final String optionName)
	{
		final String option = this.options.get(optionName);
		// Only "true" in any case, or exactly "1", counts as true; anything else, including a
		// missing option, is false.
		return !Strings.isNullOrEmpty(option) && (option.equalsIgnoreCase("true") || option.equals("1"));
	}

	public final boolean isAnimationOption(final String optionName)
	{
		final String option = this.getOptionOrDefault(optionName, "");
		// Accepts the same three names that buildAnimation can build, in any case.
		return option.equalsIgnoreCase("fadeout") || option.equalsIgnoreCase("fadein") || option.equalsIgnoreCase("fly");
	}

	public final void setOption(final String optionName, final String optionValue)
	{
		if (this.options.get(optionName) != null)
		{
			this.options.remove(optionName);
		}
		this.options.put(optionName, optionValue);
	}
}
