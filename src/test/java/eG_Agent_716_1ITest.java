import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of eG_Agent_716_1I, called directly on an install folder that each test makes.
 */
public class eG_Agent_716_1ITest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File            installDir = null;
  private eG_Agent_716_1I upgrade    = null;

  @Before
  public void setUp() {
    installDir = tmp.getRoot();
    new File(installDir, "agent/logs").mkdirs();
    upgrade = new eG_Agent_716_1I(installDir + eG_Agent_716_1I.fileSeparator);
  }

  static File write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void upgradeLogAppendsOneLineACallAndRotatesAtAMillionBytesIntoOneBackup() throws Exception {
    File log    = new File(installDir, "agent/logs/autoupgrade.log");
    File backup = new File(installDir, "agent/logs/autoupgrade.log.1");
    String line = " to execute the command true" + System.lineSeparator();
    upgrade.getCommandOutputLines("true");
    upgrade.getCommandOutputLines("true");
    assertEquals(line + line, read(log));

    write(log, "a".repeat(999999));
    upgrade.getCommandOutputLines("true");
    assertFalse(backup.exists());
    upgrade.getCommandOutputLines("true");
    assertTrue(read(backup).startsWith("a".repeat(999999)));
    assertEquals(line, read(log));

    // A second rotation replaces the backup: only one older generation is kept.
    write(log, "b".repeat(1000000));
    upgrade.getCommandOutputLines("true");
    assertEquals("b".repeat(1000000), read(backup));
    assertEquals(line, read(log));
    assertEquals(2, log.getParentFile().list().length);
  }

  @Test
  public void logonSimulatorCheckFindsAConfiguredTest() throws Exception {
    assertFalse(upgrade.copyLogonSimulatorFiles());
    File ini = write(new File(installDir, "agent\\config\\eg_agents.ini"), "[TESTS]\nDiskTest:on\n");
    assertFalse(upgrade.copyLogonSimulatorFiles());
    write(ini, "[TESTS]\nDiskTest:on\nHrznWLogonSimTest:host1\n");
    assertTrue(upgrade.copyLogonSimulatorFiles());
  }

  @Test
  public void updateBTMJarOverwritesEveryEgBtmJarButItsSource() throws Exception {
    File source = write(new File(installDir, "lib/apm/Java/eg_btm.jar"), "new");
    File near   = write(new File(installDir, "bin/eg_btm.jar"), "old");
    File deep   = write(new File(installDir, "bin/web/WEB-INF/lib/eg_btm.jar"), "old");
    File other  = write(new File(installDir, "bin/web/other.jar"), "old");
    upgrade.updateBTMJar(installDir.getPath());
    assertEquals("new", read(near));
    assertEquals("new", read(deep));
    assertEquals("old", read(other));
    assertEquals("new", read(source));
    assertEquals(Arrays.asList("eg_btm.jar"), Arrays.asList(source.getParentFile().list()));
  }

  @Test
  public void folderTreesAreCopiedOverwritingDeletedAndMade() throws Exception {
    File from = new File(installDir, "bin/LatestNetBTM");
    write(new File(from, "a.dll"), "new");
    write(new File(from, "x64/b.dll"), "b");
    File a = write(new File(installDir, "bin/a.dll"), "old");
    assertTrue(upgrade.copyFiles(from.getPath(), a.getParent()));
    assertEquals("new", read(a));
    assertEquals("b", read(new File(installDir, "bin/x64/b.dll")));

    assertTrue(upgrade.deleteDir(from));
    assertFalse(from.exists());
    File made = new File(installDir, "lib/Synthetic/new");
    assertTrue(upgrade.createDirIfNeeded(made.getPath()));
    assertTrue(made.isDirectory());
    assertTrue(upgrade.createDirIfNeeded(made.getPath()));
  }

  @Test
  public void lineFilesAreStoredAsUtf8AndReadWithoutBlankLines() throws Exception {
    File file = new File(installDir, "lines.txt");
    assertTrue(upgrade.store(file.getPath(), new ArrayList(Arrays.asList("a\u00e9", "", "b"))));
    assertArrayEquals(("a\u00e9" + System.lineSeparator() + System.lineSeparator() + "b" + System.lineSeparator())
        .getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
    assertEquals(Arrays.asList("a\u00e9", "b"), upgrade.readFile(file.getPath()));
  }

  @Test
  public void readFileOfAMissingFileIsNullAndStoreOfAnEmptyListLeavesTheFile() throws Exception {
    assertNull(upgrade.readFile(new File(installDir, "missing.txt").getPath()));
    File file = write(new File(installDir, "kept.txt"), "kept\n");
    assertFalse(upgrade.store(file.getPath(), new ArrayList()));
    assertFalse(upgrade.store(file.getPath(), null));
    assertEquals("kept\n", read(file));
  }

  @Test
  public void commandOutputLinesAreReturnedAndAFailureIsLogged() throws Exception {
    write(new File(installDir, "b.txt"), "");
    write(new File(installDir, "c.txt"), "");
    assertEquals(Arrays.asList("b.txt", "c.txt"),
        upgrade.getCommandOutputLines("ls " + installDir + " -I agent"));
    assertEquals(new ArrayList(), upgrade.getCommandOutputLines("no-such-command-here"));
    assertTrue(read(new File(installDir, "agent/logs/autoupgrade.log")).contains(
        "ERROR eG_Agent_716_1I :getCommandOutputLines()java.io.IOException: Cannot run program \"no-such-command-here\""));
  }

  @Test
  public void replaceReplacesEveryMatchOnce() {
    assertEquals("bcdXbcd", upgrade.replace("aXa", "a", "bcd"));
    assertEquals("aaaa", upgrade.replace("aa", "a", "aa"));
    assertEquals("X", upgrade.replace("aXa", "a", ""));
  }

  @Test
  public void replaceWithBadArgumentsGivesTheSourceBack() {
    assertNull(upgrade.replace(null, "a", "b"));
    assertEquals("aXa", upgrade.replace("aXa", null, "b"));
    assertEquals("aXa", upgrade.replace("aXa", "", "b"));
    assertEquals("aXa", upgrade.replace("aXa", "a", null));
    assertEquals("aXa", upgrade.replace("aXa", "q", "b"));
  }
}
