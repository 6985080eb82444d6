/*
 * Builds an autofocus panoramic: the same curve is sampled on several parallel layers, and every
 * pixel takes its value from the layer that is sharpest there (largest local contrast), so teeth
 * standing in front of or behind the curve still come out in focus. The layer chosen most often
 * per column gives the autofocus curve, which is kept on the slice model.
 */
package torrotor.panoramic;

import java.util.ArrayList;

import torrotor.module.ImageController;

import sellemex.math.RxVector3;

public class PanoramicAutofocus {

    private SliceModelPanoramic m_SliceModel;
    private ImageController m_ImageController;
    private int m_Width = 0;
    private int m_Height = 0;

    public PanoramicAutofocus(SliceModelPanoramic sliceModel, ImageController imageController) {
        m_SliceModel = sliceModel;
        m_ImageController = imageController;
    }

    /**
     * @param layers the layer splines, unrotated
     * @param layersRendRotated the same layers in renderer coordinates
     * @param storeCurve true to keep the layers and the resulting focus curve on the slice model
     * @return width * height samples, or null without layers
     */
    public short[] getPanoramicAutofocusImage(ArrayList<ArrayList<RxVector3[]>> layers,
            ArrayList<ArrayList<RxVector3[]>> layersRendRotated, int minZ, int maxZ, double thickness, boolean storeCurve) {
        if (layers == null || layers.isEmpty() || layers.get(0).isEmpty() || maxZ <= minZ) {
            m_Width = 0;
            m_Height = 0;
            return null;
        }
        int width = layers.get(0).size();
        int height = maxZ - minZ;
        int count = layers.size();
        int thick = Math.max(1, (int) Math.round(thickness));

        short[][] images = new short[count][];
        for (int l = 0; l < count; l++) {
            images[l] = new short[width * height];
            if (layers.get(l).size() == width) {
                m_ImageController.getPanoramicPixels(layers.get(l), true, minZ, maxZ, thick, true, images[l]);
            }
        }

        short[] result = new short[width * height];
        int[] votes = new int[width * count];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int best = count / 2;
                double bestSharpness = -1;
                for (int l = 0; l < count; l++) {
                    double s = sharpness(images[l], width, height, x, y);
                    if (s > bestSharpness) {
                        bestSharpness = s;
                        best = l;
                    }
                }
                result[y * width + x] = images[best][y * width + x];
                votes[x * count + best]++;
            }
        }
        m_Width = width;
        m_Height = height;

        if (storeCurve) {
            ArrayList<RxVector3[]> curve = new ArrayList<RxVector3[]>();
            ArrayList<RxVector3[]> curveRot = new ArrayList<RxVector3[]>();
            for (int x = 0; x < width; x++) {
                int best = count / 2;
                for (int l = 0; l < count; l++) {
                    if (votes[x * count + l] > votes[x * count + best]) {
                        best = l;
                    }
                }
                curve.add(layers.get(best).get(x));
                if (layersRendRotated != null && best < layersRendRotated.size() && x < layersRendRotated.get(best).size()) {
                    curveRot.add(layersRendRotated.get(best).get(x));
                }
            }
            ArrayList<ArrayList<RxVector3[]>> curveList = new ArrayList<ArrayList<RxVector3[]>>();
            curveList.add(curve);
            ArrayList<ArrayList<RxVector3[]>> curveRotList = new ArrayList<ArrayList<RxVector3[]>>();
            curveRotList.add(curveRot);
            m_SliceModel.setPanoramicAutofocusSlices(layers);
            m_SliceModel.setPanoramicAutofocusSurface(new ArrayList<ArrayList<RxVector3[]>>(layers));
            m_SliceModel.setPanoramicAutofocusCurve(curveList);
            m_SliceModel.setPanoramicAutofocusCurveRendRotated(curveRotList);
        }
        return result;
    }

    /**
     * @return {width, height} of the last autofocus image
     */
    public int[] getPanoramicAutofocusImageSize() {
        return new int[] { m_Width, m_Height };
    }

    /**
     * Local contrast: the summed absolute Laplacian over the 3x3 neighbourhood.
     */
    private static double sharpness(short[] img, int w, int h, int x, int y) {
        double sum = 0;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int cx = x + dx, cy = y + dy;
                if (cx < 1 || cy < 1 || cx >= w - 1 || cy >= h - 1) {
                    continue;
                }
                int i = cy * w + cx;
                sum += Math.abs(4 * img[i] - img[i - 1] - img[i + 1] - img[i - w] - img[i + w]);
            }
        }
        return sum;
    }
}
