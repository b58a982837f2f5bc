/*
 * Tests the eG_Agent_716_1I upgrade in two ways: whole runs launched in a separate JVM against a
 * complete install folder, and single jobs called on a bare folder. setUp gives each test its own
 * temporary install folder and an upgrade object built on it. makeInstallFolder adds the files a
 * whole run needs, run starts the program there and fails on a nonzero exit, and the tests then
 * check the resulting files, jar manifests and agent/logs/autoupgrade.log.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of eG_Agent_716_1I, called directly on an install folder that each test makes.
 */
public class eG_Agent_716_1ITest {
  /**
   * TemporaryFolder makes a fresh root before each test and deletes it afterwards, so no test sees
   * another's files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File            installDir = null;
  private eG_Agent_716_1I upgrade    = null;

  @Before
  public void setUp() {
    // The bare root is the install folder for single-job tests, while makeInstallFolder builds its
    // folders beneath it.
    installDir = tmp.getRoot();
    // agent/logs is where autoupgrade.log is written and rotated.
    new File(installDir, "agent/logs").mkdirs();
    // The constructor is given the install path already ending in the program's own separator.
    upgrade = new eG_Agent_716_1I(installDir + eG_Agent_716_1I.fileSeparator);
  }

  /**
   * Makes any missing parent folders and replaces earlier contents, so one file can be rewritten
   * between steps. The file is returned so a call can also declare it.
   */
  static File write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Makes an install folder as the README describes it. ReadRegister.vbs echoes registerLines, and
   * eg_agents.ini holds iniText when that is not null.
   */
  File makeInstallFolder(String name, String registerLines, String iniText) throws Exception {
    // Each call uses a new named subfolder, so several installs can exist in one test.
    File dir  = tmp.newFolder(name);
    // The install's jre/bin/java and jar are links to the JDK running the tests.
    File jdk  = new File(System.getProperty("java.home"), "bin");
    new File(dir, "jre/bin").mkdirs();
    Files.createSymbolicLink(new File(dir, "jre/bin/java").toPath(), new File(jdk, "java").toPath());
    Files.createSymbolicLink(new File(dir, "jre/bin/jar").toPath(), new File(jdk, "jar").toPath());
    new File(dir, "lib").mkdirs();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
    // The jar holds only a manifest with no Class-Path, so any Class-Path found later was written
    // by the upgrade.
    new JarOutputStream(new FileOutputStream(new File(dir, "lib/eg_agent.jar")), manifest).close();
    // A test's registerLines follow the Option Explicit header, so an empty string gives a script
    // that prints nothing.
    write(new File(dir, "lib/ReadRegister.vbs"), "Option Explicit\n" + registerLines);
    write(new File(dir, "lib/UpdateVersion.vbs"), "WScript.Echo \"Version 7.1.6\"\n");
    // Files staged under Latest* folders are what a run installs or leaves in place.
    write(new File(dir, "bin/LatestNetBTM/x64/eGCLRMonitor_x64.dll"), "dll");
    write(new File(dir, "lib/LatestChromeDriver/chromedriver.exe"), "driver");
    // On a Unix file system a backslash is an ordinary name character, so this path and those
    // below contain backslash-named files and folders directly in dir. The upgrade's Windows-style
    // paths resolve to them when appended to dir plus a slash.
    write(new File(dir, "lib/\\Synthetic\\LatestChromeDriver/chromedriver.exe"), "driver");
    new File(dir, "lib\\Synthetic").mkdirs();
    // One jar at the top of agent/lib and one zip in a subfolder, so the built class path must
    // cover nested files.
    write(new File(dir, "agent/lib/a.jar"), "");
    write(new File(dir, "agent/lib/sub/b.zip"), "");
    new File(dir, "agent/logs").mkdirs();
    write(new File(dir, "\\lib\\RunAgent.bat"), "@echo off\nset classpath=x;jconn2d.jar;y\n");
    // A null iniText leaves no eg_agents.ini, which is the case with no logon simulator test
    // configured.
    if (iniText != null) {
      write(new File(dir, "agent\\config\\eg_agents.ini"), iniText);
    }
    return dir;
  }

  /**
   * Runs the program as the README starts it, in its own JVM with the stand-ins first on PATH.
   */
  static void run(File dir) throws Exception {
    // target/classes is relative to the working directory, and the install path is passed with a
    // trailing slash.
    ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", "target/classes", "eG_Agent_716_1I", dir + "/");
    // The "stubs" folder comes first on PATH, so its commands are found before system ones; ":" is
    // the Unix path separator.
    builder.environment().put("PATH", new File("stubs").getAbsolutePath() + ":" + System.getenv("PATH"));
    // EGURKHA_INSTALL_DIR is the variable EgInstallInfo.getInstallDir reads.
    builder.environment().put("EGURKHA_INSTALL_DIR", dir + "/");
    Process process = builder.redirectErrorStream(true).start();
    // Output is read to the end before waitFor, so the child cannot stall on a full pipe.
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The captured output is the failure message, so a nonzero exit shows what the program
    // printed.
    assertEquals(output, 0, process.waitFor());
  }

