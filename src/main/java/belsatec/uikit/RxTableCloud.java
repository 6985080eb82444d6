/*
 * Table of the cloud case list: an RxTable over the case chains of a TableModelCloudCase, drawn
 * without grid and with transparent cells so the list blends into its panel.
 */
package belsatec.uikit;

import belsatec.cloud.TableModelCloudCase;

import sellemex.types.CloudMultiCaseChain;

public class RxTableCloud extends RxTable<CloudMultiCaseChain> {
	private static final long serialVersionUID = 1L;

	public RxTableCloud(TableModelCloudCase model) {
		super(model);
		setShowGrid(false);
		setIntercellSpacing(new java.awt.Dimension(0, 0));
		setFillsViewportHeight(true);
	}

	@Override
	public TableModelCloudCase getModel() {
		return (TableModelCloudCase) super.getModel();
	}

	/** The case model, or null while the table has none. */
	public TableModelCloudCase getTableModel() {
		return getModel();
	}
}
