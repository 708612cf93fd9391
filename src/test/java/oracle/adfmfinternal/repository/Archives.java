/*
 * Builds application archives for the repository tests, in memory and on disk, and lists the files
 * this process holds open. application gives an ordered map from entry name to bytes, zip packs
 * such a map into archive bytes, and file writes those bytes to a temporary file that a JMX import
 * can read. openFiles lets a test check that an import let go of its archive.
 */
package oracle.adfmfinternal.repository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Application archives made by the tests.
 */
final class Archives
{
  /**
   * The bytes of the one binary entry; tests compare served content and the catalog checksum
   * against this same array, so a change here moves those expectations with it.
   */
  static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 1, 2, (byte) 0xff };

  /**
   * An application with a manifest, two XML files and a binary file.
   */
  static Map<String, byte[]> application(String id, String version)
  {
    // A LinkedHashMap keeps insertion order, so zip writes the entries in this order; callers may
    // remove or replace entries to build broken archives.
    Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
    entries.put("adf/META-INF/maf-application.xml",
                xml("<application xmlns=\"http://xmlns.oracle.com/adf/mf\" id=\"" + id + "\" version=\"" + version + "\"/>"));
    entries.put("adf/META-INF/connections.xml", xml("<References xmlns=\"http://xmlns.oracle.com/adf/jndi\"/>"));
    entries.put("Projects/ViewController/public_html/index.amx",
                xml("<amx:view xmlns:amx=\"http://xmlns.oracle.com/adf/mf/amx\"><amx:panelPage id=\"p1\"/></amx:view>"));
    entries.put("Projects/ViewController/public_html/logo.png", PNG);
    return entries;
  }

  static byte[] xml(String root)
  {
    // The declaration is joined to the root with no newline, and the bytes are UTF-8 to match the
    // encoding it declares.
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + root).getBytes(StandardCharsets.UTF_8);
  }

  static byte[] zip(Map<String, byte[]> entries)
    throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The zip's closing data is written only when the stream closes, so toByteArray must come
    // after the try block or the bytes would be an incomplete archive.
    try (ZipOutputStream zip = new ZipOutputStream(bytes))
    {
      for (Map.Entry<String, byte[]> e : entries.entrySet())
      {
        zip.putNextEntry(new ZipEntry(e.getKey()));
        zip.write(e.getValue());
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  static File file(Map<String, byte[]> entries)
    throws IOException
  {
    // The temporary file is left in place after the test.
    File file = File.createTempFile("app", ".jar");
    Files.write(file.toPath(), zip(entries));
    return file;
  }

  /**
   * The files at or below the path that this process holds open, read from /proc/self/fd.
   */
  static List<String> openFiles(String path)
    throws IOException
  {
    List<String> open = new ArrayList<String>();
    try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd")))
    {
      for (Path fd : fds)
      {
        // A descriptor can close between listing and reading its link, for example the directory
        // stream's own; such an entry throws and is skipped.
        try
        {
          // Each entry of /proc/self/fd is a symbolic link to the file its descriptor refers to; a
          // prefix match catches the path itself and anything below it, so an empty list means
          // nothing there is open.
          String target = Files.readSymbolicLink(fd).toString();
          if (target.startsWith(path))
            open.add(target);
        }
        catch (IOException closedMeanwhile)
        {
        }
      }
    }
    return open;
  }

  private Archives()
  {
  }
}