  static String classPath(File jar) throws Exception {
    try (JarFile jarFile = new JarFile(jar)) {
      return jarFile.getManifest().getMainAttributes().getValue("Class-Path");
    }
  }

  @Test
  public void upgradeRunWithTheProfilerOffInstallsTheStagedFiles() throws Exception {
    File dir = makeInstallFolder("egurkha", "", null);
    run(dir);
    assertEquals("dll", read(new File(dir, "bin/x64/eGCLRMonitor_x64.dll")));
    assertFalse(new File(dir, "bin/LatestNetBTM").exists());
    assertFalse(new File(dir, "\\lib\\update_Profiler.bat").exists());
    assertEquals("driver", read(new File(dir, "lib/chromedriver.exe")));
    assertEquals("driver", read(new File(dir, "lib\\Synthetic/chromedriver.exe")));
    // Splitting on "x;" or "jconn2d" leaves the text between them at index 1. With "set
    // classpath=x;<dir>/\lib\jconn4d.jar;jconn2d.jar;y", that is the jconn4d path plus ";".
    assertEquals(dir + "/\\lib\\jconn4d.jar;", read(new File(dir, "\\lib\\RunAgent.bat")).split("x;|jconn2d")[1]);
    String classPath = classPath(new File(dir, "lib/eg_agent.jar"));
    // Either order is accepted because a directory listing has no fixed order. ngdbc.jar comes
    // last even though no such file exists.
    assertTrue(classPath, Arrays.asList("../agent/lib/a.jar ../agent/lib/sub/b.zip ../agent/lib/ngdbc.jar",
        "../agent/lib/sub/b.zip ../agent/lib/a.jar ../agent/lib/ngdbc.jar").contains(classPath));
    assertEquals(classPath, classPath(new File(dir, "lib/eg_agentmon.jar")));
    String log = read(new File(dir, "agent/logs/autoupgrade.log"));
    // The empty brackets show the process lookup found no process id.
    assertTrue(log, log.contains("Upgrade getPid() ===> Return pidVal ===>[]"));
    assertTrue(log, log.contains("Upgrade ===> UpdateVersion.vbs===>[Version 7.1.6]"));
  }

  @Test
  public void upgradeRunKeepsTheStagedProfilerOnlyWhenItIsInstalledAndEnabled() throws Exception {
    // The profiler is kept only in the install whose registry output has both lines.
    String installed = "WScript.Echo \"COR_PROFILER={947734AF-7AE7-41DD-BAE5-5EA8E4AE89BB}\"\n";
    String enabled   = "WScript.Echo \"COR_ENABLE_PROFILING=1\"\n";
    File onlyInstalled = makeInstallFolder("installed", installed, null);
    File onlyEnabled   = makeInstallFolder("enabled", enabled, null);
    File both          = makeInstallFolder("both", installed + enabled, null);
    run(onlyInstalled);
    run(onlyEnabled);
    run(both);
    assertFalse(new File(onlyInstalled, "bin/LatestNetBTM").exists());
    assertFalse(new File(onlyEnabled, "bin/LatestNetBTM").exists());
    assertTrue(new File(both, "bin/LatestNetBTM/x64/eGCLRMonitor_x64.dll").exists());
    // No bin/x64 means the staged dll was not copied out when the profiler is kept.
    assertFalse(new File(both, "bin/x64").exists());
    assertTrue(read(new File(both, "\\lib\\update_Profiler.bat")).startsWith("@set EGURKHA_INSTALL_DIR=" + both + "/"));
    assertTrue(read(new File(both, "agent/logs/autoupgrade.log")).contains(
        "INFO .NET application-level transaction tracing has been enabled on your system."));
  }

  @Test
  public void upgradeRunLeavesTheChromeDriverWhenALogonSimulatorTestIsConfigured() throws Exception {
    File dir = makeInstallFolder("logonsim", "", "[TESTS]\nGenericLogonSimTest:host1\n");
    // With agent/lib gone, the class path holds only the ngdbc.jar entry.
    upgrade.deleteDir(new File(dir, "agent/lib"));
    run(dir);
    assertEquals("../agent/lib/ngdbc.jar", classPath(new File(dir, "lib/eg_agentmon.jar")));
    // GenericLogonSimTest in eg_agents.ini leaves the chrome driver staged rather than installed.
    assertFalse(new File(dir, "lib/chromedriver.exe").exists());
    assertTrue(new File(dir, "lib/LatestChromeDriver/chromedriver.exe").exists());
  }

