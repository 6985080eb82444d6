/*
 * Shows progress for a segmentation job. A label and a 0–100 bar show the current step, an
 * animated image sits below them, and a one-column table lists every step seen so far. Callers
 * drive the dialog through setText and setProgress and poll isCanceled. Cancelling only raises a
 * flag, and stopping the job is left to whoever polls it. The inner renderer marks the last table
 * row as ongoing and every earlier row as finished.
 */
package torrotor.segmentation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import belsatec.res.ResBase;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import torrotor.res.ResImg3D;

public class SegmentationReluProgressMonitorDialog extends RxDialog
{
    private JLabel m_currentTaskLabel;
    private JPanel m_animatedRobotPanel;
    private JProgressBar m_progressBar;

    private JLabel m_estimatedTimeLabel;
    private DefaultTableModel m_tableModel;
    private RxTable<String> m_allTasksTable;
    private String m_currentTask = "";
    private JButton m_cancelButton;
    /**
     * Set by the in-panel Cancel button and by onCancel, and never reset, so one dialog serves a
     * single job.
     */
    private boolean m_isCanceled = false;

    /**
     * Set together with m_estimatedTime by setEstimatedTime. nanoTime values only mean something
     * as differences.
     */
    private long m_processStartTime;
    private int m_estimatedTime;

    public SegmentationReluProgressMonitorDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title, modal, true);

        // m_OutermostPanel is inherited from RxDialog. Content is added before pack so the fixed
        // component sizes decide the dialog size.
        JPanel contentPanel = createContentPanel();
        contentPanel.setOpaque(false);
        m_OutermostPanel.add(contentPanel);

        pack();
        validate();
    }

    // #############################################################################
    // protected
    // #############################################################################

    protected JPanel createContentPanel()
    {
        JPanel panel = PanelFactory.createEmptyPanel(1);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Current task label
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new BorderLayout());

        m_currentTaskLabel = new JLabel("Starting job");

        labelPanel.add(m_currentTaskLabel, BorderLayout.WEST);
        panel.add(labelPanel);

        // Progress bar
        m_progressBar = new JProgressBar(0, 100);

        // Every block is fixed at 380 wide so the bar, image and table line up in the one-column
        // panel.
        setSize(m_progressBar, 380, 20);
        panel.add(m_progressBar);

        // Animated robot
        URL url = ResImg3D.class.getResource("images/Romexis-robo-fast-B.gif");

        m_animatedRobotPanel = PanelFactory.createAnimatedImagePanel(url);
        m_animatedRobotPanel.setOpaque(false);

        setSize(m_animatedRobotPanel, 380, 150);

        panel.add(PanelFactory.createFillerY(16));
        panel.add(m_animatedRobotPanel);

        // Fancy status messages
        String[] columns =
        {""};
        // No initial rows and one column with an empty name. Rows are added only by setText.
        String[][] data =
        {};

        m_tableModel = new DefaultTableModel(data, columns);

        m_allTasksTable = new RxTable<>(m_tableModel);
        // Removing the header leaves a plain list of steps.
        m_allTasksTable.setTableHeader(null);
        m_allTasksTable.setCellRenderer(new SegmentationTaskTableCellRenderer());

        JScrollPane tableScrollPanel = new JScrollPane();
        tableScrollPanel.getViewport().add(m_allTasksTable);

        tableScrollPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        tableScrollPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

        setSize(tableScrollPanel, 380, 150);

        panel.add(PanelFactory.createFillerY(16));
        panel.add(tableScrollPanel);

        // Elapsed time & cancel button
        JPanel elapsedTimeCancelButtonPanel = new JPanel();
        elapsedTimeCancelButtonPanel.setLayout(new BorderLayout());

        m_estimatedTimeLabel = new JLabel(ResImg3D.L_MAY_TAKE_MINUTES);

        m_cancelButton = new JButton(ResBase.L_CANCEL);
        // The button only sets the flag and does not close the dialog, unlike the dialog's own
        // cancel path.
        m_cancelButton.addActionListener(new ActionListener()
        {

            @Override
            public void actionPerformed(ActionEvent e)
            {
                m_isCanceled = true;
            }
        });

        elapsedTimeCancelButtonPanel.add(m_estimatedTimeLabel, BorderLayout.WEST);
        elapsedTimeCancelButtonPanel.add(m_cancelButton, BorderLayout.EAST);

        panel.add(PanelFactory.createFillerY(8));
        panel.add(elapsedTimeCancelButtonPanel);

        return panel;
    }

    public void setEstimatedTime(int estimatedTime)
    {
        this.m_estimatedTime = estimatedTime;
        // Restarts the timing baseline each time an estimate is given.
        this.m_processStartTime = System.nanoTime();
    }

    /**
     * Gets called, when OK button was pressed
     */
    @Override
    protected void onOK()
    {

    }

    /**
     * Gets called, when Cancel button was pressed
     */
    @Override
    protected void onCancel()
    {
        // Cancelling through the dialog itself marks the job canceled, the same way the in-panel
        // button does.
        m_isCanceled = true;
        super.onCancel();
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }

    // ############################################################
    // public
    // #############################################################################

    public void setText(String currentTaskText)
    {
        // The label is always updated, but a row is added only when the text differs from the
        // previous step. For example, "A", "A", "B" gives rows A and B, while "A", "B", "A" gives
        // three rows.
        m_currentTaskLabel.setText(currentTaskText);

        if (!m_currentTask.equals(currentTaskText))
        {
            m_currentTask = currentTaskText;
            m_tableModel.addRow(new String[]
            {m_currentTask});

            // Scroll table to bottom
            int modelSize = m_tableModel.getRowCount();
            // Rectangle of the newest row. Scrolling it into view keeps the latest step visible as
            // the list grows.
            Rectangle rect = m_allTasksTable.getCellRect(modelSize - 1, 0, true);
            m_allTasksTable.scrollRectToVisible(rect);
        }

    }

    public void setProgress(int progress)
    {
        // The bar's range is 0 to 100. Its model clamps values outside that range.
        m_progressBar.setValue(progress);
    }

    /**
     * Fixes the preferred, current, minimum and maximum size together so no layout can stretch or
     * shrink the component.
     */
    private void setSize(JComponent component, int width, int height)
    {
        Dimension dim = new Dimension(width, height);

        component.setPreferredSize(dim);
        component.setSize(dim);
        component.setMinimumSize(dim);
        component.setMaximumSize(dim);

    }

    public boolean isCanceled()
    {
        return m_isCanceled;
    }

    /**
     * Reuses two prebuilt panels and changes only their label text per cell. This works because
     * Swing paints renderer components one cell at a time.
     */
    private class SegmentationTaskTableCellRenderer implements TableCellRenderer
    {

        private ImageIcon m_taskFinishedIcon;
        private JLabel m_taskFinishedLabel;
        private JPanel m_taskFinishedPanel;
        private ImageIcon m_taskOngoingIcon;
        private JLabel m_taskOngoingLabel;
        private JPanel m_taskOngoingPanel;

        /**
         * One fixed dark background shared by both the finished and ongoing panels.
         */
        private Color m_bgColor = new Color(40, 41, 44);

        public SegmentationTaskTableCellRenderer()
        {
            // Icon for finished task
            m_taskFinishedIcon = ResImg3D.loadIcon("check_selected.png");
            m_taskFinishedLabel = new JLabel();
            m_taskFinishedLabel.setForeground(Color.WHITE);
            // Icon for ongoing task
            m_taskOngoingIcon = ResImg3D.loadIcon("i_loading_dots_selected.png", true);
            m_taskOngoingLabel = new JLabel();
            m_taskOngoingLabel.setForeground(Color.WHITE);

            // Tasks panel
            m_taskFinishedPanel = PanelFactory.createEmptyPanel(0);
            m_taskFinishedPanel.add(new JLabel(m_taskFinishedIcon));
            m_taskFinishedPanel.add(PanelFactory.createFillerX(8));
            m_taskFinishedPanel.add(m_taskFinishedLabel);

            m_taskFinishedPanel.setBackground(m_bgColor);

            m_taskOngoingPanel = PanelFactory.createEmptyPanel(0);
            m_taskOngoingPanel.add(new JLabel(m_taskOngoingIcon));
            m_taskOngoingPanel.add(PanelFactory.createFillerX(8));
            m_taskOngoingPanel.add(m_taskOngoingLabel);

            m_taskOngoingPanel.setBackground(m_bgColor);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
            int row, int column)
        {
            int rowCount = table.getModel().getRowCount();

            JPanel panel;
            JLabel label;

            // Only the last row counts as ongoing. When setText adds a row, the previous row shows
            // the finished icon on the next repaint.
            if (row == rowCount - 1)
            {
                panel = m_taskOngoingPanel;
                label = m_taskOngoingLabel;
            }
            else
            {
                panel = m_taskFinishedPanel;
                label = m_taskFinishedLabel;
            }

            label.setText(value.toString());

            return panel;
        }

    }
}
