package oracle.adfmf.repository.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stream and file helpers shared by the repository code.
 */
public final class ResourceUtils
{
    /**
     * Copies the whole input to the output, then closes both streams.
     *
     * @param in  the source, read to its end
     * @param out the target
     * @throws IOException when reading or writing fails
     */
    public static void copy(final InputStream in, final OutputStream out) throws IOException
    {
        // Closing the target suits whole-file copies; use the three-argument form to keep writing
        // afterwards.
        copy(in, out, true);
    }

    /**
     * Copies the whole input to the output and closes the input. The output is closed only when
     * asked, so that a caller can go on writing to it (a zip entry, for instance).
     *
     * @param in          the source, read to its end
     * @param out         the target
     * @param closeTarget whether the output is closed afterwards
     * @throws IOException when reading or writing fails
     */
    public static void copy(final InputStream in, final OutputStream out, final boolean closeTarget)
        throws IOException
    {
        try
        {
            _transfer(in, out);
            // Flushed even when the target stays open, so buffered bytes reach it before the
            // caller writes more.
            out.flush();
        }
        finally
        {
            // Nested finally: the target is still closed when closing the input throws.
            try
            {
                in.close();
            }
            finally
            {
                if (closeTarget)
                {
                    out.close();
                }
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything below it. A null or missing file is ignored.
     *
     * @param file the file or folder to delete
     */
    public static void deleteRecursively(final File file)
    {
        // Returning early on a missing file also ends the recursion.
        if (file == null || !file.exists())
        {
            return;
        }

        // listFiles returns null for a plain file or an unreadable folder, so both fall through to
        // the delete.
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteRecursively(child);
            }
        }
        // Children go first, since delete fails on a folder that is not empty; its result is not
        // checked.
        file.delete();
    }

    /**
     * Extracts every entry of the zip into the folder, creating sub folders as needed, and closes
     * the zip stream.
     *
     * @param zipIn the zip to read
     * @param dir   the folder to extract into
     * @throws IOException when reading or writing fails
     */
    public static void unzipToDir(final ZipInputStream zipIn, final File dir) throws IOException
    {
        try
        {
            for (ZipEntry entry = zipIn.getNextEntry(); entry != null; entry = zipIn.getNextEntry())
            {
                File target = new File(dir, entry.getName());
                // Folder entries only make folders; file entries make their own parent, since a
                // zip need not list folders first.
                if (entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }

                target.getParentFile().mkdirs();
                // The zip stream stays open for the next entry; only the extracted file is closed.
                OutputStream out = new FileOutputStream(target);
                try
                {
                    _transfer(zipIn, out);
                }
                finally
                {
                    out.close();
                }
            }
        }
        finally
        {
            zipIn.close();
        }
    }

    /**
     * Reads until -1 and writes each chunk; neither stream is flushed or closed here.
     */
    private static void _transfer(final InputStream in, final OutputStream out) throws IOException
    {
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer))
        {
            out.write(buffer, 0, read);
        }
    }

    /**
     * No instances; every member is static.
     */
    private ResourceUtils()
    {
    }
}
