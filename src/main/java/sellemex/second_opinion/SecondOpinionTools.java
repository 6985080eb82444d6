/*
 * Turns Second Opinion annotation data stored with an image into drawable SecondOpinionAnnotation
 * objects, and supplies the lookup tables, colour helpers and attribute-ID checks that go with it.
 * The usual path runs in three steps: getSecondOpinionAnnotationsFromDB reads the zipped binary
 * held under attribute 2050, loadSecondOpinionAnnotations deserializes it with Gson, and
 * parseSecondOpinionAnnotations converts the annotation and tooth-part lists into shapes, colours,
 * visibility and pop-over text. The category and condition tables are rebuilt on every call to
 * getCategories and getConditions, so no state is shared between calls and callers may modify the
 * returned maps freely. All members are static, and the only field is the ID separator constant.
 */
package sellemex.second_opinion;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.text.AttributedString;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.res.ResLibImg;
import sellemex.second_opinion.integration.JsonAnnotation;
import sellemex.second_opinion.integration.JsonContourBox;
import sellemex.second_opinion.integration.JsonGetAnnotationsResponse;
import sellemex.second_opinion.integration.JsonLineSegment;
import sellemex.second_opinion.integration.JsonPolygon;
import sellemex.second_opinion.integration.JsonRelationship;
import sellemex.second_opinion.integration.JsonToothPart;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.SecondOpinionAnnotation;
import sellemex.melmetra.ImageAttrib;

public class SecondOpinionTools
{

	/**
	 * Delimiter between IDs in the deleted-annotation string read by parseDeletedAnnotationIds.
	 * String.split treats it as a regular expression, which for a single semicolon matches it
	 * literally.
	 */
	public static final String ANNOTATION_ID_SEPARATOR = ";";
	
	 /**
     * Checks whether is a SecondOpinion Attribute ID
     */
    public static boolean isSecondOpinionAttribute(int attribType)
    {
    	// The range is inclusive, so seven IDs qualify, 2050 through 2056. Attribute 2050 is also
    	// the one getSecondOpinionAnnotationsFromDB checks before reading the annotation binary.
    	return 	attribType >= 2050 
    			 &&
    			 attribType <= 2056;
    }
    
    /**
     * Checks Whether is a SecondOpinion Attribute specific to the latest Sharing
     * in order to exclude it out from NOT SecondOpinion Exports.
     */
    public static boolean isSecondOpinionAttributeToBeExcludedAtTheExport(int attribType)
    {
    	// Only 2051 to 2054 and 2056 return true. 2050 and 2055 lie inside
    	// isSecondOpinionAttribute's range but are not excluded here, and any ID outside that
    	// range also returns false.
    	switch(attribType)
    	{
    		case 2051:
    		case 2052:
    		case 2053:
    		case 2054:
    		case 2056:
    			return true;
    		default:
    			return false;
    	}
    }
	
    /**
     * <p>Filters out from the passed images all the images 
     * of a SmartPan and leaves only the one with the greatest slice position, for each SP.</p> 
     * <p>If "includeNONSmartPan" is set to true, it adds also all the others images which are outside of a SP</p>
     */
    public static List<CDecodedImage> filterAutoFocusSmartPan(List<CDecodedImage> imagesList, boolean includeNONSmartPan) 
	{
		// Declarations ----------------------------------------------
		List<CDecodedImage> imagesToReturn = new LinkedList<CDecodedImage>();
		// Keyed by the SmartPan UID string, it holds the image with the greatest slice position
		// seen so far for that UID. Its values become the tail of the result.
		HashMap<String, CDecodedImage> smartPanMap = new HashMap<String, CDecodedImage>();
		
		// Main ------------------------------------------------------
		
		// Populate the smartPanMap with only one image for SmartPan
		// if the list does not contain that one, add it.
		for (CDecodedImage cdImage : imagesList) 
		{
			// When includeNONSmartPan is false, non-SmartPan images are not added here and fall
			// through to the UID lookup below. They survive only if they carry attribute 171, in
			// which case they are grouped like SmartPan slices.
			if(!cdImage.getCImage().isSmartPanImage() && includeNONSmartPan)
			{
				imagesToReturn.add(cdImage);
				continue;
			}
				
			// SmartPan UID attribute
			ImageAttrib smartPanUIDAttrib =  cdImage.getCImage().getAttrib(171);
			
			// Images without the UID attribute are dropped entirely, whether or not they are
			// SmartPan images.
			if(smartPanUIDAttrib == null)
				continue;
			
			String smartPanUID = smartPanUIDAttrib.getStringValue();

			if (smartPanMap.containsKey(smartPanUID)) // The SP is already represented in the map
			{
				// Compare with which should be the one with the greatest slice position (attribute 174)
				CDecodedImage currentGreaterSlice = smartPanMap.get(smartPanUID);
				// The comparison is strict, so on equal slice positions the image seen first
				// stays. Example: slices 3, 7, 7 for one UID leave the first image with 7.
				if (currentGreaterSlice.getCImage().getIntAttrib(174) < cdImage.getCImage().getIntAttrib(174)) // The input slice is greater than the one in the HashMap
				{
					smartPanMap.put(smartPanUID, cdImage); // Replace with the newest SP slice
				}
			}
			else
				smartPanMap.put(smartPanUID, cdImage); // Add the SP slice in the HashMap;
		}

		// Add to the list only the entries of the map
		imagesToReturn.addAll(smartPanMap.values());

		// Non-SmartPan images come first, in input order, followed by one image per UID in HashMap
		// iteration order, which is not tied to input order.
		return imagesToReturn;
	}
    
