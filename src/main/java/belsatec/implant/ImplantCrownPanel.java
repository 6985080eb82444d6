/*
 * Shows a tooth chart for choosing a crown model by tooth and reports each pick to the library
 * dialog. setCrowns must run before any pick, because the selection listener looks up the tooth's
 * FDI label in the table it stores, and only teeth with an entry are enabled. setSelectedCrown
 * works the other way, from a label to a selected tooth.
 */
package belsatec.implant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JPanel;

import belsatec.ui.ToothRangePanel;
import belsatec.uikit.PanelFactory;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImplantLib;
import sellemex.types.ToothMask;

public final class ImplantCrownPanel {

    private ToothRangePanel m_ToothRangePanel;
    private Hashtable<String, CImplantLib> m_Crowns;
    private ImplantLibraryDlg m_ImplantLibraryDlg;

    public ImplantCrownPanel(ImplantLibraryDlg implantLibDlg) {
        m_ImplantLibraryDlg = implantLibDlg;
    }

    public JPanel createPanel() {
        m_ToothRangePanel = new ToothRangePanel(0, 0, true, true, false, false, false, true, 0, 0);
        m_ToothRangePanel.allowDeselection(false);

        m_ToothRangePanel.addSelectionListener((ActionListener) (ActionEvent e) -> {
            // The single selected tooth mask becomes a tooth index and then an FDI label, the same
            // key form setCrowns reads from the table.
            int toothIndex = ToothMask.indexFromToothMask(m_ToothRangePanel.getToothMask());
            String label = ToothMask.toothLabelFDI(toothIndex, false);

            // A tooth without an entry gives null, which is passed to the dialog as the selected
            // crown.
            CImplantLib model = m_Crowns.get(label);
            m_ImplantLibraryDlg.setSelectedCrown(model);
        });

        JPanel container = PanelFactory.createEmptyPanel(1);

        container.add(PanelFactory.createFillerY(64));
        container.add(m_ToothRangePanel);

        return container;
    }

    public void clearSelection() {
        m_ToothRangePanel.clearSelection();
    }

    public void setCrowns(Hashtable<String, CImplantLib> crowns) {
        m_Crowns = crowns;

        // Enable the teeth that have crowns
        boolean[] availableCrowns = new boolean[32];
        Arrays.fill(availableCrowns, false);
        for (String label : crowns.keySet()) {
            int i = ToothMask.toothIndexFDI(label, false);
            if (i >= 0) {
                availableCrowns[i] = true;
            }
        }
        m_ToothRangePanel.setEnabled(availableCrowns);
    }

    public void setSelectedCrown(String model) {
        int index = ToothMask.toothIndexFDI(model, false);
        if (index >= 0) {
            m_ToothRangePanel.setToothMask(ToothMask.makeToothMask(index));
        } else {
            RxLogWriter.LOG.error("Unrecognized crown model \"" + model + "\"");
            clearSelection();
        }
    }
}
