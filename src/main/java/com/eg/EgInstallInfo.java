package com.eg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The agent's install folder and the file operations that the upgrade uses on it.
 */
public class EgInstallInfo {

  /**
   * The agent's install folder, as the agent's scripts carry it in EGURKHA_INSTALL_DIR.
   */
  public static String getInstallDir()
  {
    // Null when the variable is unset; no default is supplied.
    return System.getenv("EGURKHA_INSTALL_DIR");
  }

  /**
   * Renames from to to. A file already at to is replaced, so only one older generation is kept.
   */
  public static boolean fileRename(String from, String to)
  {
    try {
      Files.move(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (Exception e) {
      // Any failure, including a missing source, is printed and turned into false.
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Copies source over target through a temporary file beside the target, which is then moved
   * over it, so the target is never seen half-written. Returns false when the copy fails.
   */
  public static boolean atomicFileCopy(String source, String target)
  {
    File tempFile = null;
    try {
      File targetFile = new File(target).getAbsoluteFile();
      // The temporary file is made in the target's own folder because an atomic move across file
      // systems throws.
      tempFile = File.createTempFile(targetFile.getName(), ".tmp", targetFile.getParentFile());
      Files.copy(new File(source).toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      Files.move(tempFile.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      if (tempFile != null) {
        // Only the temporary file is removed; the target keeps its old content.
        tempFile.delete();
      }
      return false;
    }
  }
}
