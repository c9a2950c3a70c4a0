/*
 * A media widget that displays nothing: no view, no content, and a source that always counts as
 * available.
 */
package xfa.media;

import android.view.View;

public final class NullMedia extends MediaWidget
{
	public NullMedia()
    {
	}
	
	@Override
	public final boolean isSourceAvailable()
	{
		return true;
	}
	
	@Override
	public final View getView()
	{
		return null;
	}
	
	@Override
	public final boolean hasContent()
	{
		return false;
	}
}
