package fileinfo;

import java.io.File;

/**
 * File facts read the way java.io.File gives them: 0 for a file that does not exist.
 */
public class FileStats
{
    public static long lastModified(File file)
    {
        return file.lastModified();
    }

    public static long length(File file)
    {
        return file.length();
    }
}