	public static JsonGetAnnotationsResponse loadSecondOpinionAnnotations(IImagingProxy imagingProxy, CImage cimage)
	{
		// Stays null when there is no stored annotation JSON or when deserialization fails, so
		// callers must handle a null response.
		JsonGetAnnotationsResponse jsonGetAnnotationsResponse = null;
		try
		{
			String jsonString = getSecondOpinionAnnotationsFromDB(imagingProxy, cimage);
			if (jsonString != null)
				jsonGetAnnotationsResponse = new Gson().fromJson(jsonString, JsonGetAnnotationsResponse.class);
		}
		catch (Exception e)
		{
			// Parse errors are logged and swallowed rather than rethrown.
			RxLogWriter.LOG.error("Error when deserializing JsonGetAnnotationsResponse, for the image : " + cimage.getImageID(), e);
		}
		return jsonGetAnnotationsResponse;
	}
	
	/**
	 * Gets a JSON String of Annotations from the DATABASE
	 */
	public static String getSecondOpinionAnnotationsFromDB(IImagingProxy imagingProxy, CImage cimage)
	{
		String secondOpinionJsonString = null;
		byte[] jsonBytes = null;
		try
		{
			// Attribute 2050 only marks that annotations exist. The JSON itself comes from the
			// separate binary file fetched below.
			ImageAttrib attrib = cimage.getAttrib(2050);
			
			if(attrib == null) // if there is not an attribute for Second Opinion Annotations
				return null;
			
			// Calls the imaging proxy to get the binary
			// Get the image-specific byte[] file. It is saved zipped
			jsonBytes = imagingProxy.getImageSpecificBinaryFile(cimage, 2050);
			
		}
		catch (Exception e) 
		{
			RxLogWriter.LOG.error("Exception when loading Second Opinion annotations from the image : " + cimage.getImageID(), e);
			// The attribute lookup and the proxy call share this handler, so any failure in either
			// yields null after logging.
			return secondOpinionJsonString;
		}
		
		// Checks that the content returned is not NULL
		if (jsonBytes == null)
		{
			// A present attribute with no binary content is logged as an error but still returns
			// null, the same result as having no attribute.
			RxLogWriter.LOG.error("There is an attribute for Second Opinions Annotations, but the content of the file is empty for the image : " + cimage.getImageID());
			return secondOpinionJsonString;
		}
		
		// Convert it from byte[] to JSON String
		secondOpinionJsonString = FileTools.convertZippedByteArrayToJSONString(jsonBytes);
		
		// The converted string is not validated here, so malformed content only surfaces as a Gson
		// failure in loadSecondOpinionAnnotations.
		return secondOpinionJsonString;
	}

