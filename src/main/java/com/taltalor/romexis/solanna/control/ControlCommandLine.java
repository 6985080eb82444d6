/*
 * Holds the port, self-check port and network interface for the control server. It fills them from
 * command-line arguments and turns them back into arguments with toCommandLine. The no-argument
 * constructor keeps the defaults: port 8355, self-check port 8354 and interface "auto". The array
 * constructor overwrites each setting that its arguments supply.
 */
package com.taltalor.romexis.solanna.control;

import com.taltalor.romexis.solanna.tools.CommandLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ControlCommandLine extends CommandLine {
   private static final Logger  logger                    = LogManager.getLogger(ControlCommandLine.class);
   
   public static final    int           DEFAULT_CONTROL_SERVER_PORT             = 8355;
   public static final    int           DEFAULT_CONTROL_SERVER_SELF_CHECK_PORT  = 8354;
   
   protected              int           m_port                                  = DEFAULT_CONTROL_SERVER_PORT;
   /**
    * The self-check port is separate from the real listening port.
    */
   protected              int           m_selfCheckPort                         = DEFAULT_CONTROL_SERVER_SELF_CHECK_PORT;
   protected              String        m_iface                                 = DEFAULT_IFACE;
   
   public static final    String        DEFAULT_IFACE                           = "auto";
   
   public static final    String        ARGUMENT_PORT                            = "--port";
   public static final    String        ARGUMENT_SELF_CHECK_PORT                 = "--self-check-port";
   public static final    String        ARGUMENT_IFACE                           = "--iface";
   
   
   public ControlCommandLine() {
      super();
   }

   public ControlCommandLine(String[] commandLineArguments) {
      super();
      parseArguments(commandLineArguments);
   }
   
   /**
    * @param port the port the server should listen for connections on.
    */
   public void setPort(int port) {
      this.m_port = port    ;
   }
   /**
    * @return the port the server should listen for connections on.
    */
   public int getPort() {
      return m_port;
   }
   
   /**
    * @return the network interface the server should listen for connections on.
    */
   public String getIface() {
      return m_iface;
   }
   
   /**
    * @param iface the network interface the server should listen for connections on.
    */
   public void setIface(String iface) {
      this.m_iface = iface;
   }
   
   /**
    * @param port the port the server should APPEAR TO listen for connections on; for self-test purposes.
    */
   public void setSelfCheckPort(int port) {
      this.m_selfCheckPort = port     ;
   }
   /**
    * @return the port the server should APPEAR TO listen for connections on; for self-test purposes.
    */
   public int getSelfCheckPort() {
      return m_selfCheckPort;
   }

   @Override
   public List<String> toCommandLine() {
      List<String> result = new ArrayList<>(10);
      
      addList(result, ARGUMENT_PORT, Arrays.asList(String.valueOf(m_port)));
      addList(result, ARGUMENT_SELF_CHECK_PORT, Arrays.asList(String.valueOf(m_selfCheckPort)));
      // String.valueOf turns a null interface into the literal text "null".
      addList(result, ARGUMENT_IFACE, Arrays.asList(String.valueOf(m_iface)));
      
      return result;
   }

   /**
    * Each recognised flag starts collecting the plain values that follow it into its own list. Any
    * other "--" argument stops collection, and a plain value with no active flag is only logged.
    * Only the first value collected for each flag is used. For example, "--port 9000 9001 --iface
    * eth0" gives port 9000 and interface eth0.
    */
   protected void parseArguments(String[] commandLineArguments) {
      if(commandLineArguments == null) {
         return;
      }
      
      List<String> currentList  = null;
      List<String> ports        = new ArrayList<>();
      List<String> selfCheckPorts        = new ArrayList<>();
      List<String> ifaces        = new ArrayList<>();
      
      for (int i = 0; i < commandLineArguments.length; i++) {
         String arg = commandLineArguments[i];
         
         // Flags are matched with startsWith, so "--port=9000" selects the port list but puts
         // nothing in it, and the default port stays.
         if (arg.startsWith(ARGUMENT_PORT)) {
            currentList        = ports;
         } else if (arg.startsWith(ARGUMENT_SELF_CHECK_PORT)) {
            currentList        = selfCheckPorts;
         } else if (arg.startsWith(ARGUMENT_IFACE)) {
            currentList        = ifaces;
         } else if (arg.startsWith("--")) {
            currentList = null;
         } else if (currentList != null){
            currentList.add(arg);
         } else {
           logger.debug("Unable to parse standalone command line argument: " + arg);
         }
      }

      if(!ports.isEmpty()) {
         // Integer.parseInt throws NumberFormatException for a non-numeric value, and that
         // exception leaves the constructor.
         this.m_port = Integer.parseInt(ports.get(0));
      }
      
      if(!selfCheckPorts.isEmpty()) {
         this.m_selfCheckPort = Integer.parseInt(selfCheckPorts.get(0));
      }
      
      if(!ifaces.isEmpty()) {
         this.m_iface = ifaces.get(0);
      }

   }

}
