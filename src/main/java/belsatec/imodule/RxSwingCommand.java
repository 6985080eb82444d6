/*
 * Wraps another command so it always runs on the Swing event dispatch thread: called from any
 * other thread, execute reschedules itself with invokeLater, and the recheck there takes the
 * direct branch.
 */
package belsatec.imodule;

import javax.swing.SwingUtilities;

import ralradex.tools.RxLogWriter;

public class RxSwingCommand implements IRxCommand {

     private final IRxCommand m_command;

     public RxSwingCommand(IRxCommand command) {
          m_command = command;
     }

     @Override
     public void execute() {
          if (!SwingUtilities.isEventDispatchThread()) {
               // Not on the event dispatch thread, run again from there
               RxLogWriter.LOG.debug("Delegating command to Swing EDT");
               SwingUtilities.invokeLater(() -> execute());
          } else {
               m_command.execute();
          }
     }
}