	public static List<SecondOpinionAnnotation> parseSecondOpinionAnnotations(List<JsonAnnotation> annotations, List<JsonToothPart> toothParts, int imageWidth, int imageHeight,
																			int rotation,String deletedAnnotationIds, boolean boneLevelsSelected, boolean toothPartsSelected,
																			int rotationWhenSent, int isMirroredWhenSent)
	{
		// Built once and used for both annotations and tooth parts. A null or empty
		// deletedAnnotationIds gives an empty list, so nothing is filtered out.
		List<String> deletedAnnotationIdsList = parseDeletedAnnotationIds(deletedAnnotationIds);
		
		// Each annotation maps to one SecondOpinionAnnotation or to null. Null marks a skipped
		// entry and is removed by the filter after the map.
		List<SecondOpinionAnnotation> soAnnotations = annotations.stream()
				.map(jsonAnnotation -> {
					if (deletedAnnotationIdsList.contains(jsonAnnotation.getEnmlAnnotationId())){
						return null;
					}
					// Filtering-out all the Bone Loss categories
					SecondOpinionAnnotationCategory boneLossCategory = getCategories().values().stream().filter(category -> category.getCategoryName().equals("bone.loss")).findFirst().get();
					if(boneLossCategory.getCategoryID() == jsonAnnotation.getCategoryId().intValue())
						return null;

					// Annotation shapes use the rotation relative to the one recorded when sent,
					// e.g. current 90 and sent 270 give 180. Tooth parts below use the raw
					// rotation instead.
					LinkedList<Shape> shapes = jsonAnnotationsToShape(jsonAnnotation.getContourBox(), jsonAnnotation.getLineSegment(), jsonAnnotation.getPolygon(), imageWidth, imageHeight, SecondOpinionTools.calculateEffectiveRotation(rotation,rotationWhenSent));

					// As the tables stand this is condition 64 in category 5. Annotations matching
					// both IDs are the tooth outlines themselves and are skipped, as are
					// annotations that produced no shapes.
					SecondOpinionAnnotationCondition toothCondition = getConditions().values().stream().filter(condition -> condition.getConditionName().equals("conditions.anatomy.tooth")).findFirst().get();
					// Skipping empty shapes and the tooth annotations themselves
					if(shapes == null || shapes.isEmpty() || (jsonAnnotation.getCategoryId().intValue() == toothCondition.getCategoryID() && jsonAnnotation.getConditionId() != null && jsonAnnotation.getConditionId().intValue() == toothCondition.getConditionID()))
						return null;

					// Annotations in categories 1, 4, 8, 10 and 11 start hidden. All others start
					// visible unless the next check applies.
					boolean isVisible = !getNonPathologyCategories().containsKey(jsonAnnotation.getCategoryId()) ;
					// if it is on the same layer of the teeth AND boneLevels aren't selected
					if(jsonAnnotation.getCategoryId().intValue() == toothCondition.getCategoryID() && !boneLevelsSelected)
						isVisible = false;

					// define which color to use: the color object first, otherwise the colors directly in the annotation
					String fillColorHex = (jsonAnnotation.getColor() != null && jsonAnnotation.getColor().getFillColor() != null)? jsonAnnotation.getColor().getFillColor() : jsonAnnotation.getFillColor();
					// Stroke and fill fall back to the annotation's own fields only when the
					// colour object, or its specific entry, is null. The legend colour has no
					// fallback and becomes transparent through hexToColor when missing.
					String strokeColorHex = (jsonAnnotation.getColor() != null && jsonAnnotation.getColor().getStrokeColor() != null)? jsonAnnotation.getColor().getStrokeColor() : jsonAnnotation.getStrokeColor();
					String legendColorHex = (jsonAnnotation.getColor() != null)? jsonAnnotation.getColor().getLegendColor() : null;
					Color strokeColor = hexToColor(strokeColorHex);
					Color fillColor = hexToColor(fillColorHex);
					Color legendColor = hexToColor(legendColorHex);

					int strokeWidth = jsonAnnotation.getStrokeWidth();

					// The layer argument is 1 here and 2 for tooth parts below. The level and
					// enmlAnnotationId are passed through unchanged.
					SecondOpinionAnnotation annotation =  new SecondOpinionAnnotation(shapes, strokeColor, fillColor, legendColor, strokeWidth, 1, jsonAnnotation.getCategoryId(), isVisible, jsonAnnotation.getLevel(), jsonAnnotation.getEnmlAnnotationId(), rotationWhenSent, isMirroredWhenSent);
					if(jsonAnnotation.getText() != null){
						annotation.setText(jsonAnnotation.getText().getText());
						// Text coordinates are truncated to int and are not scaled or rotated,
						// unlike polygon points.
						annotation.setTextPosition( new Point (jsonAnnotation.getText().getX().intValue(), jsonAnnotation.getText().getY().intValue()));
					}

					List<JsonRelationship> relationships = jsonAnnotation.getRelationships();

					ArrayList<AttributedString> popOverTexts = new ArrayList<>();
					// The label defaults to the category's plain text. It is replaced by the
					// condition's plain text only when a condition ID is present and known to
					// getConditions.
					String popOverLabel = getCategories().get(jsonAnnotation.getCategoryId()).getPlainText();
					if(jsonAnnotation.getConditionId() != null && getConditions().get(jsonAnnotation.getConditionId()) != null)
						popOverLabel = getConditions().get(jsonAnnotation.getConditionId()).getPlainText();

					AttributedString categoryText = new AttributedString(popOverLabel);

					SecondOpinionPopOverBoxData popOverBoxData = new SecondOpinionPopOverBoxData(categoryText);
					categoryText.addAttribute(TextAttribute.FONT, RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 14f));
					popOverTexts.add(categoryText);

					SecondOpinionAnnotationCategory cariesCategory = getCategories().values().stream().filter(category -> category.getCategoryName().equals("caries")).findFirst().get();
					// The metric breakdown applies only to caries annotations (category 6) that
					// have at least one relationship. Every other annotation gets a pop-over
					// containing just the label.
					if(relationships != null && !relationships.isEmpty() && (jsonAnnotation.getCategoryId().intValue() == cariesCategory.getCategoryID()))
					{
						List<SecondOpinionAnnotationCondition> conditions = SecondOpinionTools.getCariesPrintableConditions();
						// keep only the relationships whose propValue is one of the printable caries conditions and which have a metric value
						List<JsonRelationship> filteredRelationShips = relationships.stream().filter(relationship -> conditions.stream().map(SecondOpinionAnnotationCondition::getConditionName).collect(Collectors.toList()).contains(relationship.getPropValue()) && relationship.getMetricValue() != null).collect(Collectors.toList());

						// Calculating the percentages of incidence based on each caries metric value
						SortedMap<String, Double> sortedMap = new TreeMap<>();
						// Entries are keyed by the condition's plain text, so two relationships
						// with the same propValue collapse to the last one's metric. The TreeMap
						// orders entries alphabetically by that text.
						filteredRelationShips.forEach(relationship -> {
							String conditionPlainText = conditions.stream().filter(condition -> condition.getConditionName().equals(relationship.getPropValue())).findFirst().get().getPlainText();
							sortedMap.put(conditionPlainText, (double) relationship.getMetricValue());
						});

						SortedMap<String, Integer> metricValuePercentages = calculateMetricValuePercentages(sortedMap);

						// Sorting the caries relationships based on propValue
						relationships.sort(Comparator.comparing(JsonRelationship::getPropValue));

						// Adding a box text for each relationship in order to show the caries percentage on the popOverBox
						metricValuePercentages.forEach((text, percentage) -> {
							// Conditions whose share rounds to 0% are left out of the pop-over.
							// When all metric values sum to zero the map is empty and no rows are
							// added.
							if (!percentage.equals(0)) {
								AttributedString key = new AttributedString(text + ":");
								key.addAttribute(TextAttribute.FONT, RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 12f));

								AttributedString value = new AttributedString(percentage + "%");
								value.addAttribute(TextAttribute.FONT, RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 12f));

								// Each row pairs a plain 12pt label with a bold 12pt percentage.
								popOverBoxData.addMetricValue(key, value);
							}
						});
					}
					annotation.setPopOverBoxData(popOverBoxData);

