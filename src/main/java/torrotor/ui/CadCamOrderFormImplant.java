/*
 * Modal dialog for choosing an implant for one indication from a library of implant records, using
 * cascading manufacturer, product line, diameter and model drop-downs plus a free-text
 * description. The constructor first indexes the records into m_implantHashmapDb, going from
 * manufacturer to a (product line, diameter) pair to a list of models. It then builds the widgets
 * from that index and restores any implant already stored on the indication. Item listeners on the
 * drop-downs rebuild each list below them from the index, filtered by the choices above. The OK
 * button writes the current choices back to the indication as a new OrderImplant and closes the
 * dialog.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import belsatec.res.img.ResImg;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import renvitec.res.ImagingLabels;

import torrotor.res.ResImg3D;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.cadcam.Indication;
import sellemex.cadcam.OrderImplant;
import sellemex.cadcam.Tooth;
import sellemex.types.CImplantLib;

public class CadCamOrderFormImplant extends RxDialog {
    
    /**
     * Fixed pixel sizes applied through setSize(Component, Dimension). The row widths are chosen
     * to add up: for example, label 96 + gap 8 + drop-down 320 = 424 pixels for the manufacturer
     * row.
     */
    Dimension DIALOG_DIM = new Dimension(464, 464);
    Dimension DROPDOWN_AREA_DIM = new Dimension(464, 180);
    Dimension DESCRIPTION_AREA_DIM = new Dimension(464, 150);
    Dimension DESCRIPTION_TEXT_DIM = new Dimension(416, 96);

    Dimension DROPDOWN_LARGE_DIM = new Dimension(320, 32);
    /**
     * The diameter row also totals 424 pixels: label 96 + gap 8 + diameter 104 + model label 56 +
     * gap 8 + model 152.
     */
    Dimension DROPDOWN_DIAMETER_DIM = new Dimension(104, 32);
    Dimension DROPDOWN_MODEL_DIM = new Dimension(152, 32);
    Dimension LABEL_DIM = new Dimension(96, 19);
    
    Dimension BUTTON_DIM = new Dimension(104, 32);
    
    TitledGridBagPanel m_dropdownPanel;
    TitledGridBagPanel m_descriptionPanel;

    /**
     * Records passed in by the caller. They may be null or empty, in which case no index is built
     * and the manufacturer list stays empty.
     */
    LinkedList<CImplantLib> m_implantList;
    /**
     * Sorted manufacturer names used as the initial items of m_comboManufacturer. It starts as an
     * empty array so the combo can still be created when there are no records.
     */
    String[] m_manufacturers = {};
    
    JComboBox<String> m_comboManufacturer;
    JComboBox<String> m_comboProductline;
    JComboBox<String> m_comboDiameter;
    JComboBox<String> m_comboModel;
    
    /**
     * Index built by parseImplantLibList, mapping each manufacturer to a map from (product line,
     * diameter) to the models with that pair. It stays null when there are no records, and every
     * lookup checks for that.
     */
    HashMap<String, HashMap<ProductLineDiameterPair, ArrayList<String>>> m_implantHashmapDb;
    
    AbstractButton m_buttonAdd;
    
    JTextArea m_description;
    
    /**
     * Indication being edited: it is read for the preselection and given a new OrderImplant on OK.
     * It may be null, and then OK only closes the dialog.
     */
    Indication m_indication;
    
    public CadCamOrderFormImplant(JDialog owner, List<Tooth> teeth, Indication indication, LinkedList<CImplantLib> implantList) {
        super(owner, ResImg3D.L_IMPLANT_SELECTION + generateTitle(teeth), true, true);
        
        m_implantList = implantList;
        m_indication = indication;
        
        // The index must exist before createGUI, because createDropdownPanel fills the
        // manufacturer combo from m_manufacturers.
        parseImplantLibList();
        createGUI();
        
        // With no index there is nothing to choose, so these drop-downs are disabled. The
        // description can still be edited.
        if (m_implantHashmapDb == null || m_implantHashmapDb.isEmpty()) {
            m_comboManufacturer.setEnabled(false);
            m_comboProductline.setEnabled(false);
            m_comboModel.setEnabled(false);
        }
        
        getContentPane().setMinimumSize(DIALOG_DIM);
        getContentPane().setMaximumSize(DIALOG_DIM);
        getContentPane().setSize(DIALOG_DIM);
        getContentPane().setPreferredSize(DIALOG_DIM);
            
        OrderImplant orderImplant = null;
        if (m_indication != null) {
            orderImplant = m_indication.getOrderImplant();
            if (orderImplant != null) {
                String manufacturer = orderImplant.getImplantManufacturer();
                String productLine = orderImplant.getImplantProductline();
                String model = orderImplant.getImplantModel();
                String description = orderImplant.getImplantDescription();
                
                // Selections are applied top-down. Each setSelectedItem that changes the selection
                // fires the item listeners, which refill the lists below from the index. So the
                // product line and model can only match an item after their parent has been
                // selected.
                m_comboManufacturer.setSelectedItem(manufacturer);
                m_comboProductline.setSelectedItem(productLine);
                m_comboModel.setSelectedItem(model);
                m_description.setText(description);
            }
        }
        
        if (m_implantList == null || m_implantList.isEmpty()) {
            RxLogWriter.LOG.debug("Implant selection: implant list was empty");
        }
        
        // Packing happens after the fixed content size is set, so the window is sized around
        // DIALOG_DIM.
        pack();
        validate();
        
        setLocationRelativeTo(owner);
    }

    /**
     * Static because it is evaluated inside the super constructor call, before the instance
     * exists. It joins the tooth numbers in the current numbering system: teeth 11 and 12 give " -
     * " + L_TOOTH + " 11,12", and an empty list gives an empty suffix.
     */
    private static String generateTitle(List<Tooth> teeth) {
        String title = "";
        if (teeth.size() > 0) {
            title = teeth.stream()
                .map(t -> t.getToothNumberInCurrentSystem())
                .collect(Collectors.joining(","));
            title = " - " + ResImg3D.L_TOOTH + " " + title;
        }
        return title;
    }
    
    /**
     * Left empty on purpose: saving is done by the listener of m_buttonAdd.
     */
    @Override
    protected void onOK() {
        // NOP
    }

    @Override
    protected int getHelpCode() {
        return 0;
    }

    private void createGUI() {
        JPanel basePanel = PanelFactory.createEmptyPanel(1);
        
        m_dropdownPanel = createDropdownPanel();
        basePanel.add(m_dropdownPanel);
        
        m_descriptionPanel = createDescriptionPanel();
        basePanel.add(m_descriptionPanel);
        
        createOkCancelPanel();
        
        m_buttonAdd = ButtonFactory.createGradientButton(RxText.L_OK);
        setSize(m_ButtonCancel, BUTTON_DIM);
        setSize(m_buttonAdd, BUTTON_DIM);
        m_ButtonCancel.setText(ResImg.L_CANCEL);
        // Builds the order from whatever the combos show now, so unselected or blank choices pass
        // through as null or empty strings. Note the constructor argument order: the description
        // comes before the diameter.
        m_buttonAdd.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (m_indication != null) {
                    String manufacturer = (String)m_comboManufacturer.getSelectedItem();
                    String productLine = (String)m_comboProductline.getSelectedItem();
                    String model = (String)m_comboModel.getSelectedItem();
                    String diameter = (String)m_comboDiameter.getSelectedItem();
                    String description = m_description.getText();
                    
                    OrderImplant orderImplant = new OrderImplant(manufacturer, productLine, model, description, diameter);
                    m_indication.setOrderImplant(orderImplant);
                }
                // Closes the dialog whether or not an indication was updated.
                dispose();
            }
        });
        JPanel buttonPanel = PanelFactory.createEmptyPanel(0);
        // Filler 200 + button 104 + gap 8 + button 104 = 416 pixels, the same width as the
        // description text area.
        buttonPanel.add(PanelFactory.createFillerX(200));
        buttonPanel.add(m_buttonAdd);
        buttonPanel.add(PanelFactory.createFillerX(8));
        buttonPanel.add(m_ButtonCancel);
        basePanel.add(PanelFactory.createFillerY(24));
        basePanel.add(buttonPanel);
        
        add(basePanel);
    }
    
    private TitledGridBagPanel createDropdownPanel() {
        m_dropdownPanel = new TitledGridBagPanel(DROPDOWN_AREA_DIM, ResImg3D.L_IMPLANT_LIBRARY, 104, 16, false);
        m_dropdownPanel.setColor(Color.WHITE);
        
        JPanel basePanel = m_dropdownPanel.getSelectionPanelGridbag();
        
        JPanel panel = PanelFactory.createEmptyPanel(1);
        
        // Each row is a right-aligned label, an 8-pixel gap and a combo. Only the manufacturer
        // combo gets items at creation.
        m_comboManufacturer = PanelFactory.createJavaFxStyleComboBox(m_manufacturers);
        setSize(m_comboManufacturer, DROPDOWN_LARGE_DIM);
        m_comboManufacturer.setBackground(Color.WHITE);
        addManufacturerListener(m_comboManufacturer);
        
        JPanel manufPanel = PanelFactory.createEmptyPanel(0);
        JLabel label = new JLabel(ImagingLabels.L_Manufacturer, SwingConstants.RIGHT);
        RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(label);
        setSize(label, LABEL_DIM);
        manufPanel.add(label);
        manufPanel.add(PanelFactory.createFillerX(8));
        manufPanel.add(m_comboManufacturer);
        
        panel.add(manufPanel);
        panel.add(PanelFactory.createFillerY(8));
        
        // Product line, diameter and model start with no items. The tryEnable* methods fill them
        // once a manufacturer is chosen.
        String[] empty = {};
        m_comboProductline = PanelFactory.createJavaFxStyleComboBox(empty);
        setSize(m_comboProductline, DROPDOWN_LARGE_DIM);
        m_comboProductline.setBackground(Color.WHITE);
        addProductLineListener(m_comboProductline);
        
        JPanel productLinePanel = PanelFactory.createEmptyPanel(0);
        label = new JLabel(ImagingLabels.L_ProductLine, SwingConstants.RIGHT);
        RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(label);
        setSize(label, LABEL_DIM);
        productLinePanel.add(label);
        productLinePanel.add(PanelFactory.createFillerX(8));
        productLinePanel.add(m_comboProductline);
        
        panel.add(productLinePanel);
        panel.add(PanelFactory.createFillerY(8));
        
        m_comboDiameter = PanelFactory.createJavaFxStyleComboBox(empty);
        setSize(m_comboDiameter, DROPDOWN_DIAMETER_DIM);
        m_comboDiameter.setBackground(Color.WHITE);
        addDiameterListener(m_comboDiameter);
        
        // The model combo gets no listener, because no other list depends on it.
        m_comboModel = PanelFactory.createJavaFxStyleComboBox(empty);
        setSize(m_comboModel, DROPDOWN_MODEL_DIM);
        m_comboModel.setBackground(Color.WHITE);
        
        label = new JLabel(ImagingLabels.L_Diameter, SwingConstants.RIGHT);
        RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(label);
        setSize(label, LABEL_DIM);
        JPanel diameterModelPanel = PanelFactory.createEmptyPanel(0);
        diameterModelPanel.add(label);
        diameterModelPanel.add(PanelFactory.createFillerX(8));
        diameterModelPanel.add(m_comboDiameter);
        
        label = new JLabel(ImagingLabels.L_Model, SwingConstants.RIGHT);
        RomexisLookAndFeel.setNormalRoboto14FontWeightNormal(label);
        // Narrower label so that the diameter/model row also totals 424 pixels.
        setSize(label, new Dimension(56, 19));
        diameterModelPanel.add(label);
        diameterModelPanel.add(PanelFactory.createFillerX(8));
        diameterModelPanel.add(m_comboModel);
        
        panel.add(diameterModelPanel);
        
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.ipadx = 0;
        c.ipady = 0;
        // A value of 0 equals GridBagConstraints.REMAINDER, so the panel takes the rest of the row
        // and column. With weights of 1.0 and horizontal fill, it stretches across the titled
        // panel and anchors to its top right.
        c.gridheight = 0;
        c.gridwidth = 0;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        basePanel.add(panel, c);
        
        return m_dropdownPanel;
    }
    
    private TitledGridBagPanel createDescriptionPanel() {
        m_descriptionPanel = new TitledGridBagPanel(DESCRIPTION_AREA_DIM, ResImg3D.L_DESCRIPTION, 8, 8, false);
        m_descriptionPanel.setColor(Color.WHITE);
        
        JPanel selectionPanelGridbag = m_descriptionPanel.getSelectionPanelGridbag();
        
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.VERTICAL;
        c.weightx = 0.5;
        c.ipady = 5; // Higher than 0
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 1;
        
        JPanel scrollAreaPanel = PanelFactory.createEmptyPanel(0);
        scrollAreaPanel.setBackground(Color.WHITE);
        
        JScrollPane scrPanel = new JScrollPane();
        m_description = new JTextArea(1, 1);
        scrPanel.getViewport().add(m_description);
        // Horizontal scrolling is turned off, and a vertical bar appears only when the text is
        // taller than the 96-pixel view.
        scrPanel.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Setting all four sizes keeps the scroll pane at 416 x 96 pixels however much text is
        // entered.
        scrPanel.setPreferredSize(DESCRIPTION_TEXT_DIM);
        scrPanel.setMinimumSize(DESCRIPTION_TEXT_DIM);
        scrPanel.setMaximumSize(DESCRIPTION_TEXT_DIM);
        scrPanel.setSize(DESCRIPTION_TEXT_DIM);
        
        scrollAreaPanel.add(scrPanel);
        
        selectionPanelGridbag.add(scrollAreaPanel, c);
        
        return m_descriptionPanel;
    }

    /**
     * Builds m_implantHashmapDb from m_implantList. All four fields are trimmed first, so values
     * that differ only in surrounding spaces land under the same keys. Duplicate records add the
     * same model to a list again; tryEnableModels drops repeats when filling the combo. Example:
     * records (M, P, 4.1, A), (M, P, 4.1, B) and (M, Q, 4.1, A) give M → {(P,4.1) → [A, B],
     * (Q,4.1) → [A]}.
     */
    private void parseImplantLibList() {
        if (m_implantList != null && !m_implantList.isEmpty()) {
            // Parse data into the map
            
            for (CImplantLib implantLib : m_implantList) {
                String manufacturer = implantLib.getManufacturer();
                if (manufacturer != null) {
                    manufacturer = manufacturer.trim();
                }
                String productLine = implantLib.getProductLine();
                if (productLine != null) {
                    productLine = productLine.trim();
                }
                String model = implantLib.getModel();
                if (model != null) {
                    model = model.trim();
                }
                String diameter = implantLib.getPlatformDiameter();
                if (diameter != null) {
                    diameter = diameter.trim();
                }
                
                // Created lazily, so the map stays null when the list has no records.
                if (m_implantHashmapDb == null) {
                    m_implantHashmapDb = new HashMap<>();
                }

                if (!m_implantHashmapDb.containsKey(manufacturer)) {
                    m_implantHashmapDb.put(manufacturer, new HashMap<>());
                }

                HashMap<ProductLineDiameterPair, ArrayList<String>> implants = m_implantHashmapDb.get(manufacturer);

                ProductLineDiameterPair pair = new ProductLineDiameterPair(productLine, diameter);
                // Relies on ProductLineDiameterPair equality, so a new pair with the same strings
                // finds the existing model list instead of adding a second key.
                if (!implants.containsKey(pair)) {
                    implants.put(pair, new ArrayList<>());
                }

                ArrayList<String> modelList = implants.get(pair);
                modelList.add(model);
            }
            
            HashMap<ProductLineDiameterPair, ArrayList<String>> camlog = m_implantHashmapDb.get("CAMLOG");
            
            if (m_implantHashmapDb != null) {
                // Put manufacturers in m_manufacturers
                m_manufacturers = new String[m_implantHashmapDb.keySet().size()];

                int i = 0;
                List<String> sortedManufacturers = new ArrayList<>();
                sortedManufacturers.addAll(m_implantHashmapDb.keySet());
                Collections.sort(sortedManufacturers);
                for (String manu : sortedManufacturers) {
                    m_manufacturers[i] = manu;
                    i++;
                }
            }
        }
    }

    /**
     * A manufacturer change invalidates everything below it, so all three dependent lists are
     * rebuilt in order. Swing calls an ItemListener for both the deselection and the selection, so
     * one change runs the rebuild twice. Clearing and refilling a combo can also fire that combo's
     * own listener.
     */
    protected void addManufacturerListener(JComboBox comboBox) {
        ItemListener listener = new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                RxLogWriter.LOG.debug("manufacturer changed");
                tryEnableProductLines();
                tryEnableDiameters();
                tryEnableModels();
            }         
        };
        comboBox.addItemListener(listener);
    }
    
    /**
     * A product line change refreshes only diameters and models; the product line list itself is
     * kept.
     */
    protected void addProductLineListener(JComboBox comboBox) {
        ItemListener listener = new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                RxLogWriter.LOG.debug("product line changed");
                tryEnableDiameters();
                tryEnableModels();
            }         
        };
        comboBox.addItemListener(listener);
    }
    
    /**
     * A diameter change narrows only the model list.
     */
    protected void addDiameterListener(JComboBox comboBox) {
        ItemListener listener = new ItemListener(){
            @Override
            public void itemStateChanged(ItemEvent e) {
                RxLogWriter.LOG.debug("diameter changed");
                tryEnableModels();
            }         
        };
        comboBox.addItemListener(listener);
    }
    
    /**
     * Refills the product line combo with a leading empty entry, followed by the selected
     * manufacturer's product lines, sorted and with repeats removed. A non-empty diameter
     * selection limits the list to product lines offered in that diameter; an empty or null
     * selection means no filter. An unknown or null manufacturer leaves only the empty entry.
     */
    private void tryEnableProductLines() {
        m_comboProductline.removeAllItems();
        m_comboProductline.addItem("");
        
        String manufacturer = (String)m_comboManufacturer.getSelectedItem();
        String diameter = (String)m_comboDiameter.getSelectedItem();
        
        if (m_implantHashmapDb != null && m_implantHashmapDb.containsKey(manufacturer)) {
            HashMap<ProductLineDiameterPair, ArrayList<String>> implants = m_implantHashmapDb.get(manufacturer);
            if (implants != null) {
                List<String> sortedProductLines = new ArrayList<>();
                for (ProductLineDiameterPair pair : implants.keySet()) {
                    if (diameter != null && diameter.length() > 0 && !pair.getDiameter().equals(diameter)) {
                        continue;
                    }
                    if (sortedProductLines.contains(pair.getProductLine())) {
                        continue;
                    }
                    sortedProductLines.add(pair.getProductLine());
                }
                Collections.sort(sortedProductLines);
                for (String prodLine : sortedProductLines) {
                    m_comboProductline.addItem(prodLine);
                }
            }
        }
    }
    
    /**
     * Mirrors tryEnableProductLines: it lists the selected manufacturer's diameters, narrowed by
     * the product line when one is chosen. Example: keys (P,4.1), (P,5.0) and (Q,4.1) with product
     * line P give "", "4.1", "5.0". With no product line the result is the same, because 4.1 is
     * listed only once.
     */
    private void tryEnableDiameters() {
        m_comboDiameter.removeAllItems();
        m_comboDiameter.addItem("");
        
        String manufacturer = (String)m_comboManufacturer.getSelectedItem();
        String productLine = (String)m_comboProductline.getSelectedItem();
        
        if (m_implantHashmapDb != null && m_implantHashmapDb.containsKey(manufacturer)) {
            HashMap<ProductLineDiameterPair, ArrayList<String>> implants = m_implantHashmapDb.get(manufacturer);
            if (implants != null) {
                List<String> sortedDiameters = new ArrayList<>();
                for (ProductLineDiameterPair pair : implants.keySet()) {
                    if (productLine != null && productLine.length() > 0 && !pair.getProductLine().equals(productLine)) {
                        continue;
                    }
                    if (sortedDiameters.contains(pair.getDiameter())) {
                        continue;
                    }
                    sortedDiameters.add(pair.getDiameter());
                }
                // Sorting is by text, not by number, so "10" would sort before "4.1".
                Collections.sort(sortedDiameters);
                for (String diameter : sortedDiameters) {
                    m_comboDiameter.addItem(diameter);
                }
            }
        }
    }
    
    /**
     * Collects models from every key of the selected manufacturer that passes both the product
     * line and the diameter filter, merging the lists and dropping repeats. Example with the index
     * M → {(P,4.1) → [A, B], (Q,4.1) → [A]}: an empty product line with diameter 4.1 gives "", A,
     * B.
     */
    private void tryEnableModels() {
        m_comboModel.removeAllItems();
        m_comboModel.addItem("");
        
        String manufacturer = (String)m_comboManufacturer.getSelectedItem();
        String productLine = (String)m_comboProductline.getSelectedItem();
        String diameter = (String)m_comboDiameter.getSelectedItem();
        
        if (m_implantHashmapDb != null && m_implantHashmapDb.containsKey(manufacturer)) {
            HashMap<ProductLineDiameterPair, ArrayList<String>> implants = m_implantHashmapDb.get(manufacturer);
            if (implants != null) {
                List<String> sortedModels = new ArrayList<>();
                for (ProductLineDiameterPair pair : implants.keySet()) {
                    if (productLine != null && productLine.length() > 0 && !pair.getProductLine().equals(productLine)) {
                        continue;
                    }
                    if (diameter != null && diameter.length() > 0 && !pair.getDiameter().equals(diameter)) {
                        continue;
                    }
                    ArrayList<String> models = implants.get(pair);
                    for (String modelStr : models) {
                        if (sortedModels.contains(modelStr)) {
                            continue;
                        }
                        sortedModels.add(modelStr);
                    }
                }
                Collections.sort(sortedModels);
                for (String model : sortedModels) {
                    m_comboModel.addItem(model);
                }
            }
        }
    }

    /**
     * Sets preferred, current, minimum and maximum size together, so the component keeps the given
     * size under layout managers that honour any one of them.
     */
    private void setSize(Component component, Dimension size) {
        component.setPreferredSize(size);
        component.setSize(size);
        component.setMinimumSize(size);
        component.setMaximumSize(size);
    }
    
    /**
     * Second-level key of m_implantHashmapDb. Two pairs are equal when both strings match, with
     * nulls comparing equal through Objects, and both belong to the same dialog instance. equals
     * and hashCode must stay consistent for the containsKey/get lookups in parseImplantLibList.
     */
    private class ProductLineDiameterPair {
        private String m_productLine;
        private String m_diameter;
        
        public ProductLineDiameterPair(String m_productLine, String m_diameter) {
            this.m_productLine = m_productLine;
            this.m_diameter = m_diameter;
        }

        public String getProductLine() {
            return m_productLine;
        }

        public String getDiameter() {
            return m_diameter;
        }
        
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The enclosing dialog is folded into the hash to match equals, which also compares
            // it.
            result = prime * result + getEnclosingInstance().hashCode();
            result = prime * result + Objects.hash(m_diameter, m_productLine);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            ProductLineDiameterPair other = (ProductLineDiameterPair) obj;
            if (!getEnclosingInstance().equals(other.getEnclosingInstance())) {
                return false;
            }
            return Objects.equals(m_diameter, other.m_diameter) && Objects.equals(m_productLine, other.m_productLine);
        }

        private CadCamOrderFormImplant getEnclosingInstance() {
            return CadCamOrderFormImplant.this;
        }
    }
}
