/*
 * Bundles a name, an input stream and a file under final references. The constructor stores each
 * argument as given, null included, with no checks.
 */
package com.garsanex.app;

import java.io.File;
import java.io.InputStream;

class FileEntry
{
    private final String name;
    private final InputStream stream;
    private final File file;

    FileEntry(String name, InputStream stream, File file)
    {
        this.name = name;
        this.stream = stream;
        this.file = file;
    }

    public File getFile()
    {
        return file;
    }

    String getName()
    {
        return name;
    }

    InputStream getStream()
    {
        return stream;
    }
}
