/*
 * Builds a JavaFX form inside a Popup that shows and edits one patient's personal data, home
 * address, phone numbers, e-mail and, when enabled, a plan ID. The constructor lays out label and
 * input columns, then fills the inputs either from the given CPatient or from setting defaults for
 * a new one. Saving copies every value into a freshly built Swing RegistrationCardPanel on the
 * Swing event thread, and that panel persists it. On success the patient module is refreshed and
 * the popup hidden on the JavaFX thread. Two flags link the parts: m_Valid, set by the
 * date-of-birth converter, and m_userChangedAddressCountry, set during prefill and by a selection
 * listener; both are read at save time.
 */
package vallanix.patient;

import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Calendar;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.TextAlignment;
import javafx.stage.Popup;
import javafx.util.StringConverter;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.ResLanguage;
import belsatec.tools.FxTools;
import belsatec.tools.UsageTrackingTools;
import belsatec.ui.LimitedTextField;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.ResCountry;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.TextTool;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import solmetra.iclient.IPatientModule;
import solmetra.types.CPatient;
import solmetra.melmetra.Address;
import solmetra.melmetra.Person;
import solmetra.melmetra.PersonAttrib;

/**
 * JavaFX Panel to display personal information for patients
 */
public class PersonInfoFx extends VBox {

    /**
     * Application handle used for the resource and imaging proxies, the current user and patient,
     * module switching and the patient module service.
     */
    IRxApplication m_App;

    /**
     * Null means a new patient. It decides whether the card edits an existing record and whether a
     * successful save switches to the "Files" module.
     */
    CPatient m_CPatient;

    // general column
    TextField firstr;
    TextField lastr;
    TextField idr;
    DatePicker dobr;
    TextField titler;
    TextArea comments;
    CheckBox free;
    ComboBox<String> genderd;
    ComboBox<String> nationalityd;
    ComboBox<String> languaged;
    TextField occupationr;
    TextField ssnr;

    // address column
    TextField add1r;
    TextField add2r;
    TextField postalr;
    TextField cityr;
    TextField stater;
    ComboBox<String> countryd;

    // contact column
    TextField mobiler;
    TextField otherr;
    TextField emailr;

    /**
     * Created only when setting 65 equals 1; otherwise it stays null, and both the prefill and
     * setHiddenAttributes check for that.
     */
    TextField rfidr;

    /**
     * Read from setting 52 (default 0). It is passed to getDispID when filling idr, and on save it
     * picks the person field that receives idr's text: 1 writes field 4, 0 writes field 2, and any
     * other value writes no ID.
     */
    int pidUsage;

    /**
     * Hidden by the close and cancel buttons, and after a successful save.
     */
    Popup m_Parent;

    /**
     * Cleared by the date converter when the typed date cannot be parsed or lies in the future.
     * saveNewPatient then skips onSavePatient entirely, so the popup stays open.
     */
    boolean m_Valid = true;

    /**
     * Once true, the selected country index is always sent on save, even with every address line
     * empty.
     */
    private boolean m_userChangedAddressCountry = false;

