/*
 * The point on the dental chart between two neighbouring teeth that links them into a bridge: its
 * place in the order of the chart, the two teeth, its position on the chart image, and whether it
 * can be linked now (available) or is linked. Its colour on the chart follows from that state.
 */
package sellemex.cadcam;

import java.awt.Color;
import java.io.Serializable;

public class BridgeIndicator implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Radius of the point on the chart, in pixels. */
	private static final int RADIUS = 7;
	private static final Color LINKED_COLOR = new Color(5, 145, 5);
	private static final Color AVAILABLE_COLOR = new Color(250, 230, 100);

	private int orderNumber;
	private final int tooth1Id;
	private final int tooth2Id;
	private int mapX;
	private int mapY;
	private boolean available;
	private boolean linked;

	/**
	 * @param orderNumber place of the point along the chart
	 * @param tooth1Id the tooth that comes first in that order
	 * @param tooth2Id the other tooth
	 * @param mapX position on the chart image
	 */
	public BridgeIndicator(int orderNumber, int tooth1Id, int tooth2Id, int mapX, int mapY) {
		this.orderNumber = orderNumber;
		this.tooth1Id = tooth1Id;
		this.tooth2Id = tooth2Id;
		this.mapX = mapX;
		this.mapY = mapY;
	}

	public BridgeIndicator(BridgeIndicator other) {
		this(other.orderNumber, other.tooth1Id, other.tooth2Id, other.mapX, other.mapY);
		this.available = other.available;
		this.linked = other.linked;
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(int orderNumber) {
		this.orderNumber = orderNumber;
	}

	public int getTooth1Id() {
		return tooth1Id;
	}

	public int getTooth2Id() {
		return tooth2Id;
	}

	public int getMapX() {
		return mapX;
	}

	public void setMapX(int mapX) {
		this.mapX = mapX;
	}

	public int getMapY() {
		return mapY;
	}

	public void setMapY(int mapY) {
		this.mapY = mapY;
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isLinked() {
		return linked;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}

	/** @return the colour of the point on the chart: linked, available, or null when not shown */
	public Color getIndicationColor() {
		return linked ? LINKED_COLOR : available ? AVAILABLE_COLOR : null;
	}

	/** @return true if the chart position is on the point */
	public boolean isClickedArea(int x, int y) {
		int dx = x - mapX, dy = y - mapY;
		return dx * dx + dy * dy <= RADIUS * RADIUS;
	}

	@Override
	public String toString() {
		return "BridgeIndicator " + orderNumber + ": " + tooth1Id + "-" + tooth2Id + " at " + mapX + "," + mapY
				+ (linked ? " linked" : available ? " available" : "");
	}
}
