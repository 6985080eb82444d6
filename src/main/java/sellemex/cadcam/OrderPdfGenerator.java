/*
 * Turns a CadCamOrder into a PDF file by building two inputs for the inherited generatePDF: a map
 * of named order values and a list of OrderRestorationFlat rows, one per restoration. Before each
 * row is built, the teeth of that restoration are switched to the numbering system read from
 * RxSettings. An order with no restorations still gets one row, which carries the empty-indicator
 * text. The label fields start as English defaults and can be replaced through the two setters
 * before generation. Any failure is logged and ends in a null result rather than an exception.
 */
package sellemex.cadcam;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.tools.PdfGenerator;
import sellemex.tools.StringUtils;

public class OrderPdfGenerator extends PdfGenerator{
	
	/**
	 * Text of the single placeholder row used when the order has no restorations; it is read each
	 * time generateOrderPdf runs, so a later setMainPageLabels call changes it.
	 */
	String restorationEmptyIndicator = "No restorations defined";
	
	//labels on the main screen
	String nameLabel = "Name";
	String receivingLabLabel = "Receiving Lab";
	String patientInfoLabel = "Patient Information";
	String referringClinLabel = "Referring Clinic Information";
	String orderInfoLabel = "Order Information";
	
	String contactEmailLabel = "Contact Email";
	String contactNameLabel = "Contact Name";
	String patientIDLabel = "ID";
	String patientAgeLabel = "Age";
	String genderLabel = "Gender";
	String orderDateLabel = "Order Date";
	String shippingDateLabel = "Shipping Date";
	String commentsLabel = "Comments";
	String restorationsLabel = "Restorations";
	
	
	//columns in the subreport
	String toothNameLabel = "Tooth";
	String indicationNameLabel = "Indication";
	String implantManuLabel = "Implant Manufacturer";
	String implantProdLineLabel = "Product Line";
	String implantModelLabel = "Model";
	String implantDescLabel = "Description";
	String materialNameLabel = "Material";
	String shadeNameLabel = "Shade";
	String characterizationLabel = "Character";
	
	
	/**
	 * All PDF work goes through the PdfGenerator superclass, which receives the proxy here.
	 */
	public OrderPdfGenerator(IBaseProxy baseProxy){
		super(baseProxy);
	}
	
	/**
	 * Set the headers that are used on the order
	 */
	public void setMainPageLabels(String restorationEmptyIndicator, String nameLabel, String receivingLabLabel, 
			String patientInfoLabel, String referringClinLabel, String orderInfoLabel, 
			String contactEmailLabel, String contactNameLabel, String patientIDLabel, String patientAgeLabel, 
			String genderLabel, String orderDateLabel, String shippingDateLabel, String commentsLabel, 
			String restorationsLabel){
		
		// Overwrites every main-page default, including the empty-restoration text, so a caller
		// passing null here gets a placeholder row with null text.
		this.restorationEmptyIndicator = restorationEmptyIndicator;
		this.nameLabel = nameLabel;
		this.receivingLabLabel = receivingLabLabel;
		this.patientInfoLabel = patientInfoLabel;
		this.referringClinLabel = referringClinLabel;
		this.orderInfoLabel = orderInfoLabel;
		this.contactEmailLabel = contactEmailLabel;
		this.contactNameLabel = contactNameLabel;
		this.patientIDLabel = patientIDLabel;
		this.patientAgeLabel = patientAgeLabel;
		this.genderLabel = genderLabel;
		this.orderDateLabel = orderDateLabel;
		this.shippingDateLabel = shippingDateLabel;
		this.commentsLabel = commentsLabel;
		this.restorationsLabel = restorationsLabel;
	}

	/**
	 * Set table headers that are used on the order
	 */
	public void setRestorationLabels(String toothNameLabel, String indicationNameLabel, String implantManuLabel,
			String implantProdLineLabel, String implantModelLabel,	String implantDescLabel, String materialNameLabel, 
			String shadeNameLabel, String characterizationLabel){
		
		// Same pattern as setMainPageLabels, for the column headers of the restoration rows.
		this.toothNameLabel = toothNameLabel;
		this.indicationNameLabel = indicationNameLabel;
		this.implantManuLabel = implantManuLabel;
		this.implantProdLineLabel = implantProdLineLabel;
		this.implantModelLabel = implantModelLabel;
		this.implantDescLabel = implantDescLabel;
		this.materialNameLabel = materialNameLabel;
		this.shadeNameLabel =shadeNameLabel;
		this.characterizationLabel = characterizationLabel;
	}

