/*
 * Accepts every file name that does not begin with a dot, so hidden files are skipped.
 */
package app.core;

import java.io.File;
import java.io.FilenameFilter;

public final class VisibleFileFilter implements FilenameFilter
{
    @Override
    public final boolean accept(File dir, String filename)
    {
        return !filename.startsWith(".");
    }
}
