/*
 * Applies post-upgrade steps to an agent installation whose root directory is given as the first
 * program argument. main builds the object, whose constructor derives the auto-upgrade log path
 * from that root, and then runs postInstallProcessing once. That method works in a fixed order: it
 * patches the classpath line of RunAgent.bat, reads .NET profiler registry settings through a
 * script, and then moves or stages profiler files. Next it copies driver folders, regenerates the
 * manifest and merges it into eg_agent.jar, copies that jar, and runs UpdateVersion.vbs. Every
 * step reports through writeToAgentAutoUpgradeLog, and paths are built by plain concatenation onto
 * egInstallDir.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;
import com.eg.EgInstallInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class eG_Agent_716_1I {
  private boolean      languageSupport  = false;
  private boolean      isItAFullPackage = false;
  private String       langIniFile      = null;
  private String       egAgentLangPtr   = null;
  /**
   * Install root exactly as passed on the command line; several paths append "agent", "lib" or
   * "bin" with no separator, so they only resolve as intended when this value ends with a
   * separator.
   */
  private String       egInstallDir     = null;
  /**
   * Append-only log file shared by every step; with a root of "C:\inst\" on Windows it is
   * "C:\inst\agent\logs\autoupgrade.log".
   */
  private String       egAgentAutoUpgradeOut = null;
  public  static final String fileSeparator = System.getProperty("file.separator");
  
  public static  void main(String args[])
  { 
      // The root argument is mandatory: with no arguments this index throws before any step runs.
      String installDir = args[0];
      eG_Agent_716_1I upgrade = new eG_Agent_716_1I(installDir);
      upgrade.postInstallProcessing();

  }

 eG_Agent_716_1I(String installDir) {
      egInstallDir = installDir;
      egAgentAutoUpgradeOut = egInstallDir + "agent"  + fileSeparator + "logs" + fileSeparator
          + "autoupgrade" + ".log";
      egAgentLangPtr = egInstallDir + "agent"  + fileSeparator + "config" + fileSeparator;
  }

  /**
   * Each line is written as level, a space, fromClass and the message joined with no separator, so
   * ("ERROR", "X:", "boom") yields "ERROR X:boom", and an empty level yields a line starting with
   * a space. Synchronized so concurrent callers do not interleave rotation and appends.
   */
  private synchronized  void writeToAgentAutoUpgradeLog(String at_LogLevel, String at_fromClass,
      String at_logMsg) {
      
    EgDateInfo      egdi           = new EgDateInfo();
    String           logMsg         = null;
    PrintWriter 	   eGAutoUpgradeFile = null;

    egdi.egetDate();
    new EgConfigInfo("agent");
    File             checkLogFile   = new File( egAgentAutoUpgradeOut );
    // Rotation happens once the log reaches 1,000,000 bytes: the current file is renamed with a
    // ".1" suffix, and the append below then starts a fresh file.
    if ( (checkLogFile.exists()) && (checkLogFile.length() >= 1000000) )
    {
      
      EgInstallInfo.fileRename( egAgentAutoUpgradeOut, egAgentAutoUpgradeOut + "." + "1");
    }
    try
    {
      
      // The file is opened in append mode and closed again for every message, so each call adds
      // exactly one line and nothing stays buffered between calls.
      eGAutoUpgradeFile = new PrintWriter (new FileWriter( egAgentAutoUpgradeOut, true ));
    }
    catch (Exception e)
    {
      // If the log cannot be opened, the message is dropped and only this notice reaches standard
      // error; callers are never told.
      System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file ");
      return;
    }
    
    logMsg = at_LogLevel + " " + at_fromClass + at_logMsg;
    
    eGAutoUpgradeFile.println(logMsg);
    eGAutoUpgradeFile.close();
    return;
  }
  
  /**
   * Has three outcomes that callers rely on: null when the file does not exist, a list of its
   * non-empty lines when it is read, and an empty list when reading fails.
   */
  public ArrayList readFile(String sa_fileName)
  {
      ArrayList 		               agConfigFileLines = null;
      try {
          File f = new File(sa_fileName);
          if(!f.exists()){
              return null;
          }else{
              agConfigFileLines = new ArrayList();
          }
          InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(sa_fileName));
          BufferedReader bufferedReader       = new BufferedReader(inputStreamReader);
          String ssa_readLine = bufferedReader.readLine();
          
          while(ssa_readLine!=null){
              // Only lines that are exactly empty are dropped; lines holding just spaces are kept.
              // Files rewritten from this list therefore lose their blank lines.
              if(!ssa_readLine.equals("") && ssa_readLine.length()>0){
                  agConfigFileLines.add(ssa_readLine);
              }
              ssa_readLine    = bufferedReader.readLine();
          }
          if(bufferedReader!=null){
              bufferedReader.close();
          }
          if (inputStreamReader != null) {
              inputStreamReader.close();
          }
      }
      catch (Exception e) {
          e.printStackTrace();
          // Lines already collected are discarded on error, so a partial read looks the same as an
          // empty file.
          agConfigFileLines = new ArrayList();
      }
      return agConfigFileLines;

  }
  

  /**
   * Overwrites the file, not appending to it, and writes UTF-8 with the platform line separator
   * after every entry. A null or empty list returns false before the file is opened, so it never
   * truncates an existing file.
   */
  public boolean store( String filePath, ArrayList agLines) {
      try {
          if(agLines==null || agLines.size()==0){
              return false;
          }
          OutputStreamWriter outputStreamWriter   = new OutputStreamWriter(new FileOutputStream(filePath),"UTF-8");
          BufferedWriter     bufferedWriter       = new BufferedWriter(outputStreamWriter);
          for (int iLineSize = 0; iLineSize < agLines.size(); iLineSize++) {
              String agLineLoop = (String) agLines.get(iLineSize);
              bufferedWriter.write(agLineLoop, 0, agLineLoop.length());
              bufferedWriter.newLine();
          }
          if(bufferedWriter!=null){
              bufferedWriter.close();
          }
          return true;
      }
      catch (Exception e) {
          e.printStackTrace();
          return false;
      }
  }
  

  public String getOSName()
  {
    return (System.getProperty("os.name"));
  }
  /**
   * executes whatever the command given as arguement and processes the
   * output.It returns the command output line by line in an arraylist.
   * @parameter command - the command to execute
   */
   public ArrayList getCommandOutputLines(String ac_command) {
	   
       BufferedReader bufferedReader=null;
       ArrayList vs_commandOutputLines=new ArrayList();
       Process p =null;
       Runtime rt = null;
       try {
    	   rt = Runtime.getRuntime();
           writeToAgentAutoUpgradeLog( "", "", "to execute the command " + ac_command );
           // Runtime.exec(String) splits the command on whitespace, so an install path containing
           // spaces becomes several arguments.
           p = rt.exec(ac_command);
           bufferedReader=new BufferedReader(new InputStreamReader(p.getInputStream()));
           String vs_line=null;
           // Only standard output is collected, and the method does not wait for the exit code;
           // the result is whatever was read before end of stream, never null, and empty when the
           // command fails to start.
           while ((vs_line=bufferedReader.readLine())!=null) {
	               vs_commandOutputLines.add(vs_line);
			   }
	       bufferedReader.close();
       } catch (IOException ex) {
    	   writeToAgentAutoUpgradeLog("ERROR", "eG_Agent_716_1I :getCommandOutputLines()", ex.toString());
       } catch (Exception ex) {
    	   writeToAgentAutoUpgradeLog("ERROR", "eG_Agent_716_1I :getCommandOutputLines()", ex.toString());
       } finally {
           try {
	           if(bufferedReader!=null) {
	        	   bufferedReader.close();
	           }
	           bufferedReader=null;
	           
	           if(rt!=null) {
	           rt=null;
	           }
	           if(p!=null) {
	           p=null;
	           }
           } catch (Exception exception) {
		   }
       }
	   return vs_commandOutputLines;
   }

  /**
   * Walks the tree recursively and overwrites every regular file whose path ends in eg_btm.jar
   * with the copy in lib/apm/Java. The return value reflects only the last copy made directly in
   * this directory: results from subdirectories are not combined. An empty or unlistable directory
   * returns true, and a directory with files but no match returns false.
   */
  public boolean updateBTMJar(String sourceDir)
  {
      boolean b_retVal = false;
      
      File destDir = new File(sourceDir);
      String tempPath = "";
      File []fileList = destDir.listFiles();
      if(fileList!=null && fileList.length!=0){
          for(int  i=0; i<fileList.length; i++) {
              String fileName = fileList[i].getName();
              tempPath = "";
              if((sourceDir!=null) && sourceDir.endsWith("/")){
                  tempPath = sourceDir + fileName;
              }else{
                  tempPath = sourceDir + "/" + fileName;
              }
              File file = new File(tempPath);
              if(file.isDirectory()){
                  updateBTMJar(tempPath);
              }else{
                  if(file.isFile() && tempPath.endsWith("eg_btm.jar")){
                      // A directory whose path ends in "Java" is skipped, which keeps the source
                      // folder lib/apm/Java from having its jar copied onto itself.
                      if(sourceDir!=null && !sourceDir.endsWith("Java")){
                          System.out.println("tempPath --->> "+ tempPath);                  
                          b_retVal = EgInstallInfo.atomicFileCopy(egInstallDir + "/lib/apm/Java/eg_btm.jar", tempPath);                         
                      }                     
                  }
              }
          }
      }else{
          return true;
      }      
      return b_retVal;
  }
  
  public void postInstallProcessing()  {
	  // The RunAgent.bat classpath is patched first, before any file in lib or bin is moved.
	  updateRunAgent();
	  boolean btmEnableStatus = getBTMEnableStatus();
	  
	 
	  // Profiler disabled: the staged .NET files in bin/LatestNetBTM are copied straight into bin
	  // and the staging folder is removed. Profiler enabled: the staging folder is kept, because
	  // the generated update_Profiler.bat copies from bin\LatestNetBTM later.
	  if(!btmEnableStatus)
	  {
		  String ag_BinDir;
		  File TempDir;
		  
		  String ag_TempDir  = egInstallDir + fileSeparator + "bin" + fileSeparator + "LatestNetBTM";
		  
		  ag_BinDir = egInstallDir + fileSeparator + "bin";
		  copyFiles( ag_TempDir, ag_BinDir );
		  
		  TempDir = new File(ag_TempDir);
		  if (TempDir.exists()) 
	 	  {
			  deleteDir(TempDir);
			  
		  }
	  }
	  else
	  {
		  //Create the batch file used to update the .NET profiler
		  createDotNetProfileUpdaterBatch();
		  writeToAgentAutoUpgradeLog( "INFO", "", ".NET application-level transaction tracing has been enabled on your system. "
	                + "To upgrade the .NET profiler used to trace transactions on your .NET-based web site "
	                + "// web application, run the " + egInstallDir + "\\lib\\update_Profiler.bat" + " command on the Profiler host, "
	                + "after you stop the target "
	                + " web site for regular maintenance.   "
	                + "" );
	  }
	  // Driver folders are copied into lib and lib\Synthetic only when eg_agents.ini names none of
	  // the logon simulator tests.
	  if(!copyLogonSimulatorFiles())
	  {
		  copyFiles(egInstallDir + fileSeparator + "lib" + fileSeparator +"LatestChromeDriver",egInstallDir + fileSeparator + "lib");
		  copyFiles(egInstallDir + fileSeparator + "lib" + fileSeparator + "\\Synthetic\\LatestChromeDriver",egInstallDir + fileSeparator + "lib\\Synthetic");
	  }

	  // The manifest has to be written before the jar command below reads it with the m option,
	  // which updates the manifest of eg_agent.jar.
	  updateManifest();
	  executeCommand1(egInstallDir + "/jre/bin/jar -uvfm  "+ egInstallDir +"/lib/eg_agent.jar "+egInstallDir+"/lib/manifest.txt");
	  // Runs after the jar update, so eg_agentmon.jar receives the jar with the new Class-Path.
	  executeCommand1("cmd.exe /c copy /y " + egInstallDir + "lib"+fileSeparator+"eg_agent.jar " + egInstallDir + "lib"+fileSeparator+"eg_agentmon.jar" );
	  ArrayList updateVersionOutput  = getCommandOutputLines(  "cscript "+ EgInstallInfo.getInstallDir()   + "/lib/UpdateVersion.vbs" );
      // The script output is logged as one line in the list's bracketed, comma-separated form.
      writeToAgentAutoUpgradeLog( "Upgrade", "===> UpdateVersion.vbs===>", updateVersionOutput.toString());
	  writeToAgentAutoUpgradeLog( "", "writeToAgentAutoUpgradeLog", "Going to delete the helper class" );
	  writeToAgentAutoUpgradeLog( "", "writeToAgentAutoUpgradeLog", "Helper class deleted successfully" );
  }
	
    /**
     * Writes lib/manifest.txt holding one Class-Path attribute that lists every .jar and .zip
     * under agent/lib, followed by ngdbc.jar. Entries are written as "../agent/lib/...", which
     * resolves from the lib folder that holds eg_agent.jar.
     */
    private void updateManifest() {
      String temp_agent_name    = "agent";
      String temp_lib_dir       = "../"+temp_agent_name+"/lib/";
      String inst_lib_dir       = egInstallDir+"/lib/";
      String temp_manifest_file_name = inst_lib_dir+"manifest.txt";
      OutputStreamWriter temp_out_streamwriter=null;
      try {
          // The trailing line-break and space of the last entry are trimmed away, and ngdbc.jar is
          // then added as the final entry, on a continuation line of its own. That final entry
          // carries no continuation.
          String temp_append    = buildClassPath(temp_lib_dir,egInstallDir+"/agent/lib/","").trim();
          temp_append = (temp_append+ "\r\n  ../"+temp_agent_name+"/lib/ngdbc.jar").trim();
          // The manifest is overwritten in UTF-8. If any step throws, the error is only printed,
          // and the file may be missing or unchanged when the jar command runs.
          temp_out_streamwriter = new OutputStreamWriter(new FileOutputStream(temp_manifest_file_name), "UTF-8");
          temp_out_streamwriter.write("Class-Path: " + temp_append + "\r\n");
      } catch (Exception e) {
          e.printStackTrace();
      } finally {
          try{
              if(temp_out_streamwriter!=null){
                  temp_out_streamwriter.close();
              }
          }catch (Exception e) {}
      }
    }
  
  
    /**
     * Appends one entry per .jar or .zip file (case-insensitive) and recurses into subdirectories,
     * adding "/" to both the relative and the real path. dirname therefore has to end with a
     * separator. A missing or unreadable directory returns class_path unchanged, and entry order
     * follows listFiles, which is unspecified.
     */
    public String buildClassPath(String relative_path,String dirname,String class_path) {
        File []fileList = new File(dirname).listFiles();
        if(fileList!=null && fileList.length>0){
            for(int  i=0; i<fileList.length; i++) {
                if (fileList[i].isFile()) {
                    String ag_FileName          = fileList[i].getName();
                    String ag_FileName_Lower    = ag_FileName.toLowerCase();
                    if(ag_FileName_Lower.endsWith(".jar") || ag_FileName_Lower.endsWith(".zip")){
                        String temp_fileName;
                        if(relative_path.endsWith("/")){
                            temp_fileName = relative_path + ag_FileName;
                        }else{
                            temp_fileName = relative_path  + "/" + ag_FileName;
                        }
                        // Each entry becomes a space, the path, CRLF and a space, so a following
                        // entry starts a manifest continuation line. Starting from "", a.jar then
                        // b.jar give " ../agent/lib/a.jar\r\n  ../agent/lib/b.jar\r\n ". In this
                        // form the continuation space is stripped and the second space separates
                        // the entries.
                        class_path = class_path +" " +temp_fileName+ "\r\n ";
                    }
                }else if(fileList[i].isDirectory()){
                    String child_directory = fileList[i].getName();
                    if(!child_directory.endsWith("/"))
                        child_directory+="/";
                    class_path = buildClassPath(relative_path+child_directory,dirname+child_directory,class_path);        
                }
            }
        }
        return class_path;
    }

    /**
     * Replaces every non-overlapping occurrence from left to right. A null argument, an empty
     * substr or no match returns source itself.
     */
    public String replace(String source, String substr, String replacestr){
	    // bail out on any bad parameters
	    if( source == null || substr == null || substr.length() == 0 ||   replacestr == null )
	      return source;
	    // find the first match
	    String str = source;
	    int searchStart=0;
	    int loc = str.indexOf( substr, searchStart );
	    // bail out if couldn't find it
	    if( loc < 0 )
	      return source;
	    // this won't work if the string the to replace results in a shorter
	    // string.  If that's the case, just set the extra capacity to 0
	    int substrlen = substr.length();
	    int delta = replacestr.length() - substrlen;
	    if( delta < 0 )   // going to ignore this now
	      delta = 0;
	    // create an array buffer able to handle many matches
	    StringBuffer buf = new StringBuffer( source.length() + delta * 16 );
	    while( loc >= 0 )
	    {
	      buf.append(source.substring( searchStart, loc ));
	      buf.append(replacestr);
	      // The search resumes after the matched text and never rescans inserted text, so
	      // replace("aaa", "aa", "b") gives "ba".
	      searchStart = loc + substrlen;
	      loc = str.indexOf( substr, searchStart );
	    }
	    buf.append(source.substring( searchStart, source.length() ));
	    return buf.toString();
	}
    
  /**
   * Copies a tree recursively, creating destination subdirectories as it goes. A failure on one
   * file is logged and the loop continues, so true only means the listing succeeded, not that
   * every file was copied. A missing source directory copies nothing and still returns true.
   */
  public boolean  copyFiles(String sourceDir, String destDir){
	  try {
		  File srcFolder                    = new File(sourceDir);
		  File []fileList                   = srcFolder.listFiles();
	      if(fileList!=null && fileList.length>0){
	            for(int  i=0; i<fileList.length; i++) {
	            	writeToAgentAutoUpgradeLog("", "", "--------------------");
	                if(fileList[i].isDirectory()){
	                    createDirIfNeeded(destDir+fileSeparator+fileList[i].getName());
	                    copyFiles(sourceDir+fileSeparator+fileList[i].getName(),destDir+fileSeparator+fileList[i].getName());
	                }else {
	           	        try {
	           		        File f = new File(destDir+ fileSeparator + fileList[i].getName());
	           		        writeToAgentAutoUpgradeLog("", "", destDir+ fileSeparator + fileList[i].getName());
	           	            if (!f.exists())
	           		            f.createNewFile();
	           	            // The source is opened first, so a source that cannot be read leaves the
	           	            // destination as it was; both streams are closed also when a copy fails.
	           	            try (BufferedInputStream source = new BufferedInputStream(new FileInputStream(sourceDir +fileSeparator + fileList[i].getName()));
	           	                 BufferedOutputStream destination = new BufferedOutputStream(new FileOutputStream(f))) {
	           	            // Each pass writes exactly the count returned by read, so the final
	           	            // partial 1024-byte chunk is copied without padding.
	           	            byte[] b = new byte[1024];
	           	            int read = 0;
	           	            while ((read = source.read(b, 0, b.length)) != -1)
	           	             destination.write(b, 0, read);
	           	            destination.flush();
	           	            }
	           	            writeToAgentAutoUpgradeLog("", "", destDir+ fileSeparator + fileList[i].getName() + " has been copied");        

	           	        }
	           	        catch (Exception e) {
	           	    	    writeToAgentAutoUpgradeLog("Error", "", e.getMessage());
	           	    	 }
	                }
	            }
	        }
	        return true;
	       } catch (Exception e) {
	    	   writeToAgentAutoUpgradeLog("Error", "", e.getMessage());
	           return false;
	       }
  }
  
  /**
   * Runs the bundled java -version, which prints to standard error, and reports "64bit" only when
   * a line starts with "Java HotSpot" and contains "64-Bit". Any other JVM banner, a launch
   * failure or a read failure leaves the default "32bit".
   */
  public String getOSInfo() {
        Runtime r=null;
        Process p=null;
        BufferedReader b=null;
        String osInfo= "32bit";
        try {
            r = Runtime.getRuntime();
            p = r.exec("cmd.exe /c " + egInstallDir + "/jre/bin/java -version");
            b = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String vs_line=null;
           
            while ((vs_line=b.readLine())!=null) {
            
               if(vs_line.startsWith("Java HotSpot") && (vs_line.indexOf("64-Bit")>-1)){
                  osInfo="64bit";
                  break;
               }
                
            }
        } catch (Exception ex) {
               osInfo= "32bit";
        }finally{
            try{
                if(b!=null){
                    b.close();
                }
                b = null;
                if(p!=null){
                    p = null;
                }
                if(r!=null){
                    r = null;
                }
            }catch(Exception exp){
                //Ignore.
            }
        }
        return osInfo;
    }
  
  /**
   * Returns true when the path already exists, even as a regular file, or when mkdirs creates it
   * together with any missing parents.
   */
  public boolean createDirIfNeeded(String directory)
  {
   File file = new File(directory);
   boolean dirExists = true;
   if (!file.exists())
   dirExists = file.mkdirs();
   return dirExists;
  }
  /**
   * Deletes depth-first, children before their parent. It stops at the first child that cannot be
   * deleted and returns false, leaving that child and any later siblings in place.
   */
  public boolean deleteDir(File dir) {
	  
    if (dir.isDirectory()) {
        String[] children = dir.list();
        for (int i=0; i<children.length; i++) {
            boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
            return dir.delete();
    }
	
	/**
   * executes the specified command (which can be specified along with it's
   * arguments) and waits for it to finish
   * @param command - the command and the options to it
   */
  private void executeCommand1(String command) {
      boolean retVal = false;
      Runtime rt=null;
      Process p=null;
      
      try 
      {
    	  rt =  Runtime.getRuntime();
          p = rt.exec(command);
          int exitVal = p.waitFor();
          writeToAgentAutoUpgradeLog("INFO", "exit value ",String.valueOf(exitVal));
          if (exitVal == 0) {
              retVal = true;
          } else {
        	  writeToAgentAutoUpgradeLog( "", "", "Unable to execute the command " + command );
              retVal=false;
          }
      } catch (IOException ex) {
    	  writeToAgentAutoUpgradeLog("ERROR", "eG_Agent_716_1I:executeCommand1()", ex.toString());
      } catch (Exception ex) {
    	  writeToAgentAutoUpgradeLog("ERROR", "eG_Agent_716_1I:executeCommand1()", ex.toString());
      }
      rt = null;
      p=null;
      return;
  }
  
  /**
   * Returns true only when the script output contains both the profiler CLSID line and
   * COR_ENABLE_PROFILING=1. The lines are trimmed, compared case-insensitively and may appear in
   * either order. Script failure or missing lines give false.
   */
  public boolean getBTMEnableStatus(){
      boolean returnVal = false;
      ArrayList vs_commandOutputLines = null;
      String line = "";
      try {
    	  
          writeToAgentAutoUpgradeLog( "Upgrade", "getBTMEnableStatus===>", "");
          vs_commandOutputLines  = getCommandOutputLines(  "cscript "+ EgInstallInfo.getInstallDir()   + "/lib/ReadRegister.vbs" );
          writeToAgentAutoUpgradeLog( "Upgrade", "getPid() ===> Return pidVal ===>", vs_commandOutputLines.toString());
          if(vs_commandOutputLines!=null){
              int size = vs_commandOutputLines.size();
              boolean isBTMInstalled = false;
              boolean isBTMEnabled   = false;
              for(int i=0; i<size; i++){
                  line = (String)vs_commandOutputLines.get(i);
                  if(line!=null ){
                      line = line.trim();
                      if(line.equalsIgnoreCase("COR_PROFILER={947734AF-7AE7-41DD-BAE5-5EA8E4AE89BB}")){
                          isBTMInstalled = true;                    
                      }
                      if(line.equalsIgnoreCase("COR_ENABLE_PROFILING=1")){
                          isBTMEnabled   = true;
                      }
                  }

              }
              if(isBTMEnabled && isBTMInstalled){
                  returnVal = true;
              }else{
                  returnVal = false;
              }
          }else{
              returnVal = false;
          }
      }catch(Exception e){
          e.printStackTrace();
          returnVal = false;
      }
      return returnVal;
  }

  /**
   * To create the update_Profiler.bat when the BTM is enabled. 
   * This batch will be used while updating/deploying the new .NET Profiler.
   */
  public void createDotNetProfileUpdaterBatch(){
      try{
          
          // The batch file is written only when absent, so an existing update_Profiler.bat is kept
          // as it is.
          File file = new File(egInstallDir + "\\lib\\update_Profiler.bat");
          if(!(file.exists())){
              ArrayList arrLines   = new ArrayList();
              arrLines.add( "@set EGURKHA_INSTALL_DIR=" + egInstallDir);
              arrLines.add( "" );
              arrLines.add( "@echo off" );
              arrLines.add( "SETLOCAL" );
              // The prompt jumps to End only for an answer of No in any letter case; any other
              // reply goes on to uninstall the profiler and replace its files.
              arrLines.add( "set /P CH=[Have you stopped the target web site? Do you wish to proceed further? (Yes/No) ] ?");
              arrLines.add( "if /I \"%CH%\"==\"No\" goto End");
              // The order matters: uninstall the old profiler, move the staged .bat files into
              // lib, delete the old DLLs from bin, copy the staged files into bin, and then run
              // the setup script.
              arrLines.add( "call uninstall_Profiler.bat ");
              arrLines.add( "copy " + egInstallDir + "bin\\LatestNetBTM\\*.bat " + egInstallDir + "lib\\ /Y");
              arrLines.add( "del " + egInstallDir + "bin\\LatestNetBTM\\*.bat  /Q");
              arrLines.add( "del " + egInstallDir + "bin\\eGCLRMonitor_x64.dll /Q");
              arrLines.add( "del " + egInstallDir + "bin\\eGCLRMonitor_x86.dll /q");
              arrLines.add( "del " + egInstallDir + "bin\\eGHelperAssembly_x64.dll /Q");
              arrLines.add( "del " + egInstallDir + "bin\\eGHelperAssembly_x86.dll /q");
              arrLines.add( "del " + egInstallDir + "bin\\eGHelperAssembly.dll /q");
              arrLines.add( "del " + egInstallDir + "bin\\LogManager_x64.dll /Q");
              arrLines.add( "del " + egInstallDir + "bin\\LogManager_x86.dll /Q");
              arrLines.add( "xcopy " + egInstallDir + "bin\\LatestNetBTM\\*.* " + egInstallDir + "\\bin\\ /S /Y");
              arrLines.add( "call SetupDotNetProfiler.bat ");
              arrLines.add( ":End  ");
              arrLines.add( "echo."); 
              arrLines.add( "@pause"); 
              arrLines.add( "ENDLOCAL"); 
              // The return value of store is ignored; a failed write leaves no batch file and is
              // not logged.
              store( egInstallDir + "\\lib\\update_Profiler.bat",arrLines);
              
          }
      }catch(Exception e){
    	  e.printStackTrace();
            
      }
  }
  /*
   * This method is used to decide whether to
   * Copy Selenium Driver.
   */
  public boolean copyLogonSimulatorFiles(){
        boolean returnValue = false;
        ArrayList agConfigLines = null;
        try{
            agConfigLines =  readFile(egInstallDir + "agent\\config\\eg_agents.ini");
            if (agConfigLines!=null) {
                if (agConfigLines!=null && agConfigLines.size()>0) {
                  for(int ii=0; ii<agConfigLines.size(); ii++){
                  String lineLoop = (String)agConfigLines.get(ii);
                  if(lineLoop!=null && (lineLoop.startsWith("CtxXcXALogonSimTest:") 
                          || lineLoop.startsWith("HrznLogonSimTest:")
                          || lineLoop.startsWith("AWSLogonSimTest:")
                          || lineLoop.startsWith("XchgLogonSimTest:")
                          || lineLoop.startsWith("GenericLogonSimTest:")
                          || lineLoop.startsWith("HrznWLogonSimTest:"))) {
                      returnValue = true;
                      break;
                  }
            }
            agConfigLines = null;
          }
        }
      }catch(Exception e){
            //Ignore.
      }
      return returnValue;
}
 
  /**
   * Inserts the full path of jconn4d.jar just before the jconn2d.jar entry on the classpath line.
   * For example, "set classpath=x;C:\eG\jconn2d.jar;y" becomes
   * "set classpath=x;<install>\lib\jconn4d.jar;C:\eG\jconn2d.jar;y".
   */
  public void  updateRunAgent(){
      // A missing RunAgent.bat makes readFile return null, and then nothing is written.
      ArrayList runAgentLines = readFile(egInstallDir + "\\lib\\RunAgent.bat");
      ArrayList updatedLines = new ArrayList();
      if (runAgentLines!=null && runAgentLines.size() > 0)
      {
          String lineStart = "";
          String  lineRest       = null;
          for (int i = 0 ; i < runAgentLines.size(); i++)
          {
              String    line                    = (String)runAgentLines.get(i);
              if(line!=null && line.startsWith("set classpath=")) {
            	  // Lines that already contain jconn4d.jar are left alone, so running the upgrade
            	  // again does not insert a second entry.
            	  if(line.indexOf("jconn4d.jar")==-1 ){
	                  // Only "jconn2d.jar;" with its trailing semicolon matches, so a jconn2d.jar
	                  // in last position without a semicolon is left unchanged.
	                  if(line.indexOf("jconn2d.jar;")>-1){
	                      // The new entry goes before the whole jconn2d.jar entry, its folder included.
	                      int entryStart = Math.max(line.lastIndexOf(";", line.indexOf("jconn2d.jar;")), line.indexOf("="))+1;
	                      lineStart = line.substring(0,entryStart);
	                      lineRest=line.substring(entryStart);
	                      line = lineStart+egInstallDir+"\\lib\\jconn4d.jar;"+lineRest;
	                  }                  
            	  }
              }
              updatedLines.add(line);            
          }
          // The file is rewritten whenever it had lines, even if no classpath line changed, and
          // lines are written back without the blank lines that readFile dropped.
          store(egInstallDir + "\\lib\\RunAgent.bat",updatedLines);
      }
  }
}
