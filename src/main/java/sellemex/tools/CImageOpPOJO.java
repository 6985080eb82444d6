/*
 * Plain bean of one image operation (levels, filter, rotation ...) of a 2D image, as carried in a
 * cloud package: the operation code and parameters, the annotation it belongs to, who changed it
 * and when, and its status. Written and read with the package's XML encoder.
 */
package sellemex.tools;

public class CImageOpPOJO {

	private int operationCode;
	private double[] imageOpParams;
	private int annotationNumber;
	private int updatedBy;
	private int updatedDate;
	private int updatedTime;
	private int status;

	public int getOperationCode() {
		return operationCode;
	}

	public void setOperationCode(int operationCode) {
		this.operationCode = operationCode;
	}

	/** @return the parameters of the operation, by parameter number */
	public double[] getImageOpParams() {
		return imageOpParams;
	}

	public void setImageOpParams(double[] imageOpParams) {
		this.imageOpParams = imageOpParams;
	}

	/** @return number of the annotation (e.g. the region) the operation applies to, 0 for the whole image */
	public int getAnnotationNumber() {
		return annotationNumber;
	}

	public void setAnnotationNumber(int annotationNumber) {
		this.annotationNumber = annotationNumber;
	}

	public int getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(int updatedBy) {
		this.updatedBy = updatedBy;
	}

	public int getUpdatedDate() {
		return updatedDate;
	}

	public void setUpdatedDate(int updatedDate) {
		this.updatedDate = updatedDate;
	}

	public int getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(int updatedTime) {
		this.updatedTime = updatedTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
