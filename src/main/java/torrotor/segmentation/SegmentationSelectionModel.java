/*
 * Holds the user's segmentation choices as JavaFX properties: nine boolean options, the upper and
 * lower surface images, and their paths. Each value has a plain getter and a property accessor
 * that returns the live property. UI controls can therefore bind to the same objects the getters
 * read, and any change made through a binding shows up in the getters at once. The two path
 * properties start out null and can only be set through their property accessors.
 */
package torrotor.segmentation;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import sellemex.types.CImage;

public class SegmentationSelectionModel
{

    private SimpleBooleanProperty toothNumber;
    private SimpleBooleanProperty maxillaMandible;
    private SimpleBooleanProperty skull;
    private SimpleBooleanProperty toothSegmentation;
    private SimpleBooleanProperty airwaysSinus;
    private SimpleBooleanProperty mandibularNerves;
    private SimpleBooleanProperty softTissue;
    private SimpleBooleanProperty iosFitting;
    private SimpleBooleanProperty segmentationIosCrowns;
    // to show in viewer if one or two surfaces selected

    private SimpleObjectProperty<CImage> upperSurfaceModel;
    private SimpleObjectProperty<CImage> lowerSurfaceModel;

    private SimpleStringProperty upperSurfacePath;
    private SimpleStringProperty lowerSurfacePath;

    /**
     * Each Boolean is unboxed when its property is created, so passing null for any flag throws
     * NullPointerException.
     */
    public SegmentationSelectionModel(Boolean toothNumber, Boolean maxillaMandible, Boolean skull,
        Boolean toothSegmentation, Boolean airwaysSinus, Boolean mandibularNerves, Boolean softTissue,
        Boolean iosFitting, Boolean segmentationIosCrowns,
        CImage upperSurfaceModel, CImage lowerSurfaceModel)
    {
        this.toothNumber = new SimpleBooleanProperty(toothNumber);
        this.maxillaMandible = new SimpleBooleanProperty(maxillaMandible);
        this.skull = new SimpleBooleanProperty(skull);
        this.toothSegmentation = new SimpleBooleanProperty(toothSegmentation);
        this.airwaysSinus = new SimpleBooleanProperty(airwaysSinus);
        this.mandibularNerves = new SimpleBooleanProperty(mandibularNerves);
        this.softTissue = new SimpleBooleanProperty(softTissue);
        this.iosFitting = new SimpleBooleanProperty(iosFitting);
        this.segmentationIosCrowns = new SimpleBooleanProperty(segmentationIosCrowns);

        // The surface images may be null, and the properties then hold null.
        this.upperSurfaceModel = new SimpleObjectProperty<CImage>(upperSurfaceModel);
        this.lowerSurfaceModel = new SimpleObjectProperty<CImage>(lowerSurfaceModel);

        // Both paths start as null and are filled only through the path property accessors.
        upperSurfacePath = new SimpleStringProperty();
        lowerSurfacePath = new SimpleStringProperty();
    }

    /**
     * The boolean getters box the property's primitive value, so they never return null.
     */
    public Boolean getToothNumber()
    {
        return toothNumber.get();
    }

    public Boolean getMaxillaMandible()
    {
        return maxillaMandible.get();
    }

    public Boolean getSkull()
    {
        return skull.get();
    }

    public Boolean getToothSegmentation()
    {
        return toothSegmentation.get();
    }

    public Boolean getAirwaysSinus()
    {
        return airwaysSinus.get();
    }

    public Boolean getMandibularNerves()
    {
        return mandibularNerves.get();
    }

    public Boolean getSoftTissue()
    {
        return softTissue.get();
    }

    public Boolean getIosFitting()
    {
        return iosFitting.get();
    }

    public Boolean getSegmentationIosCrowns()
    {
        return segmentationIosCrowns.get();
    }

    public CImage getUpperSurfaceModel()
    {
        return upperSurfaceModel.get();
    }

    public CImage getLowerSurfaceModel()
    {
        return lowerSurfaceModel.get();
    }

    public String getUpperSurfacePath()
    {
        return upperSurfacePath.get();
    }

    public String getLowerSurfacePath()
    {
        return lowerSurfacePath.get();
    }

    /**
     * Returns the property object itself rather than a copy, so setting or binding it changes this
     * model directly.
     */
    public SimpleBooleanProperty toothNumberProperty()
    {
        return toothNumber;
    }

    public SimpleBooleanProperty maxillaMandibleProperty()
    {
        return maxillaMandible;
    }

    public SimpleBooleanProperty skullProperty()
    {
        return skull;
    }

    public SimpleBooleanProperty toothSegmentationProperty()
    {
        return toothSegmentation;
    }

    public SimpleBooleanProperty airwaysSinusProperty()
    {
        return airwaysSinus;
    }

    public SimpleBooleanProperty mandibularNervesProperty()
    {
        return mandibularNerves;
    }

    public SimpleBooleanProperty softTissueProperty()
    {
        return softTissue;
    }
    public SimpleBooleanProperty iosFittingProperty()
    {
        return iosFitting;
    }
    public SimpleBooleanProperty segmentationIosCrownsProperty()
    {
        return segmentationIosCrowns;
    }

    /**
     * Live property: replacing the image here also changes what getUpperSurfaceModel returns.
     */
    public SimpleObjectProperty<CImage> upperSurfaceModelProperty()
    {
        return upperSurfaceModel;
    }

    public SimpleObjectProperty<CImage> lowerSurfaceModelProperty()
    {
        return lowerSurfaceModel;
    }
    /**
     * The only way to set the upper path, since the class has no setters.
     */
    public SimpleStringProperty upperSurfacePathProperty()
    {
        return upperSurfacePath;
    }

    /**
     * The only way to set the lower path, the same as for the upper one.
     */
    public SimpleStringProperty lowerSurfacePathProperty()
    {
        return lowerSurfacePath;
    }
}