  @Test
  public void runAgentClasspathGetsJconn4dOnceBeforeJconn2d() throws Exception {
    // The blank line is dropped on reading, and the second line shows the insert happening
    // whatever folder precedes jconn2d.jar.
    File runAgent = write(new File(installDir, "\\lib\\RunAgent.bat"), "@echo off\n\nset classpath=x;jconn2d.jar;y\nset classpath=C:\\eG\\jconn2d.jar;y\n");
    upgrade.updateRunAgent();
    // A second call must find jconn4d.jar already there and insert nothing more.
    upgrade.updateRunAgent();
    assertEquals(Arrays.asList("@echo off", "set classpath=x;" + installDir + "/\\lib\\jconn4d.jar;jconn2d.jar;y",
        "set classpath=" + installDir + "/\\lib\\jconn4d.jar;C:\\eG\\jconn2d.jar;y"),
        upgrade.readFile(runAgent.getPath()));
  }

  @Test
  public void classPathListsEveryJarAndZipByRelativePath() throws Exception {
    write(new File(installDir, "agent/lib/sub/deeper/b.ZIP"), "");
    write(new File(installDir, "agent/lib/sub/notes.txt"), "");
    // Only the nested b.ZIP matches: the extension check ignores case and notes.txt is skipped.
    // The entry has a leading space and is followed by CR LF and a space.
    assertEquals(" ../agent/lib/sub/deeper/b.ZIP\r\n ",
        upgrade.buildClassPath("../agent/lib/", installDir + "/agent/lib/", ""));
  }

  @Test
  public void updateProfilerBatchIsWrittenOnlyWhenMissing() throws Exception {
    File batch = new File(installDir, "\\lib\\update_Profiler.bat");
    upgrade.createDotNetProfileUpdaterBatch();
    assertTrue(read(batch).contains("call SetupDotNetProfiler.bat"));
    write(batch, "the user's own\n");
    // An existing batch is left untouched.
    upgrade.createDotNetProfileUpdaterBatch();
    assertEquals("the user's own\n", read(batch));
  }

  @Test
  public void osInfoIs64bitOnlyForAHotSpot64BitLine() throws Exception {
    // The banner goes to standard error, where java -version writes it.
    File java = write(new File(installDir, "jre/bin/java"),
        "#!/bin/sh\necho 'Java HotSpot(TM) 64-Bit Server VM (build 25.1-b02, mixed mode)' >&2\n");
    java.setExecutable(true);
    assertEquals("64bit", upgrade.getOSInfo());
    write(java, "#!/bin/sh\necho 'Java HotSpot(TM) Client VM (build 25.1-b02, mixed mode)' >&2\n");
    assertEquals("32bit", upgrade.getOSInfo());
    write(java, "#!/bin/sh\necho 'OpenJDK 64-Bit Server VM (build 17.0.21+9, mixed mode)' >&2\n");
    // An OpenJDK 64-Bit banner still gives "32bit", since only the HotSpot 64-Bit form counts.
    assertEquals("32bit", upgrade.getOSInfo());
  }

  @Test
  public void upgradeLogAppendsOneLineACallAndRotatesAtAMillionBytesIntoOneBackup() throws Exception {
    File log    = new File(installDir, "agent/logs/autoupgrade.log");
    File backup = new File(installDir, "agent/logs/autoupgrade.log.1");
    String line = " to execute the command true" + System.lineSeparator();
    // Each command call appends one " to execute the command ..." line.
    upgrade.getCommandOutputLines("true");
    upgrade.getCommandOutputLines("true");
    assertEquals(line + line, read(log));

    write(log, "a".repeat(999999));
    // 999999 bytes is under the limit, so this call only appends, taking the log past a million.
    upgrade.getCommandOutputLines("true");
    assertFalse(backup.exists());
    // The size check comes before the append, so this call moves the oversized log to .1 and
    // starts a new log with its own line.
    upgrade.getCommandOutputLines("true");
    assertTrue(read(backup).startsWith("a".repeat(999999)));
    assertEquals(line, read(log));

    // A second rotation replaces the backup: only one older generation is kept.
    write(log, "b".repeat(1000000));
    // Exactly 1,000,000 bytes already triggers rotation, so the limit is inclusive.
    upgrade.getCommandOutputLines("true");
    assertEquals("b".repeat(1000000), read(backup));
    assertEquals(line, read(log));
    // Only the log and one backup remain in agent/logs.
    assertEquals(2, log.getParentFile().list().length);
  }

