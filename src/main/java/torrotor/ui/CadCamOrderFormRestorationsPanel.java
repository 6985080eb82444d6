/*
 * Builds a read-only table listing the restorations of an order, with the last list entry in the
 * top row. Clicks in its third column are reported back as a request to remove that restoration.
 * setRestorations creates a new table on every call, so getTable returns the current table only
 * after that call. The remove listener must be set before any click arrives.
 */
package torrotor.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import belsatec.uikit.RxTable;

import torrotor.res.ResImg3D;

import sellemex.cadcam.Indication;
import sellemex.cadcam.Material;
import sellemex.cadcam.OrderImplant;
import sellemex.cadcam.OrderRestoration;
import sellemex.cadcam.Shade;

public class CadCamOrderFormRestorationsPanel {
    private RxTable<String> m_RestorationListTable;
    private Consumer<Integer> removeOrderAction;
    
    public JTable getTable() {
        return m_RestorationListTable;
    }
    
    /**
     * Column 0 combines the teeth, the indication (the full bridge name for bridges), the
     * material, the shade and, for indications that can hold an implant, the stored implant.
     */
    public void setRestorations(List<OrderRestoration> restorations) {
        String[] columns = {ResImg3D.L_RESTORATIONS, ResImg3D.L_COMMENTS, ""};
        String[][] data = null;

        if (restorations.size() > 0) {
            // Guarantee 4 entries minimum
            data = new String[Math.max(4, restorations.size())][3];
            
            for (int i = 0; i < 4; i++) {
                data[i][0] = "";
                data[i][1] = "";
                data[i][2] = "";
            }
            
            int tableIdx = 0;
            // Walks the list backwards, so row r shows restorations[size - 1 - r]; the click
            // handler inverts this same mapping.
            for (int i = restorations.size() - 1; i >= 0; i--) {
                OrderRestoration restoration = restorations.get(i);
                String toothNumberText = restoration.getSelectedTeethText();
                Indication indication = restoration.getSelectedIndication();
                Material material = restoration.getSelectedMaterial();
                Shade shade = restoration.getSelectedShade();

                String indicationName = indication.isBridge()
                        ? indication.getBridgeFullName()
                        : indication.getIndicationName();

                String labelText = toothNumberText + " - " + indicationName + " - ";
                if (material != null) {
                    labelText += material.getName() + " ";
                }
                if (shade != null) {
                    labelText += shade.getName() + " ";
                }
                
                if (indication.isCanHaveImplant()) {
                    if (indication.getOrderImplant() != null) {
                        OrderImplant orderImplant = indication.getOrderImplant();
                        labelText += ResImg3D.L_IMPLANT_REPORT_IMPLANT_TITLE + ": " + orderImplant.toString();
                    }
                }

                data[tableIdx][0] = labelText;
                data[tableIdx][1] = restoration.getDescription();
                tableIdx++;
            }
        }
        else {
            // Without restorations, four rows still fill the table. DefaultTableModel pads each
            // row to the column count, so column 0 is null and clicks do nothing.
            data = new String[][] {
                {}, {}, {}, {}
            };
        }

        TableModel tableModel = new DefaultTableModel(data, columns) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };

        // Captured for the click handler, so rows are mapped against the list size at build time.
        final int restorationsInTable = restorations.size();
        m_RestorationListTable = new RxTable<>(tableModel);
        m_RestorationListTable.setCellRenderer(new RestorationTableCellRenderer());
        m_RestorationListTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                
                int row = m_RestorationListTable.rowAtPoint(e.getPoint());
                int col = m_RestorationListTable.columnAtPoint(e.getPoint());
                
                if (col == 2) {
                    String indication = (String)m_RestorationListTable.getModel().getValueAt(row, 0);
                    if (indication != null && indication.length() > 0) {
                        // Example: with 3 restorations, a click in row 0 passes 3 - 1 - 0 = 2, the
                        // last list element.
                        removeOrderAction.accept(restorationsInTable - 1 - row);
                    }
                }
            }
        });

        // The remove column is the one with the empty header, fixed at 40 pixels wide.
        TableColumn removeBtnColumn = m_RestorationListTable.getColumn("");
        removeBtnColumn.setPreferredWidth(40);
        removeBtnColumn.setMaxWidth(40);
        removeBtnColumn.setMinWidth(40);
        removeBtnColumn.setWidth(40);
    }
    
    public void setRemoveButtonActionListener(Consumer<Integer> removeFunc) {
        removeOrderAction = removeFunc;
    }
}
