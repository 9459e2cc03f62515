/*
 * Static command handlers, each taking a string array and answering with an "OK|..." or "FAIL|..."
 * status string. startRun and stopRun pick the ethernet or usb path from args[0]. startRun first
 * bumps a persisted run number, creates that run's metadata directory and writes every chip's
 * register bits into it. runDirectory is shared state: startRun sets it and both stop paths null
 * it, so doScan only scans while a run is open.
 */
package cbsw.lhcb.pdmdb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Actions
{
   static String runSubdirectory;
   public static Path runDirectory;
   static int runNumber;
   static int currentChannel;
   static int currentI2c;
   
   /**
    * args[0] is the key and args[1] the value; an optional args[2] gives a pause in milliseconds.
    * Integer.decode also accepts hex such as "0x64". A bad number or an interrupt skips the pause
    * without error.
    */
   public static String setRegister(String[] args)
   {
      MuDaq.cfg.put(args[0], args[1]);
      if (args.length > 2)
      {
         try {Thread.sleep(Integer.decode(args[2]));} catch(Exception ignore) {}
      }
      return "OK|Actions.setRegister";            
   }
   
   /**
    * An optional args[1] replaces the stored bitstream file before programming; args[0] is not
    * read.
    */
   public static String programFpga(String[] args)
   {
      if (args.length > 1) MuDaq.muDaq.xilinx.prefsSetFilename(new File(args[1]));
      MuDaq.muDaq.xilinx.program();
      return "OK|Actions.programFpga";
   }
   
   public static String dumpFastICRegs(String[] args)
   {
      // Only chips that are FastIc8 instances are dumped; other I2C devices are skipped.
      for(PdmdbMaster pdmdb : MuDaq.muDaq.pdmdbs) pdmdb.febI2cs.stream().filter(c -> c instanceof FastIc8).forEach(c -> ((FastIc8)c).dumpRegs());
      return "OK|Actions.dumpFastICRegs";
   }
   
   public static String dumpDaqBuffers(String[] args)
   {
      MuDaq.muDaq.dumpDaqBuffers(args[0]);
      return "OK|Actions.dumpDaqBuffers";
   }

   public static String startRun(String[] args)
   {
      Preferences p = Preferences.userRoot().node("RICHTB");
      if(MuDaq.muDaq.daqActive) {
         System.err.println("Actions.startRun(): DAQ already active. Refusing to start new run.");
         return "FAIL|Actions.startRun|Run already active";
      }
      // The stored number defaults to 1 and is only incremented when positive. A stored 41 becomes
      // 42 and is saved; a stored 0 stays 0, so every run reuses Run0.
      runNumber=p.getInt("run-number",1);
      if(runNumber>0) runNumber++;
      p.putInt("run-number", runNumber);
      // A failed flush is only printed, and the run goes on with the new number in memory.
      try { p.flush();} catch(BackingStoreException e) { e.printStackTrace();}
      
      String dataDirectory=p.get("data-directory","/data/");
      System.err.println("Actions.startRun(): Data directory is "+dataDirectory);
      
      try
      {
         runSubdirectory="Run"+runNumber+"-MetaData";
         // With the default this is "/data/" + separator + "Run42-MetaData". It is created only
         // after the run number has been saved, so a failure here still uses up that number.
         runDirectory=Files.createDirectories(Path.of(dataDirectory+File.separator+runSubdirectory));
         System.err.println("Actions.startRun(): Run metadata directory is "+runDirectory);
      }
      catch(IOException e)
      {
         throw new RuntimeException("Actions.startRun()|"+e);
      }
      for(PdmdbMaster pdmdb : MuDaq.muDaq.pdmdbs)
      {
         // Writes one file per chip, named "<board id>.<chip id>.regs", holding that chip's
         // current register bits.
         pdmdb.febI2cs.stream().forEach(c -> c.getCsr().getCsrBits().saveToBinaryFile(runDirectory.resolve(Path.of(pdmdb.getId()+"."+c.getId()+".regs")).toFile()));
      }
      // args[0] must exist. An unknown transport returns FAIL, but the run number and register
      // files from above stay in place.
      if(args[0].equals("ethernet")) return startRunProxy(Arrays.copyOfRange(args, 1, args.length));
      if(args[0].equals("usb")) return startRunDepp(Arrays.copyOfRange(args, 1, args.length));
      return "FAIL|Actions.startRun";
   }

   public static String stopRun(String[] args)
   {
      if(args[0].equals("ethernet")) return stopRunProxy(Arrays.copyOfRange(args, 1, args.length));
      if(args[0].equals("usb")) return stopRunDepp(Arrays.copyOfRange(args, 1, args.length));
      return "FAIL|Actions.stopRun";
   }
   
   public static String startRunProxy(String[] args)
   {
      MuDaq.muDaq.prepareDAQ(runNumber);
      MuDaq.muDaq.daqProxy.newRun(runNumber);
      return "OK|Actions.startRunProxy";
   }
   
   public static String startRunDepp(String[] args)
   {
      MuDaq.muDaq.prepareDAQ(runNumber);

      MuDaq.muDaq.startDaqTask(args);
      return "OK|Actions.startRunDepp";
   }

   public static String stopRunProxy(String[] args)
   {
      MuDaq.muDaq.endDAQ();
      MuDaq.muDaq.daqProxy.endRun();
      runDirectory=null;
      return "OK|Actions.stopRunProxy";
   }
   
   public static String stopRunDepp(String[] args)
   {
      MuDaq.muDaq.stopDaqTask(args);
      MuDaq.muDaq.endDAQ();
      runDirectory=null;
      return "OK|Actions.stopRunDepp";
   }

   /**
    * Sets the threshold of all eight channels on every CLARO of EC 0 to i masked to 6 bits, as
    * hex. For example, 70 becomes 70&63=6, written as "6", and 63 becomes "3F". Each EC is then
    * configured.
    */
   static ScanAction claroThresholdAction = i->
   {
      for(EcControl e : PdmdbMaster.pdmdbMaster.ecList)
      {
         if(e.getId()!=0) continue;
         for(Claro c : e.getClaroControl().getClaros())
            c.set("ch\\.[01234567]\\.threshold", String.format("%X", i&63));
         e.getClaroControl().configure();
      }
   };
   
   /**
    * Writes i in decimal to "comp.time.global-ith" on every I2C chip of the static board.
    */
   static ScanAction fastIcThresholdAction = i->PdmdbMaster.pdmdbMaster.febI2cs.stream().forEach(c -> c.put("comp.time.global-ith", Integer.toString(i)));

   static ScanAction tpAction = i->
   {
      // The byte cast keeps only the low 8 bits, so 300 is sent as 44.
      Sc.staticThis.setDac(0, (byte)i);
   };

   public static String doScan(String[] args)
   {
      // With no open run there is nowhere to write, so this returns OK without scanning.
      if(runDirectory == null) return "OK|Actions.doScan|No scan - output not enabled";
      Path d;
      try {
         d = Files.createDirectories(runDirectory.resolve(Path.of("Scan2Data")));
      } catch(Exception e) {
         return "FAIL|Actions.doScan()|"+e;
      }
      String scan2Filename=d.toString()+"/scan2.%d.%d.dat";

      try {
         // These two configuration writes come before either scan kind. Any exception from the
         // scan comes back as a FAIL string rather than being thrown.
         MuDaq.cfg.put("tfc-d","0");
         MuDaq.cfg.put("tfctog-enable","8");
         if(args[0].equals("threshold")) ScanControl.staticThis.scan2(args, a->{}, fastIcThresholdAction);
         else ScanControl.staticThis.scan2(args, a->{}, tpAction);
         return "OK|Actions.doScan()";
      } catch(Exception e) {
         return "FAIL|Actions.doScan()|"+e;
      }
   }
}