	/**
	 * Returns the file from generatePDF, or null if any exception is thrown before it returns.
	 */
	public File generateOrderPdf(CadCamOrder orderObj){
		File pdfFile = null;
		try{	
			
			Map<String, Object> paramsMain = new HashMap<>();
			List<Object> subRestorations = new ArrayList<>();
			
			// Set once any restoration description is reported by StringUtils.isAnyStringCJK, then
			// handed to generatePDF; it stays true after the first match.
			boolean containJapaneseChars = false;
			
			//Create sub-report object to be used in parallel with the main parameters
			ArrayList<OrderRestoration> orderRestorations = orderObj.getRestorations();
			for(OrderRestoration restoration : orderRestorations){
				//Reset the teeth of every restoration to the default tooth numbering system
				//so that the order uses a single numbering system.
				int defaultToothNumbering = RxSettings.getGN(100, 0);
				// This changes the Tooth objects owned by the order itself, so the caller's
				// restorations keep the default numbering after the PDF is made.
				for(Tooth tooth : restoration.getSelectedTeeth()){
					tooth.resetToothNumberingSystem(defaultToothNumbering);
				}
				
				// Must come after the renumbering above, because the flat row reads its tooth text
				// from the teeth at construction time.
				OrderRestorationFlat restorationFlat = new OrderRestorationFlat(restoration);
				containJapaneseChars=containJapaneseChars || StringUtils.isAnyStringCJK(
						restorationFlat.getRestorationDescription(), restorationFlat.getRestorationDescription()); 
				subRestorations.add(restorationFlat);
			}
			
			
			
			
			// Keeps the report from getting an empty row list; the placeholder row has only the
			// indicator set, apart from the empty material and shade names.
			if(subRestorations.size()==0){
				subRestorations.add(new OrderRestorationFlat(this.restorationEmptyIndicator));
			}
			
			//Use direct parameters to pass the order data
			paramsMain.put("receivingLab", orderObj.getReceivingLab()); 
				/** Receiving lab contact information.**/
		    paramsMain.put("referringClinic", orderObj.getReferringClinic());
		    	/** Referring clinic contact information.**/
		    paramsMain.put("contactEmail", orderObj.getContactEmail());
		    	/** Contact's e-mail address.**/
		    paramsMain.put("contactName", orderObj.getContactName());
		        	/** Full name of contact.**/
		    paramsMain.put("patientName", orderObj.getPatientName());
		        	/** Full name of patient.**/
		    paramsMain.put("patientId", orderObj.getPatientId());
		        	/**  Patient ID.**/
		    paramsMain.put("patientAge", orderObj.getPatientAge());
		        	/**  Age of the patient.**/
		    paramsMain.put("patientGender", orderObj.getPatientGender());
		        	/**  Gender of the patient.**/
		    paramsMain.put("toothMap", orderObj.getToothAreaImage());
		        	/** toothArea image**/
		    
		    Calendar dateCal = orderObj.getOrderDate();
		    // A missing order date leaves the "date" key out of the map instead of mapping it to
		    // null; the shipping date below is handled the same way.
		    if (dateCal != null) {
		    	Date date = new Date(dateCal.getTimeInMillis());
		    	paramsMain.put("date", date);
			}
		    Calendar shippingdateCal = orderObj.getShippingDate();
		    if (shippingdateCal != null) {
		    	Date shippingdate = new Date(shippingdateCal.getTimeInMillis());
		    	paramsMain.put("shippingDate", shippingdate);
			}
		    	/** Shipping date.**/
		    paramsMain.put("orderDescription", orderObj.getOrderDescription());
		    	/** Additional info.**/				    
			
			
			String orderPdfName = "orderPdf.pdf";
			// The row class name is passed as a string alongside the list, and every call writes
			// under the same fixed file name.
			pdfFile = generatePDF(paramsMain,subRestorations, "OrderRestorationFlat", orderPdfName, containJapaneseChars);
			
			
		}
		catch(Exception e){
			// The exception is swallowed after logging, so callers must check for a null file.
			RxLogWriter.LOG.debug("Order pdf generation may have failed: " + e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
		
		
		// Null when generation failed.
		return pdfFile;
	}
	
}