    /**
     * Constructor
     *
     * Displays the Pane
     * @param app A reference to the application
     * @param pat Personal information, null for new
     */
    public PersonInfoFx (Popup parent, IRxApplication app, CPatient pat)
    {
        // Sets 12 px spacing between the three stacked rows: title, columns and buttons.
        super(12);
        m_App = app;
        m_CPatient = pat;
        pidUsage = RxSettings.getGN(52, 0);
        m_Parent = parent;
        // set background and stuff
        this.setStyle("-fx-padding:10 10 24 24;-fx-background-color:white;-fx-background-radius:4;-fx-border-color:grey2;" +
                "-fx-border-radius:4;-fx-effect: dropshadow(two-pass-box, rgba(57, 93, 157, 0.19), 21, 0.0, 7, 6);");

        // ********* Top row with close button ************
        Label pil = new Label(ResResource.L_PERSONAL_INFORMATION);
        pil.setId("hero-label");
        pil.setPadding(new Insets(6, 800, 0, 0));
        Button buttonClose = FxTools.createImageButton("i_image_close_primary.png",
                "i_image_close_selected.png");
        UsageTrackingTools.register(buttonClose, "RxText.CLOSE");
        // Closing only hides the popup; nothing typed is written anywhere.
        buttonClose.setOnAction(event -> parent.hide());
        HBox.setHgrow(pil, Priority.ALWAYS);
        HBox title = new HBox(0, pil, buttonClose);
        this.getChildren().add(title);

        // left part - general information

        boolean createPIN =  (1 == RxSettings.getGN(102, 1));
        // Label for ssn, could be other identification but changes GUI label normally
        String pinLabel = RxSettings.getGS(104, "");
        // A null or blank setting 104 falls back to "SSN" as the label text for the identification
        // field.
        if (pinLabel == null || pinLabel.trim().length()<1)
        {
            pinLabel = "SSN";
        }

        // first column
        getInputLabel(" "); // Empty label placeholder for GUI layout
        getInputLabel(" "); // Empty label placeholder for GUI layout
        Label firstn = getInputLabel(ResourceLabels.L_FirstName);
        Label lastn = getInputLabel(ResourceLabels.L_LastName);
        Label idn = getInputLabel(ResResource.L_PERSON_ID);
        Label dobn = getInputLabel(ResourceLabels.L_DateOfBirth);
        Label titlen = getInputLabel(ResourceLabels.L_Title);
        Label gendern = getInputLabel(ResourceLabels.L_Gender);
        Label nationalityn = getInputLabel(ResourceLabels.L_Nationality);
        Label languagen = getInputLabel(ResourceLabels.L_LanguageID);
        Label occupation = getInputLabel(ResourceLabels.L_Occupation);
        Label ssnn = getInputLabel(pinLabel);

        // Red asterisks follow the ID, first name and last name labels only.
        Label star1 = new Label("*");
        star1.setStyle("-fx-text-fill:red;");
        Label star2 = new Label("*");
        star2.setStyle("-fx-text-fill:red;");
        Label star3 = new Label("*");
        star3.setStyle("-fx-text-fill:red;");

        HBox t1 = new HBox(0, idn, star1);
        HBox t2 = new HBox(0, firstn, star2);
        HBox t3 = new HBox(0, lastn, star3);
        t1.setAlignment(Pos.CENTER_RIGHT);
        t2.setAlignment(Pos.CENTER_RIGHT);
        t3.setAlignment(Pos.CENTER_RIGHT);
        // Labels pair with inputs by position, so this order (ID, first, last, title, birth date,
        // ...) must match infobox2. The label column uses spacing 28 and the input column 14, so
        // changing one column's spacing or padding shifts the rows out of line.
        VBox infobox1 = new VBox(28, t1,t2,t3, titlen, dobn, gendern, nationalityn, languagen, occupation, ssnn);
        infobox1.setAlignment(Pos.TOP_RIGHT);
        infobox1.setPadding(new Insets(42,0,0,0)); // Offset needed to wait for TOP line

        // Section Title "General" above the input fields
        Label column_title_left = getColumnTitle(ResResource.L_GENERAL);

        // Fill the UI text fields with values from a given patient
        String firsts = null;
        String titles = null;
        String lasts = null;
        String ids = null;
        LocalDate dobld = null;
        String com = null;
        Integer fa = null;
        if(pat!=null)
        {
            firsts = pat.getFirstName();
            titles = pat.getTitle();
            lasts = pat.getLastName();
            // The shown ID depends on pidUsage, the same value that chooses the target field when
            // saving.
            ids = pat.getDispID(pidUsage);
            int dob = pat.getBirthDateAsInt();
            // Only a positive stored value produces a date; 0 leaves the picker empty.
            if(dob>0)
            {
                // Worked example: t = {1980, 4, 15} becomes LocalDate 1980-05-15 after the month
                // shift below.
                int[] t = RxTimeTools.dateArrFromInt(dob);
                // month in the array is zero based
                dobld = LocalDate.of(t[0], t[1] + 1, t[2]);
            }
            // Attribute 31 fills the comments area and attribute 32 drives the free-access
            // checkbox.
            com  = pat.getAttribString(31);
            fa = pat.getAttribInteger(32);
        }

        firstr = new LimitedTextField(firsts, 64);
        UsageTrackingTools.setOnlyIdForRobot(firstr, "ResourceLabels.L_FirstName");
        lastr = new LimitedTextField(lasts, 64);
        UsageTrackingTools.setOnlyIdForRobot(lastr, "ResourceLabels.L_LastName");
        idr = new LimitedTextField(ids, 64); // PatientID length independant from patientnumeric attribute length
        UsageTrackingTools.setOnlyIdForRobot(idr, "ResResource.L_PERSON_ID");

        // Show date of birth input to user in local user format
        dobr = new DatePicker(dobld);
        UsageTrackingTools.setOnlyIdForRobot(dobr, "ResourceLabels.L_DateOfBirth");
        // The picker's original converter is captured before it is replaced, so the custom
        // toString can still delegate formatting to it.
        StringConverter<LocalDate> defaultConverter = dobr.getConverter();
        dobr.setConverter(new StringConverter<LocalDate>() {
            // Matches runs of the letters y or u in the locale pattern, so any year width becomes
            // "yyyy" and four-digit years parse.
            final String yearRegEx = "([y|u]{1,})";
            final DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
            // The pattern comes from the default locale's SHORT date format; the cast expects a
            // SimpleDateFormat from getDateInstance.
            final String pattern = ((SimpleDateFormat) dateFormatter).toPattern();
            // This fixed suffix is removed from the parse pattern, the prompt text and the
            // displayed text alike.
            String weirdString = " \u00d0\u00b3.";

            // Parse pattern derived from the locale pattern. For a short pattern like "M/d/yy" the
            // result is "M/d/yyyy", with quotes and the suffix removed.
            final DateTimeFormatter dateTimeFormatter = DateTimeFormatter
                    .ofPattern(pattern.replaceAll(yearRegEx, "yyyy").replace("'", "").replace(weirdString, ""));
            {
                // Instance initializer, run once when the converter is built. It shows the same
                // layout as the parse pattern, lowercased, with y, m and d swapped for the
                // localized year, month and day characters.
                String promptText = pattern
                        .toLowerCase()
                        .replaceAll(yearRegEx, "yyyy")
                        .replace("y", ResourceLabels.L_Year_Char.toString())
                        .replace("m", ResourceLabels.L_Month_Char.toString())
                        .replace("d", ResourceLabels.L_Day_Char.toString())
                        .replace("'", "")
                        .replace(weirdString, "");
                dobr.setPromptText(promptText);
            }

            @Override
            public String toString(LocalDate date) {
                try {
                    // Displayed text gets the same quote and suffix removal as the parse pattern.
                    return defaultConverter.toString(date).replace("'", "").replace(weirdString, "");// necessarily correction

                } catch (DateTimeParseException ex) {
                    RxLogWriter.LOG.info("Date of birth invalid format");
                    RxLogWriter.LOG.debug(ex.getMessage());
                    return null;
                }
            }

            @Override
            public LocalDate fromString(String string) {
                try {
                    // Reset on every parse, so a later empty or valid entry clears an earlier
                    // failure.
                    m_Valid = true;
                    // An empty field counts as valid and means no birth date; save then leaves the
                    // card's date untouched.
                    if (string == null || string.isEmpty()) {
                        return null;
                    }
                    LocalDate date = LocalDate.parse(string, dateTimeFormatter);

                    //date of birth cannot be in the future
                    LocalDate today = LocalDate.now();
                    // isAfter is strict, so today's date is accepted and only tomorrow or later is
                    // rejected.
                    if(date.isAfter(today)) {
                        // Thrown so that future dates go through the same warning, flag and log
                        // path as unparseable text.
                        throw new ParseException("Date cannot be in the future", 0);
                    }
                    return date;

                } catch (DateTimeParseException | ParseException ex) {
                    // the field is not reset to allow correction
                    SwingUtilities.invokeLater(() ->
                            JOptionPane.showMessageDialog(null, RxText.E_INVALID_FORMAT, ResourceLabels.L_DateOfBirth, JOptionPane.WARNING_MESSAGE)
                    );
                    // The warning dialog is queued on the Swing event thread because JOptionPane
                    // is a Swing component. The flag stays false until a later parse succeeds.
                    m_Valid = false;
                    RxLogWriter.LOG.info("Date of birth invalid format");
                    RxLogWriter.LOG.debug(ex.getMessage());
                    return null;
                }
            }
        });

        titler = new LimitedTextField(titles, 64);
        UsageTrackingTools.setOnlyIdForRobot(titler, "ResourceLabels.L_Title");
        genderd = new ComboBox<>();
        UsageTrackingTools.setOnlyIdForRobot(genderd, "ResourceLabels.L_Gender");
        genderd.setPromptText(RxText.L_SELECT);
        // Save copies the selected index straight into the Swing gender combo. The order of
        // GENDER_STRINGS must therefore match the gender code tables used in prefill and the Swing
        // combo's items.
        ObservableList<String> items =FXCollections.observableList(Arrays.asList(ResResource.GENDER_STRINGS));
        genderd.setItems(items);
        genderd.setPrefWidth(144); // Avoid the default (?) length, height  to perfectly fit the other text fields in the right column of the sheet
        nationalityd = new ComboBox<>();
        UsageTrackingTools.setOnlyIdForRobot(nationalityd, "ResourceLabels.L_Nationality");
        nationalityd.setPromptText(RxText.L_SELECT);
        // Same index coupling: COUNTRY_STRINGS positions must line up with COUNTRY_CODES and with
        // the Swing nationality combo.
        ObservableList<String> items2 = FXCollections.observableList(Arrays.asList(ResCountry.COUNTRY_STRINGS));
        nationalityd.setItems(items2);
        nationalityd.setPrefWidth(144); // Avoid the default (?) length, height to perfectly fit the other text fields in the right column of the sheet
        languaged = new ComboBox<>();
        UsageTrackingTools.setOnlyIdForRobot(languaged, "ResourceLabels.L_LanguageID");
        languaged.setPromptText(RxText.L_SELECT);
        // LANGUAGE_STRINGS positions must line up with LANGUAGE_CODES and with the Swing language
        // combo.
        ObservableList<String> items3 = FXCollections.observableList(Arrays.asList(ResLanguage.LANGUAGE_STRINGS));
        languaged.setItems(items3);
        languaged.setPrefWidth(144); // Avoid the default (?) length, height to perfectly fit the other text fields in the right column of the sheet
        // Limited to 50 characters and created empty; for an existing patient the text is set
        // later from the Person record.
        occupationr = new LimitedTextField(50);
        UsageTrackingTools.setOnlyIdForRobot(occupationr, "ResourceLabels.L_Occupation");
        // Plain field with no length limit.
        ssnr = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(ssnr, "SocialSecurityNumber");
        if(!createPIN)
        {
            // Hiding only affects display: save always copies ssnr's text to person field 28.
            ssnr.setVisible(false);
            ssnn.setVisible(false);
        }
        Label column_comments_left = getColumnTitle(ResResource.L_REG_COMMENTS);
        comments = new TextArea(com);
        UsageTrackingTools.setOnlyIdForRobot(comments, "ResResource.L_REG_COMMENTS");
        comments.setPrefWidth(304);
        comments.setPrefHeight(80);
        free = new CheckBox(ResResource.L_FREE_ACCESS);
        UsageTrackingTools.register(free, "ResResource.L_FREE_ACCESS");
        // Checked only for a non-null, non-zero attribute 32; a missing attribute or 0 leaves it
        // unchecked.
        free.setSelected(fa != null && fa != 0);
        VBox comment_box = new VBox(5, column_comments_left, comments, free);
        comment_box.setPadding(new Insets(22,0,0,0)); //  Offset needed to wait for TOP line

        // Assemble left column from title and UI elements
        VBox infobox2 = new VBox(14,column_title_left, idr, firstr, lastr, titler, dobr, genderd, nationalityd, languaged, occupationr, ssnr, comment_box);
        // The comments box is the last child, so it sits below the identification field.
        infobox2.setAlignment(Pos.TOP_LEFT);
        // The 100x100 size matches the fixed frame that setPatientImage draws into.
        Canvas image = new Canvas(100, 100);
        HBox imagebox = new HBox(image);
        UsageTrackingTools.setOnlyIdForRobot(imagebox, "PersonInfo_AddPhoto");
        imagebox.setAlignment(Pos.TOP_RIGHT); // Place "Add photo" in the top right corner
        GraphicsContext gc = image.getGraphicsContext2D();
        imagebox.setPadding(new Insets(40,0,0,0));
        HBox infobox_left = new HBox(26, infobox1, infobox2, imagebox);
        // Draws the stored photo, or the two-line add-photo text when there is none.
        setPatientImage(pat != null ? pat.getPatientImage() : null, gc);

        // Import a photo on mouse click
        imagebox.setOnMouseClicked(event -> {
            // A new patient has no record to attach a photo to yet, so clicks do nothing until the
            // patient is saved.
            if(pat==null)
            {
                RxLogWriter.LOG.debug("PersonInfoFx:adding image to not inserted patient not yet supported");
                return;
            }
            // The registration card is Swing, so it is built on the Swing thread. The patient is
            // set before the import so the photo goes to that record.
            SwingUtilities.invokeLater(() -> {
                // Create and use a registration card to display a popup to handle the input of the photo
                RegistrationCardPanel m_RegistrationPanel = new RegistrationCardPanel(m_App,
                        m_App.getResourceProxy(), m_App.getImagingProxy(), true, null);
                m_RegistrationPanel.setUser(m_App.getCurrentUser(), null);
                m_RegistrationPanel.setPatient(pat);
                // Call method through card
                m_RegistrationPanel.m_InputPanelPhoto.onImportImage();
                // Reuse imported image to update UI
                if(m_RegistrationPanel.m_InputPanelPhoto.m_photoPanel.getImage()!=null)
                {
                    // The photo the card imported is read back and drawn onto the canvas, so no
                    // reload is needed.
                    BufferedImage pi = m_RegistrationPanel.m_InputPanelPhoto.m_photoPanel.getImage().getImage();
                    setPatientImage(pi, gc);
                }
            });
        });

        // Setting 101 controls whether the state row is shown; setting 65 controls the plan ID row
        // and whether rfidr exists at all.
        boolean createState = (1 == RxSettings.getGN(101, 1));
        boolean showPlanID = (RxSettings.getGN(65, 0) == 1);

        // Label for state, could be other term but changes GUI label normally
        String stateLabel = RxSettings.getGS(103, "");
        // A null or blank setting 103 falls back to the default state label.
        if (stateLabel == null || stateLabel.trim().length()<1)
        {
            stateLabel = ResResource.L_STATE;
        }

        // right part 1 - address
        Label add1n = getInputLabel(ResourceLabels.L_AddressLine1);
        Label add2n = getInputLabel(ResourceLabels.L_AddressLine2);
        Label postaln = getInputLabel(ResourceLabels.L_PostalCode);
        Label cityn = getInputLabel(ResourceLabels.L_City);
        Label staten = getInputLabel(stateLabel);
        Label countryn = getInputLabel(ResourceLabels.L_CountryCode);

        // right part 2 - phones and email
        Label mobilen = getInputLabel(ResResource.L_PHONE_MOBILE);
        Label othern = getInputLabel(ResResource.L_PHONE_HOME);
        Label emailn = getInputLabel(ResResource.L_EMAIL);
        // These label orders must match infobox4_r (address) and infobox5_r (contact), row for
        // row.
        VBox infobox1_r = new VBox(28, add1n, add2n, postaln, cityn, staten, countryn );
        VBox infobox2_r = new VBox(28, mobilen, othern, emailn);
        infobox1_r.setAlignment(Pos.TOP_RIGHT);
        infobox1_r.setPadding(new Insets(42,0,0,0)); //  Offset needed to wait for TOP line
        infobox2_r.setAlignment(Pos.TOP_RIGHT);
        infobox2_r.setPadding(new Insets(14,0,0,0)); //  Offset needed to wait for TOP line

        // Section Title "Address" above the Edit fields
        Label column_title_right = getColumnTitle(ResResource.L_REG_ADDRESS);

        // Plan ID label only when enabled
        VBox infobox3_r = null;
        // The extra plan ID label group and the spacing of 64 between groups mirror infobox7_r, so
        // the labels and inputs stay level.
        if(showPlanID){
            Label rfidn = getInputLabel(ResBase.L_PLANID);
            VBox infobox8_r = new VBox(28, rfidn);
            infobox8_r.setAlignment(Pos.TOP_RIGHT);
            infobox8_r.setPadding(new Insets(14,0,0,0)); //  Offset needed to wait for TOP line
            infobox3_r = new VBox(64,infobox1_r, infobox2_r, infobox8_r);
        }
        else{
            infobox3_r = new VBox(64,infobox1_r, infobox2_r);
        }
        infobox3_r.setAlignment(Pos.TOP_RIGHT);

        // Right part 1 - address - UI edit elements
        add1r = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(add1r, "ResourceLabels.L_AddressLine1");
        add2r = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(add2r, "ResourceLabels.L_AddressLine2");
        postalr = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(postalr, "ResourceLabels.L_PostalCode");
        cityr = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(cityr, "ResourceLabels.L_City");
        stater = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(stater, "ResResource.L_STATE");
        countryd = new ComboBox<>();
        UsageTrackingTools.setOnlyIdForRobot(countryd, "ResourceLabels.L_CountryCode");
        countryd.setPromptText(RxText.L_SELECT);
        ObservableList<String> items4 =FXCollections.observableList(Arrays.asList(ResCountry.COUNTRY_STRINGS));
        countryd.setItems(items4);
        countryd.setPrefWidth(144); // Avoid the default (?) length, height  to perfectly fit the other text fields in the right column of the sheet

        // Right part 2 - phone and email - UI edit elements
        mobiler = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(mobiler, "ResResource.L_PHONE_MOBILE");
        otherr = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(otherr, "ResResource.L_PHONE_HOME");
        emailr = new TextField();
        UsageTrackingTools.setOnlyIdForRobot(emailr, "ResResource.L_EMAIL");
        emailr.setPrefWidth(304);
        // The state field is hidden, but its text is still copied to address field 15 on save.
        if(!createState)
        {
            staten.setVisible(false);
            stater.setVisible(false);
        }

        VBox infobox4_r = new VBox(14, column_title_right, add1r, add2r, postalr, cityr, stater, countryd );
        infobox4_r.setAlignment(Pos.TOP_LEFT);
        VBox infobox5_r = new VBox(14, mobiler, otherr, emailr);
        infobox5_r.setAlignment(Pos.TOP_LEFT);

        // Right part 3 - RFID input
        VBox infobox9_r = null;

        VBox infobox7_r = null;
        if(showPlanID){
            rfidr = new TextField();
            // Normalization runs only on the action event (Enter). Text typed without pressing
            // Enter is saved exactly as entered.
            rfidr.setOnAction(event -> {
                String text = TextTool.convertRFIDInCaseofHexAndWhitespace(rfidr.getText());
                rfidr.setText(text.toLowerCase());
            });
            infobox9_r = new VBox(14, rfidr);
            infobox9_r.setAlignment(Pos.TOP_LEFT);
            // The RFID input box sits third, level with the plan ID label group.
            infobox7_r = new VBox(64, infobox4_r, infobox5_r, infobox9_r);
        }else{
            infobox7_r = new VBox(64, infobox4_r, infobox5_r);
        }

        infobox7_r.setAlignment(Pos.TOP_LEFT);
        HBox infobox_right = new HBox(26, infobox3_r, infobox7_r);
        // The left column holds general data, comments and the photo; the right column holds
        // address, contact and plan ID.
        HBox columns = new HBox(60, infobox_left, infobox_right);
        columns.setPadding(new Insets(0,14,0,0));


        this.getChildren().add(columns);
        // ******* Initial values, predefined *****

        // Set initial values to UI elements when available or set defaults otherwise
        if(pat!=null)
        {
            // Add details
            Person person = pat.getPerson();

            // Set gender, function dependency on Vet or not
            if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
                // The veterinary property chooses which code table maps the stored gender to a
                // combo index.
                UITools.setComboBoxSelection(genderd,
                        ResResource.GENDER_CODES_VET, person.getGender());
            } else {
                UITools.setComboBoxSelection(genderd,
                        ResResource.GENDER_CODES, person.getGender());
            }

            // Set nationality ComboBox
            String strNationality = person.getNationality();
            // A missing nationality falls back to setting 61. The same value also becomes the
            // country default when no address is stored.
            if(strNationality == null)
            {
                strNationality = RxSettings.getGS(61, "");
            }
            UITools.setComboBoxSelection(nationalityd,
                    ResCountry.COUNTRY_CODES, strNationality);

            // Set Language
            String strLanguage = person.getLanguageID();
            if(strLanguage == null)
            {
                strLanguage = RxSettings.getGS(60, "");
            }

            // Set language of patient person
            UITools.setComboBoxSelection(languaged,
                    ResLanguage.LANGUAGE_CODES, strLanguage);

            // Set nationality of patient person
            UITools.setComboBoxSelection(nationalityd,
                    ResCountry.COUNTRY_CODES, strNationality);

            // Set Language of patient person
            UITools.setComboBoxSelection(languaged,
                    ResLanguage.LANGUAGE_CODES, strLanguage);

            // Set Userinput, no constraint checking here
            occupationr.setText(person.getOccupation());
            // Attribute 106 fills the identification field; save writes it back through person
            // field 28.
            ssnr.setText(pat.getAttribString(106));

            // Address index 1 fills the address inputs. When it is absent, only the country is
            // preset.
            Address add2 = pat.getAddress(1);
            if(add2!=null)
            {
                add1r.setText(add2.getAddressLine1());
                add2r.setText(add2.getAddressLine2());
                postalr.setText(add2.getPostalCode());
                cityr.setText(add2.getCity());
                stater.setText(add2.getAreaID());
                UITools.setComboBoxSelection(countryd,
                        ResCountry.COUNTRY_CODES, add2.getCountryCode());
                // A stored address counts as an explicit country choice, so save keeps sending its
                // country even if every address line is later cleared.
                m_userChangedAddressCountry = true; // address country already stored
            }
            else{
                // This country is only a display default. The flag stays false, so unless the user
                // changes the country or types address text, useAddressCountryCode sends -1.
                UITools.setComboBoxSelection(countryd,
                        ResCountry.COUNTRY_CODES, strNationality);
            }

            // Attributes 12, 10 and 20 fill mobile, other phone and e-mail. Save writes them back
            // through contact fields 2, 0 and 5.
            mobiler.setText(pat.getAttribString(12));
            otherr.setText(pat.getAttribString(10));
            emailr.setText(pat.getAttribString(20));
            if (rfidr != null){
                // Attribute 303 is the plan ID; a missing value shows as an empty field.
                String patientRfid = pat.getAttribString(303);
                rfidr.setText(patientRfid != null ? patientRfid : "");
            }
        }
        else // No Patient record given
        {
            // preset defaults
            String strNationality = RxSettings.getGS(61, "");
            // A new patient gets setting 61 as both nationality and address country; the flag
            // stays false here too.
            UITools.setComboBoxSelection(nationalityd,
                    ResCountry.COUNTRY_CODES, strNationality);

            UITools.setComboBoxSelection(countryd,
                    ResCountry.COUNTRY_CODES, strNationality);

            String strLanguage = RxSettings.getGS(60, "");
            // Setting 60 supplies the default language for a new patient.
            UITools.setComboBoxSelection(languaged,
                    ResLanguage.LANGUAGE_CODES, strLanguage);
        }
        //***** Cancel/Save Buttons *****
        Node[] closers = FxTools.createActionButton(RxText.L_SAVE);
        // Index 1 of createActionButton's result is cast to Button and wired; index 0 is the node
        // placed in the button row.
        UsageTrackingTools.setOnlyIdForRobot((Button)closers[1],"RxText.L_SAVE");
        UsageTrackingTools.register((Button)closers[1],"RxText.L_SAVE");
        // Save the patient
        ((Button)closers[1]).setOnAction(event -> saveNewPatient());
        Button cancel = new Button(RxText.L_CANCEL);
        UsageTrackingTools.setOnlyIdForRobot(cancel,"RxText.L_CANCEL");
        UsageTrackingTools.register(cancel,"RxText.L_CANCEL");
        // Cancel does the same as the close icon: it hides the popup without saving.
        cancel.setOnAction(event -> parent.hide());
        HBox bottom = new HBox(16, cancel, closers[0]);
        bottom.setAlignment(Pos.CENTER_RIGHT);
        bottom.setPadding(new Insets(0,14,0,0));
        this.getChildren().add(bottom);

