/*
 * Captures the app's own log lines into files in its external Documents directory. A single shared
 * instance records the process id and directory. start launches a LogDumper thread that runs
 * "logcat -s FrameMessage" and appends each line containing that process id to a file named by
 * time. stop asks the thread to end and drops it, so the next start opens a new file.
 */
package com.mitabex.fongool.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatHelper {
   /**
    * The Context given to the first getInstance call decides the directory; later calls return
    * this instance and ignore their argument.
    */
   private static LogcatHelper INSTANCE = null;
   private static String PATH_LOGCAT ;
   private LogDumper mLogDumper = null;
   private int mPId;



    private LogcatHelper(Context context) {
        init(context);
        mPId = android.os.Process.myPid();
    }
   /**
    * Each call rewrites the static PATH_LOGCAT, which start passes to the next dumper; mkdirs
    * creates the directory when it does not exist.
    */
   public void init(Context context) {
       File file = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
       PATH_LOGCAT = file.getAbsolutePath();
       if (!file.exists()) {
           file.mkdirs();
       }
   }

   public static LogcatHelper getInstance(Context context) {
      if (INSTANCE == null) {
         INSTANCE = new LogcatHelper(context);
      }
      return INSTANCE;
   }

   public void start() {
      // A running dumper is kept until stop(); after stop a fresh one opens a new file.
      if (mLogDumper == null) {
         mLogDumper = new LogDumper(String.valueOf(mPId), PATH_LOGCAT);
         mLogDumper.start();
      }
   }

   public void stop() {
      if (mLogDumper != null) {
         mLogDumper.stopLogs();
         mLogDumper = null;
      }
   }

   private class LogDumper extends Thread {

      private Process logcatProc;
      private BufferedReader mReader = null;
      private volatile boolean mRunning = true;
      String cmds = null;
      private String mPID;
      private FileOutputStream out = null;

      public LogDumper(String pid, String dir) {
         mPID = pid;
         try {
            // If the file cannot be opened, out stays null and run still reads logcat but writes
            // nothing.
            out = new FileOutputStream(new File(dir, "Log-"+System.currentTimeMillis()+".log"));
         } catch (FileNotFoundException e) {
            e.printStackTrace();
         }

         cmds = "logcat -s FrameMessage";//只输出 FrameMessage 标签的日志

      }

      public void stopLogs() {
         // run checks this flag only between lines, so the thread ends after the next line arrives
         // or when the logcat stream ends.
         mRunning = false;
      }

      @Override
      public void run() {
         try {
            logcatProc = Runtime.getRuntime().exec(cmds);
            mReader = new BufferedReader(new InputStreamReader(
                    logcatProc.getInputStream()), 1024);
            String line = null;
            while (mRunning && (line = mReader.readLine()) != null) {
               if (!mRunning) {
                  break;
               }
               if (line.length() == 0) {
                  continue;
               }

               // Matches the process id digits anywhere in the line, so pid 1234 also keeps a line
               // that contains 12345.
               if (out != null && line.contains(mPID)) {
                  out.write((line + "\n").getBytes());
               }
            }

         } catch (IOException e) {
            e.printStackTrace();
         } finally {
            // Runs on every exit path (the flag cleared, the stream ended, or an IOException): it
            // kills the logcat process and closes the reader and the file.
            if (logcatProc != null) {
               logcatProc.destroy();
               logcatProc = null;
            }
            if (mReader != null) {
               try {
                  mReader.close();
                  mReader = null;
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
            if (out != null) {

               try {
                  out.close();
               } catch (IOException e) {
                  e.printStackTrace();
               }

               out = null;
            }
         }
      }
   }
}