					return annotation;
				}).filter(Objects::nonNull)
				.collect(Collectors.toList());

		// Tooth parts are appended after the mapped annotations. Null entries and deleted IDs are
		// skipped.
		toothParts.forEach( toothPart -> {
			if(toothPart != null)
			{
				if (deletedAnnotationIdsList.contains(toothPart.getId())) {
					return;
				}
				// Tooth parts have no line segment and use the raw rotation rather than
				// calculateEffectiveRotation.
				LinkedList<Shape> shapes = jsonAnnotationsToShape(toothPart.getJsonContour(), null,toothPart.getJsonPolygon(), imageWidth, imageHeight, rotation);
				// A tooth part without a colour object is dropped even when it has shapes.
				if (shapes != null && !shapes.isEmpty() && toothPart.getJsonColor() != null) {
					String fillColorHex = toothPart.getJsonColor().getFillColor();
					String strokeColorHex = toothPart.getJsonColor().getFillColor();
					Color strokeColor = hexToColor(strokeColorHex);
					Color fillColor = hexToColor(fillColorHex);
					Long strokeWidth = toothPart.getJsonColor().getStrokeWidth();
					// Visibility comes straight from toothPartsSelected and the legend colour is
					// always transparent. strokeWidth is unboxed here, so the colour object must
					// carry a value.
					soAnnotations.add(new SecondOpinionAnnotation(shapes, strokeColor, fillColor,SecondOpinionAnnotation.COLOR_TRANSPARENT, strokeWidth.intValue(), 2, toothPart.getCategoryId(),toothPartsSelected,null,toothPart.getId(),rotationWhenSent,isMirroredWhenSent));
				}
			}
		});

		return soAnnotations;
	}

	public static SortedMap<String, Integer> calculateMetricValuePercentages(SortedMap<String, Double> relationships) {
		// Uses largest-remainder rounding. Each value first becomes a floor percentage, then
		// leftover points go to the entries with the largest fractional parts until the total
		// reaches 100.
		double sum = relationships.values().stream().mapToDouble(Double::doubleValue).sum();

		// If final sum is 0
        if (sum == 0)
		{
			// A zero sum would divide by zero below, so an empty map is returned instead. An empty
			// input map also ends here.
			return new TreeMap<>();
		}

		SortedMap<String, Integer> roundedRelationships = new TreeMap<>();
		List <AbstractMap.SimpleEntry<String, Double>> remainders = new ArrayList<>();

		// Rounding down each value in the map to calculate the remainders
		relationships.forEach((name, relationship) -> {
			// Example with values 1, 1 and 1: each becomes 33.33, floored to 33 with remainder
			// 0.33, giving a floor total of 99.
			double value  = (relationship / sum) * 100;
			Integer intVal = (int) value;
			double remainder = value - intVal;
			roundedRelationships.put(name, intVal);
			remainders.add(new AbstractMap.SimpleEntry<>(name, remainder));
		});

		// Put the remainders list in order descending
		List <AbstractMap.SimpleEntry<String, Double>> sortedRemainders = new ArrayList<>();
		// Sorted descending by remainder. The stream sort is stable, so equal remainders keep the
		// TreeMap's alphabetical order and the first key wins ties.
		remainders.stream().sorted((first, second) -> -first.getValue().compareTo(second.getValue())).forEach( sortedRemainder -> sortedRemainders.add(new AbstractMap.SimpleEntry<>(sortedRemainder.getKey(), sortedRemainder.getValue())));

		// Adds +1 to each percentage, largest remainder first, while the sum of rounded values is less than 100
		// in order to get a precision to 100%
		for (AbstractMap.SimpleEntry<String, Double> remainder: sortedRemainders)
		{
			String key = remainder.getKey();
			// The total is recomputed on each pass. In the 1, 1, 1 example only the first entry is
			// raised, giving 34, 33, 33. At most one point is added per entry, which is enough
			// because each floor loses less than one point.
			int sumCheck = roundedRelationships.values().stream().mapToInt(Integer::intValue).sum();
			if (sumCheck < 100) {
				roundedRelationships.put(key, roundedRelationships.get(key) + 1);
			}
		}

		return roundedRelationships;
	}
	
	private static LinkedList<Shape> jsonAnnotationsToShape (JsonContourBox contourBox, JsonLineSegment lineSegment, List<JsonPolygon> jsonPolygons, int imageWidth, int imageHeight, int rotation)
	{
		// Shapes are returned in a fixed order: rounded rectangle, polygon path, then line.
		// All-null input yields an empty list, which the caller treats as nothing to draw.
		LinkedList<Shape> shapes = new LinkedList<>();
		
		RoundRectangle2D rectangle = null;
		Line2D line = null;
		Path2D path = null;
		
		if (contourBox != null)
		{
			// Box coordinates are absolute and taken through longValue, so fractions are
			// truncated. They are not scaled or adjusted for rotation, and the corners use a 5 by
			// 5 arc.
			rectangle = new RoundRectangle2D.Double(contourBox.getX().longValue(), contourBox.getY().longValue(), contourBox.getWidth().longValue(), contourBox.getHeight().longValue(), 5, 5);
		}
		
		// A segment is built only when all four endpoint values are present. A partial segment is
		// ignored without logging.
		if (lineSegment != null && lineSegment.getX1() != null && lineSegment.getY1() != null && lineSegment.getX2() != null && lineSegment.getY2() != null )
		{
			line = new Line2D.Double(lineSegment.getX1().longValue(), lineSegment.getY1().longValue(), lineSegment.getX2().longValue(), lineSegment.getY2().longValue());
		}
		
		if (jsonPolygons != null && !jsonPolygons.isEmpty())
		{
			path = new Path2D.Double ();

			// Polygon coordinates are relative: swap the dimensions for rotated images
			if(rotation == 90 || rotation == 270) 
			{
				int temp = imageWidth;
				imageWidth = imageHeight;
				imageHeight = temp;
			}

			// Start point
			Double startX = (jsonPolygons.get(0).getX() *  imageWidth);
			Double startY = (jsonPolygons.get(0).getY() *  imageHeight);
			// The loop below starts again from index 0, so its first lineTo lands on this same
			// start point.
			path.moveTo(startX, startY);
			
			// Create the polygon shape from json coordinates
			for (JsonPolygon polygon : jsonPolygons) 
			{
				Double absoluteX = polygon.getX()*imageWidth;
				Double absoluteY = polygon.getY()*imageHeight;
				path.lineTo(absoluteX, absoluteY);
			}

			// Closing the path joins the last point back to the first, so the JSON list need not
			// repeat it.
			path.closePath();
		}
		
		if (rectangle != null)
		{
			shapes.add(rectangle);
		}
		
		if (path != null)
		{
			shapes.add(path);
		}
		
		if (line != null)
		{
			shapes.add(line);
		}
		
		return shapes;
	}

	public static Color hexToColor(String hexCode)
	{
		// Null or empty input returns the transparent colour without logging.
		if(hexCode != null && !hexCode.isEmpty())
		{
			try
			{
				// Every '#' is removed, so input with or without the prefix works. Example:
				// "#FF000080" becomes red 255, green 0, blue 0, alpha 128.
				hexCode = hexCode.replace("#", "");

				int resultRed = Integer.valueOf(hexCode.substring(0, 2), 16);
				int resultGreen = Integer.valueOf(hexCode.substring(2, 4), 16);
				int resultBlue = Integer.valueOf(hexCode.substring(4, 6), 16);
				int resultAlpha = 0;
				// Only an exactly eight-digit string gets alpha. Six or seven digits give an
				// opaque colour from the first six, while fewer than six make substring throw and
				// end in the catch below.
				if(hexCode.length() ==8)
				{
					resultAlpha = Integer.valueOf(hexCode.substring(6, 8), 16);
					return new Color(resultRed, resultGreen, resultBlue, resultAlpha);
				}

				return new Color(resultRed, resultGreen, resultBlue);
			}
			catch (Exception e)
			{
				RxLogWriter.LOG.error("Could not convert hex color: " + hexCode, e);
				// Invalid hex digits also land here and produce the transparent colour.
				return SecondOpinionAnnotation.COLOR_TRANSPARENT;
			}
		}
		else
			return SecondOpinionAnnotation.COLOR_TRANSPARENT;
	}

	public static  Map<Integer, SecondOpinionAnnotationCategory> getCategories() {
		
		// A new map is built on every call, so lookups inside the per-annotation loops repeat this
		// work and callers never share an instance. IDs 12 and 13 have no entry, so get returns
		// null for them.
		Map<Integer, SecondOpinionAnnotationCategory> categories = new HashMap<>();
		categories.put(1, new SecondOpinionAnnotationCategory(1, "crown", ResLibImg.L_CROWN));
		categories.put(2, new SecondOpinionAnnotationCategory(2, "bone.loss", ResLibImg.L_BONE_LOSS));
		categories.put(3, new SecondOpinionAnnotationCategory(3, "periapical.radiolucency", ResLibImg.L_PERIAPICAL_RADIOLUCENCY));
		categories.put(4, new SecondOpinionAnnotationCategory(4, "filling", ResLibImg.L_FILLING));
		categories.put(5, new SecondOpinionAnnotationCategory(5, "anatomy", ResLibImg.L_ANATOMY));
		categories.put(6, new SecondOpinionAnnotationCategory(6, "caries", ResLibImg.L_CARIES));
		categories.put(7, new SecondOpinionAnnotationCategory(7, "margin.discrepancy", ResLibImg.L_MARGIN_DISCREPANCY));
		categories.put(8, new SecondOpinionAnnotationCategory(8, "implant", ResLibImg.L_IMPLANT));
		categories.put(9, new SecondOpinionAnnotationCategory(9, "widened.pdl", ResLibImg.L_WIDENED_PDL));
		categories.put(10, new SecondOpinionAnnotationCategory(10, "root.canal", ResLibImg.L_ROOT_CANAL));
		categories.put(11, new SecondOpinionAnnotationCategory(11, "bridge", ResLibImg.L_BRIDGE));
		categories.put(14, new SecondOpinionAnnotationCategory(14, "calculus", ResLibImg.L_CALCULUS));
		categories.put(9999,new SecondOpinionAnnotationCategory(9999, "measurements", ResLibImg.L_MEASUREMENTS));
		return categories;
	}

	public static Map<Integer, SecondOpinionAnnotationCondition> getConditions()
	{
		// Every caries condition (1 to 3 and 87) carries 6 as its last argument, the same ID as
		// the caries category. Conditions are found both by numeric key and by name string.
		Map<Integer, SecondOpinionAnnotationCondition> conditions = new HashMap<>();
		conditions.put(1, new SecondOpinionAnnotationCondition(1,"conditions.pathologies.ca.eo", ResLibImg.L_CARIES_ENAMEL_ONLY,6));
		conditions.put(2, new SecondOpinionAnnotationCondition(2,"conditions.pathologies.ca.id", ResLibImg.L_CARIES_INTO_DENTIN,6));
		conditions.put(3, new SecondOpinionAnnotationCondition(3,"conditions.pathologies.ca.aoip", ResLibImg.L_CARIES_APPROACHING_OR_INTO_PULP,6));
		conditions.put(4, new SecondOpinionAnnotationCondition(4,"conditions.pathologies.bl.24mm", ResLibImg.L_BONE_LOSS_2_4MM_FROM_CEJ,2));
		conditions.put(5, new SecondOpinionAnnotationCondition(5,"conditions.pathologies.bl.46mm", ResLibImg.L_BONE_LOSS_4_6MM_FROM_CEJ,2));
		conditions.put(6, new SecondOpinionAnnotationCondition(6,"conditions.pathologies.bl.up6mm", ResLibImg.L_BONE_LOSS_6MM_FROM_CEJ,2));
		conditions.put(7, new SecondOpinionAnnotationCondition(7,"conditions.pathologies.pr", ResLibImg.L_PERIAPICAL_RADIOLUCENCY,3));
		conditions.put(8, new SecondOpinionAnnotationCondition(8,"conditions.pathologies.wpl", ResLibImg.L_WIDENED_PERIODONTAL_LIGAMENT,9));
		conditions.put(9, new SecondOpinionAnnotationCondition(9,"conditions.restoration_e.cm", ResLibImg.L_CROWN_METAL,1));
		conditions.put(10, new SecondOpinionAnnotationCondition(10,"conditions.restoration_e.cnm", ResLibImg.L_CROWN_NON_METAL,1));
		conditions.put(11, new SecondOpinionAnnotationCondition(11,"conditions.restoration_e.fm", ResLibImg.L_FILLING_METAL,4));
		conditions.put(12, new SecondOpinionAnnotationCondition(12,"conditions.restoration_e.fnm", ResLibImg.L_FILLING_NON_METAL,4));
		conditions.put(13, new SecondOpinionAnnotationCondition(13,"conditions.restoration_e.rc", ResLibImg.L_ROOT_CANAL,10));
		conditions.put(14, new SecondOpinionAnnotationCondition(14,"conditions.restoration_e.im", ResLibImg.L_IMPLANT,8));
		conditions.put(15, new SecondOpinionAnnotationCondition(15,"conditions.restoration_e.br", ResLibImg.L_BRIDGE,11));

		conditions.put(16, new SecondOpinionAnnotationCondition(16,"conditions.anatomy.ian", ResLibImg.L_INFERIOR_ALVEOLAR_NERVE,23));
		conditions.put(17, new SecondOpinionAnnotationCondition(17,"conditions.anatomy.si", ResLibImg.L_SINUS,23));
		conditions.put(18, new SecondOpinionAnnotationCondition(18,"conditions.anatomy.nc", ResLibImg.L_NASAL_CAVITY,23));
		conditions.put(19, new SecondOpinionAnnotationCondition(19,"conditions.anatomy.bo", ResLibImg.L_BONE,23));
		conditions.put(20, new SecondOpinionAnnotationCondition(20,"conditions.restoration_f.om", ResLibImg.L_OPEN_MARGIN,7));
		conditions.put(21, new SecondOpinionAnnotationCondition(21,"conditions.restoration_f.sm", ResLibImg.L_SUB_MARGIN,7));

		conditions.put(55, new SecondOpinionAnnotationCondition(55,"conditions.pathologies.calculus.low", ResLibImg.L_CALCULUS_LIGHT,14));
		conditions.put(56, new SecondOpinionAnnotationCondition(56,"conditions.pathologies.calculus.high", ResLibImg.L_CALCULUS_HEAVY,14));

		conditions.put(57, new SecondOpinionAnnotationCondition(57,"conditions.restoration_f.oh", ResLibImg.L_OVERHANG,7));
		// parseSecondOpinionAnnotations looks up this condition by name to skip tooth outlines.
		conditions.put(64, new SecondOpinionAnnotationCondition(64, "conditions.anatomy.tooth", ResLibImg.L_TOOTH,5));
		conditions.put(72, new SecondOpinionAnnotationCondition(72, "tooth.parts",  ResLibImg.L_TOOTH_PART,23));

		conditions.put(77, new SecondOpinionAnnotationCondition(77, "conditions.anatomy.biowidth", ResLibImg.L_BIOWIDTH,5));
		conditions.put(86, new SecondOpinionAnnotationCondition(86, "conditions.anatomy.occlusal", ResLibImg.L_OCCLUSAL,5));
		conditions.put(87, new SecondOpinionAnnotationCondition(87, "conditions.pathologies.ca.rd", ResLibImg.L_CARIES_RECURRENT_DECAY,6));
		conditions.put(88, new SecondOpinionAnnotationCondition(88, "conditions.anatomy.overlap", ResLibImg.L_OVERLAP,5));

		conditions.put(90, new SecondOpinionAnnotationCondition(90, "conditions.anatomy.bone", ResLibImg.L_BONE,23));
		// Conditions 91 to 94 are the ones getCariesPrintableConditions selects for the caries
		// pop-over breakdown.
		conditions.put(91, new SecondOpinionAnnotationCondition(91, "conditions.anatomy.enamel", ResLibImg.L_ENAMEL,23));
		conditions.put(92, new SecondOpinionAnnotationCondition(92, "conditions.anatomy.dentin", ResLibImg.L_DENTIN,23));
		conditions.put(93, new SecondOpinionAnnotationCondition(93, "conditions.anatomy.pulp", ResLibImg.L_PULP,23));
		conditions.put(94, new SecondOpinionAnnotationCondition(94, "conditions.anatomy.cementum", ResLibImg.L_CEMENTUM,23));
		conditions.put(95, new SecondOpinionAnnotationCondition(95, "conditions.restoration_e",ResLibImg.L_RESTORATION_E,23));

		return conditions;
	}

	public static Map<Integer,String> getPathologyCategories()
	{
		// Selected by key from getCategories, so an ID without a category entry would simply be
		// absent. The values are plain-text labels rather than category objects.
		List<Integer> pathologyCategoryIds  = Arrays.asList(6,14,3,7,9);
		return getCategories().entrySet().stream()
				.filter(c -> pathologyCategoryIds.contains(c.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getPlainText()));
	}

	public static Map<Integer,String> getNonPathologyCategories()
	{
		// These are the categories that parseSecondOpinionAnnotations starts hidden.
		List<Integer> nonPathologyCategoryIds  = Arrays.asList(1,4,8,10,11);
		return getCategories().entrySet().stream()
				.filter(c -> nonPathologyCategoryIds.contains(c.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getPlainText()));
	}

	public static  int getBoneLevelsCategoryID()
	{
		// This is the same value as the category carried by the tooth condition, which ties the
		// boneLevelsSelected flag to that layer in parseSecondOpinionAnnotations.
		return 5;
	}

	public static List<Integer> getCategoryIdsNotControlledFromObjectBrowser()
	{
		// Arrays.asList gives a fixed-size list, so callers cannot add to it.
		return Arrays.asList(getBoneLevelsCategoryID());
	}

	public static List<SecondOpinionAnnotationCondition> getCariesPrintableConditions()
	{
		// Order follows HashMap iteration, not key order. The caries code uses this list only for
		// membership and name lookups.
		return getConditions().entrySet().stream()
				.filter(c -> Arrays.asList(91, 92, 93, 94).contains(c.getKey()))
				.map(Map.Entry::getValue)
				.collect(Collectors.toList());
	}

	public static ArrayList<String> parseDeletedAnnotationIds(String deletedAnnotationIds)
	{
		// Example: "a;b;;c" yields a, b, an empty string and c. Trailing empty pieces are dropped
		// by split.
		if(deletedAnnotationIds != null && !deletedAnnotationIds.isEmpty()){
			return  new ArrayList<>(Arrays.asList(deletedAnnotationIds.split(SecondOpinionTools.ANNOTATION_ID_SEPARATOR)));
		} else {
			// Both branches return a mutable ArrayList.
			return new ArrayList<>();
		}
	}

	public static Color decideTextColorFromBackground(Color backgroundColor)
	{
		// Each channel is converted to linear light with the sRGB transfer curve, then the
		// channels are weighted into relative luminance.
		double[] rgb = new double[3];

		int index = 0;
		for(int channel : new int[] {backgroundColor.getRed(),backgroundColor.getGreen(),backgroundColor.getBlue()})
		{
			double cDouble = channel / 255.0;
			if(cDouble <= 0.04045)
			{
				cDouble /= 12.92;
			} else
			{
				cDouble = Math.pow((cDouble + 0.055) / 1.055, 2.4);
			}
			rgb[index] = cDouble;
			index++;
		}
		// The weights sum to 1, so L runs from 0 for black to 1 for white.
		final double L = 0.2126 * rgb[0] + 0.7152 * rgb[1] + 0.0722 * rgb[2];

		// Example: mid grey (128, 128, 128) linearizes to about 0.216, which is above 0.179, so
		// text is black. Pure blue gives 0.0722 and white text, and pure red gives 0.2126 and
		// black text.
		if ( L > 0.179 ) { return Color.BLACK; }
		else  { return Color.WHITE; }
	}

	public static int calculateEffectiveRotation(int rotation, int rotationWhenSent)
	{
		// Example: current 0 and sent 90 give -90, which becomes 270. Results stay within 0 to 359
		// when both inputs do.
		int effectiveRotation = rotation - rotationWhenSent;
		//Need a positive value
		if(effectiveRotation < 0)
			effectiveRotation = 360 + effectiveRotation;
		return effectiveRotation;
	}
}