        // If user has changed the country code, do not modify the field
        // Once changed, always prefer new selected value
        countryd.getSelectionModel().selectedIndexProperty().addListener(
                (observable, oldVal, newVal) -> {
                    // The listener is attached after all prefill, so the selections made above
                    // never set the flag. Any later index change sets it, and nothing resets it.
                    if(oldVal!=newVal)
                    {
                        RxLogWriter.LOG.debug("Coyntry code changed to "+newVal);
                        m_userChangedAddressCountry = true;
                    }
                }
        );
    }

    /**
     * Draw image onto canvas
     * @param pi BufferedImage from AWT
     * @param gc GraphicsContext on Canvas
     */
    private void setPatientImage(BufferedImage pi, GraphicsContext gc)
    {
        // The frame is a fixed 100x100. The placeholder's two text lines are centred at y=44 and
        // y=62.
        double xPos = 0, yPos = 0, width = 100, height = 100; // Dimension of frame
        double vPos = 44;
        double vSpacer = 18;


        // ******* clear canvas *****
        gc.setFill(Color.WHITE); // Background for "Add photo"
        // Filling the frame first wipes any earlier photo or placeholder before redrawing.
        gc.fillRect(xPos, yPos, width, height);

        if(pi==null)
        {
            // No image, use label instead
            gc.setFill(Color.web("rgba(16, 32, 39, 0.87)")); // 87% black
            gc.setTextAlign(TextAlignment.CENTER);
            gc.setTextBaseline(VPos.CENTER);
            gc.fillText(RxText.L_ADD, width / 2, vPos);
            gc.fillText(RxText.L_PHOTO,  width / 2, (vPos + vSpacer));
            return;
        }

        // Calculate image correction factors
        double wscale = 1.0, hscale = 1.0;
        // The longer side is scaled to 100 and the aspect ratio is kept. Example: 400x200 gives
        // scale 0.25, drawn at 100x50 with px=0, py=25. A 300x300 image takes the else branch and
        // is drawn at 100x100 at 0,0.
        if(pi.getWidth() > pi.getHeight())
        {
            // Scale factor to have image width equal frame size
            wscale = width / pi.getWidth();
            // keep aspect ratio as needed
            hscale = wscale;
        }
        else
        {
            hscale = height / pi.getHeight();
            // keep aspect ratio as needed
            wscale = hscale;
        }
        // Translation compensation to center the real image area
        double px = (width - pi.getWidth()* wscale)/ 2, py = (height - pi.getHeight()* hscale)/2;
        // Show minimized image
        gc.drawImage(SwingFXUtils.toFXImage(pi, null),
                // Compensate for scaling and translation of real image area
                px, py, pi.getWidth() * wscale, pi.getHeight() * hscale
        );
    }


    /**
     * Utility method to guarantee consistent formatting
     * Column title like "General" or "Address"
     * @param text Title
     * @return Label ready to use
     */
    public static Label getColumnTitle(String text)
    {
        // In larger font, dark gray
        Label column_title_left = new Label(text);
        // Column titles use 54% black text at size 18, lighter and larger than input labels.
        column_title_left.setTextFill(Color.web("rgba(16, 32, 39, 0.54)")); // 54% black
        // Set font directly
        column_title_left.setStyle("-fx-font-family:\"Roboto Medium\";" +
                "-fx-font-size:18;");
        return column_title_left;
    }

    /**
     * Utility method to guarantee consistent formatting
     * Label above an input field
     * @param text Text of label
     * @return Label ready to use
     */
    public static Label getInputLabel(String text)
    {
        // Create Label from string and set formatting
            Label firstn = new Label(text);
            // Input labels use 87% black text in the same font family as the column titles.
            firstn.setTextFill(Color.web("rgba(16, 32, 39, 0.87)")); // 87% black
            firstn.setStyle("-fx-font-family:\"Roboto Medium\";");
            return firstn;
    }

    /**
     * Create a new or modify a patient (depending of existence of associated CPatient)
     */
    private void saveNewPatient(){
        // The date value is read before the hand-off to the Swing thread; the runnable captures it
        // as ld.
        LocalDate ld = dobr.getValue();

        // Use the registration card to save
        SwingUtilities.invokeLater(() -> {
            // A new card is built for every save attempt. Without setPatient it creates a new
            // patient; with it, it edits m_CPatient.
            RegistrationCardPanel rcp = new RegistrationCardPanel(m_App,
                    m_App.getResourceProxy(), m_App.getImagingProxy(), false, null);
            if(m_CPatient!=null)
            {
                rcp.setPatient(m_CPatient); // Allow edit of existing Patient via CPatient
            }
            rcp.setUser(m_App.getCurrentUser(), null);

            // Persons
            InputPanelPerson ipp = rcp.m_PanelPersonInput;
            // The numeric indices address fields inside InputPanelPerson: 10 first name, 13 last
            // name, 9 title, 24 occupation, 28 identification.
            ipp.setFieldText(10, firstr.getText());
            ipp.setFieldText(13, lastr.getText());
            ipp.setFieldText(9, titler.getText());
            ipp.setFieldText(24, occupationr.getText());
            ipp.setFieldText(28, ssnr.getText());

            // workaround to set selected index of combobox
            ipp.m_comboGender.setSelectedIndex(genderd.getSelectionModel().getSelectedIndex());
            // Indices copy across unchanged, so -1 (nothing selected) reaches the Swing combo
            // as-is.
            ipp.m_comboLanguage.setSelectedIndex(languaged.getSelectionModel().getSelectedIndex());
            ipp.m_comboNationality.setSelectedIndex(nationalityd.getSelectionModel().getSelectedIndex());

            // Contact
            InputPanelContact ipc = rcp.m_PanelContactInput;
            // Contact fields: 0 other phone, 2 mobile, 5 e-mail.
            ipc.setFieldText(0, otherr.getText());
            ipc.setFieldText(2, mobiler.getText());
            ipc.setFieldText(5, emailr.getText());

            // Address
            InputPanelAddress ipa = rcp.m_PanelHomeAddressInput;
            // Address fields: 9 and 10 lines one and two, 13 postal code, 14 city, 15 state.
            ipa.setFieldText(9, add1r.getText());
            ipa.setFieldText(10, add2r.getText());
            ipa.setFieldText(13, postalr.getText());
            ipa.setFieldText(14, cityr.getText());
            ipa.setFieldText(15, stater.getText());

            // Workaround
            int countryCodeIndex = useAddressCountryCode()? countryd.getSelectionModel().getSelectedIndex(): -1;
            // Index -1 clears the country when useAddressCountryCode reports no address data, so a
            // defaulted country alone is not stored.
            ipa.m_comboCountry.setSelectedIndex(countryCodeIndex);

            // Free access and comment
            rcp.m_FreeAccessCheckBox.setSelected(free.isSelected());
            rcp.m_CommentsField.setText(comments.getText());


            // A null date, whether empty or rejected, leaves the card's birth date as the card set
            // it.
            if(ld!=null)
            {
                // Convert via Calendar
                Calendar cal = Calendar.getInstance();
                // Calendar months are zero-based: 1980-05-15 becomes set(1980, 4, 15). The
                // time-of-day fields keep Calendar.getInstance's current values.
                cal.set(ld.getYear(), ld.getMonthValue()-1, ld.getDayOfMonth());
                ipp.m_comboDateOfBirth.setDate(cal);
            }
            // pidUsage 1 and 0 write the ID to different person fields; any other value leaves the
            // ID out.
            if(pidUsage==1)
            {
                ipp.setFieldText(4, idr.getText());
            }
            if(pidUsage==0)
            {
                ipp.setFieldText(2, idr.getText());
            }

            // Hidden attributes are added before onSavePatient runs so they are stored in the same
            // save.
            setHiddenAttributes(rcp);

            // save/modify patient using card implementation directly
            boolean res = m_Valid && rcp.onSavePatient(true);

            // Switch to files on save and only when we know there is a new patient
            // Not required for update or problems
            if (m_CPatient == null && res) {
                // Reached only when m_Valid held and onSavePatient succeeded for a new patient. An
                // invalid date short-circuits the && and skips the save entirely.
                m_App.setSelectedModule("Files",true);
            }

            // On failure nothing is hidden, so the popup stays open with the user's input for
            // correction.
            if(res)
           {
               // Call this from JavaFX Thread to avoid exceptions
               Platform.runLater(
                       () -> {
                           // Runs on the JavaFX thread. It refreshes the module with the
                           // application's current patient and only then hides the popup.
                           IPatientModule pats = (IPatientModule) m_App.getServiceProvider(IPatientModule.class);
                           pats.updatePatient(m_App.getCurrentPatient());
                           // Hide popup if all went fine
                           m_Parent.hide();
                       }
               );
           }
        });
    }

    /**
     * Adds custom fields from this PersonInfoFx to invisible rows to be added in the database when saving
     * @param rcp the RegistrationCardPanel where we save the new patient
     */
    private void setHiddenAttributes(RegistrationCardPanel rcp) {
        // Added only when the plan ID input exists. Its text is stored even when empty, under
        // attribute 303, the same one prefill reads.
        if (rfidr != null) {
            PersonAttrib attrib = new PersonAttrib();
            attrib.setAttribType(303);
            attrib.setStringValue(rfidr.getText());
            rcp.addHiddenAttribute(attrib);
        }
    }

    /**
     * Returns true if the country code of the address should be saved, false otherwise
     * @return true if we should use the countryd's selected combobox index value
     */
    private boolean useAddressCountryCode() {
        // The checks run in order: the flag first, then any non-empty address line, postal code,
        // city or state. Example: a new patient with only the city typed returns true; nothing
        // typed and country untouched returns false, so save sends -1.
        if (m_userChangedAddressCountry) {
            return true;
        }

        if (add1r.getText() != null && add1r.getText().length() > 0) {
            return true;
        }

        if (add2r.getText() != null && add2r.getText().length() > 0) {
            return true;
        }

        if (postalr.getText() != null && postalr.getText().length() > 0) {
            return true;
        }

        if (cityr.getText() != null && cityr.getText().length() > 0) {
            return true;
        }

        if (stater.getText() != null && stater.getText().length() > 0) {
            return true;
        }

        return false;
    }
}
