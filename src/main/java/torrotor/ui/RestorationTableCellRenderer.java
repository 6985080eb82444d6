/*
 * Table cell renderer that reuses the same two panels for every cell: a text panel with a
 * left-aligned label, and a panel that holds a small remove icon. Column 2 shows the remove icon
 * only when the row's column 0 value is a non-empty string. All other columns show the value as
 * text. Rows alternate between two background colors by index.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import belsatec.res.ui.ResUI;

import cyrerex.LAFConstants;

/**
 * Renders the cells of restoration table.
 */
public class RestorationTableCellRenderer implements TableCellRenderer{
    
    
    private ImageIcon removeIcon = ResUI.loadImageIcon("i_image_close_primary.png", false);
    /**
     * Set as preferred, minimum and maximum size so GridBagLayout keeps the icon at 13 by 13.
     */
    private Dimension removeButtonDim = new Dimension(13, 13);
    
    
    /**
     * A single instance of each is shared by every rendered cell. JTable paints the returned
     * component right away, so each call must set everything the cell shows.
     */
    private JPanel textPanel = new JPanel();
    private JLabel label;
    private JPanel removeButtonPanel;
    private JLabel removeBtn;
    
    public RestorationTableCellRenderer() {
        
        textPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 0.5;
        c.anchor = GridBagConstraints.LINE_START;
        c.gridx = 0;
        label = new JLabel();
        textPanel.add(label, c);
        
        removeButtonPanel = new JPanel();
        removeButtonPanel.setLayout(new GridBagLayout());
        removeBtn = new JLabel(removeIcon);
        removeBtn.setPreferredSize(removeButtonDim);
        removeBtn.setSize(removeButtonDim);
        removeBtn.setMinimumSize(removeButtonDim);
        removeBtn.setMaximumSize(removeButtonDim);
        
        // The constraints object is reused, so the icon keeps gridx 0 and weightx 0.5 and only its
        // anchor and fill change.
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.NONE;
        
        removeButtonPanel.add(removeBtn, c);
    }
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JPanel panel;
        
        if (column == 2) {
            // The cast requires column 0 of the model to hold Strings or null. Any other type
            // throws ClassCastException.
            String indicationAtRow = (String) table.getModel().getValueAt(row, 0);
            if (indicationAtRow == null || indicationAtRow.length() <= 0) {
                panel = textPanel;
                // The label is cleared because the shared text panel may still hold another cell's
                // text.
                label.setText("");
            } else {
                panel = removeButtonPanel;
            }
              
        }
        else {
            panel = textPanel;

            // A null value becomes empty text, and any other value gets two leading spaces as an
            // indent.
            label.setText(value == null ? "" : "  " + value.toString());
        }
        // Even rows get GREY0 and odd rows get BACKGROUND. isSelected and hasFocus do not change
        // the color.
        if (row%2 == 0) {
            panel.setBackground(LAFConstants.GREY0);
        }
        else {
            panel.setBackground(LAFConstants.BACKGROUND);
        }

        
        return panel;
    }
}