  @Test
  public void logonSimulatorCheckFindsAConfiguredTest() throws Exception {
    // No eg_agents.ini gives false, like an ini without a logon simulator test.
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
    // Every eg_btm.jar under the given folder is replaced with the one in lib/apm/Java.
    upgrade.updateBTMJar(installDir.getPath());
    assertEquals("new", read(near));
    assertEquals("new", read(deep));
    assertEquals("old", read(other));
    assertEquals("new", read(source));
    // The source folder holds only its jar, so no temporary copy is left beside it.
    assertEquals(Arrays.asList("eg_btm.jar"), Arrays.asList(source.getParentFile().list()));
  }

  @Test
  public void folderTreesAreCopiedOverwritingDeletedAndMade() throws Exception {
    File from = new File(installDir, "bin/LatestNetBTM");
    write(new File(from, "a.dll"), "new");
    write(new File(from, "x64/b.dll"), "b");
    File a = write(new File(installDir, "bin/a.dll"), "old");
    // The tree is merged into bin: existing files are overwritten and subfolders made.
    assertTrue(upgrade.copyFiles(from.getPath(), a.getParent()));
    assertEquals("new", read(a));
    assertEquals("b", read(new File(installDir, "bin/x64/b.dll")));

    assertTrue(upgrade.deleteDir(from));
    assertFalse(from.exists());
    File made = new File(installDir, "lib/Synthetic/new");
    assertTrue(upgrade.createDirIfNeeded(made.getPath()));
    assertTrue(made.isDirectory());
    // An existing folder also counts as success.
    assertTrue(upgrade.createDirIfNeeded(made.getPath()));
  }

  @Test
  public void lineFilesAreStoredAsUtf8AndReadWithoutBlankLines() throws Exception {
    File file = new File(installDir, "lines.txt");
    // An empty element is written as an empty line, and é takes two bytes in UTF-8.
    assertTrue(upgrade.store(file.getPath(), new ArrayList(Arrays.asList("a\u00e9", "", "b"))));
    assertArrayEquals(("a\u00e9" + System.lineSeparator() + System.lineSeparator() + "b" + System.lineSeparator())
        .getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
    // readFile drops the blank line that store wrote.
    assertEquals(Arrays.asList("a\u00e9", "b"), upgrade.readFile(file.getPath()));
  }

  @Test
  public void readFileOfAMissingFileIsNullAndStoreOfAnEmptyListLeavesTheFile() throws Exception {
    assertNull(upgrade.readFile(new File(installDir, "missing.txt").getPath()));
    File file = write(new File(installDir, "kept.txt"), "kept\n");
    // An empty or null list returns false and does not touch the file.
    assertFalse(upgrade.store(file.getPath(), new ArrayList()));
    assertFalse(upgrade.store(file.getPath(), null));
    assertEquals("kept\n", read(file));
  }

  @Test
  public void commandOutputLinesAreReturnedAndAFailureIsLogged() throws Exception {
    write(new File(installDir, "b.txt"), "");
    write(new File(installDir, "c.txt"), "");
    // "-I agent" hides the agent folder made in setUp, leaving the two text files.
    assertEquals(Arrays.asList("b.txt", "c.txt"),
        upgrade.getCommandOutputLines("ls " + installDir + " -I agent"));
    // A command that cannot start gives an empty list, and the IOException is logged as an ERROR
    // line.
    assertEquals(new ArrayList(), upgrade.getCommandOutputLines("no-such-command-here"));
    assertTrue(read(new File(installDir, "agent/logs/autoupgrade.log")).contains(
        "ERROR eG_Agent_716_1I :getCommandOutputLines()java.io.IOException: Cannot run program \"no-such-command-here\""));
  }

  @Test
  public void replaceReplacesEveryMatchOnce() {
    assertEquals("bcdXbcd", upgrade.replace("aXa", "a", "bcd"));
    // Replaced text is not searched again, so "aa" becomes "aaaa" instead of growing without end.
    assertEquals("aaaa", upgrade.replace("aa", "a", "aa"));
    assertEquals("X", upgrade.replace("aXa", "a", ""));
  }

  @Test
  public void replaceWithBadArgumentsGivesTheSourceBack() {
    // A null source comes back null, while a null or empty target, a null replacement or no match
    // gives the source unchanged.
    assertNull(upgrade.replace(null, "a", "b"));
    assertEquals("aXa", upgrade.replace("aXa", null, "b"));
    assertEquals("aXa", upgrade.replace("aXa", "", "b"));
    assertEquals("aXa", upgrade.replace("aXa", "a", null));
    assertEquals("aXa", upgrade.replace("aXa", "q", "b"));
  }
}
