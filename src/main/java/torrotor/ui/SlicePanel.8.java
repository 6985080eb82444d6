/*
 * Draws the cursor overlays of one slice view: the lines where the other orthogonal slices cross
 * this one, optional ruler ticks along them, slice numbers, the HU value and voxel coordinates,
 * and straight rulers along the view's borders. paintCursors runs paintHorizontals and then
 * paintVerticals. Each of those takes the cross point and the two cross direction vectors from the
 * orientation, mirrors them when this panel's width or height axis runs backwards, scales them to
 * screen space and draws the focused line plus extra parallel lines. Labels pass through
 * paintLabel, which carries the last painted label position forward so labels do not crowd each
 * other. The panel also maps screen points to millimetre coordinates and turns a ceph-mode pick
 * into an anatomic landmark.
 */
package torrotor.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;
import sellemex.types.AnatomicLandmark;
import sellemex.types_3d.Constant3D;

public class SlicePanel extends AbstractSlicePanel {

    /**
     * Number of parallel vertical cursor lines drawn; a value above 1 turns on the extra lines and
     * their numbering.
     */
    protected int m_VisibleCntW = 1;

    protected int m_VisibleCntH = 1;

    /**
     * Spacing between neighbouring vertical cursor lines in image pixels, measured along the
     * horizontal cross vector; paintVerticals multiplies it by the scale.
     */
    protected double m_DistanceW;

    protected double m_DistanceH;

    /**
     * When false, the focused vertical line is drawn only as two short stubs between the border
     * and the tick area, not as a full line.
     */
    protected boolean m_ShowWCursor = true;

    protected boolean m_ShowHCursor = true;

    /**
     * Non-focused vertical lines are drawn in full only when both this flag and m_ShowWCursor are
     * true; otherwise they become stubs.
     */
    protected boolean m_ShowAllWCursors = true;

    protected boolean m_ShowAllHCursors = true;

    /**
     * Shown as "x;y;z" in the top-right corner while a single slice is visible.
     */
    private int m_CoordX;

    private int m_CoordY;

    private int m_CoordZ;

    @Override
    public void paintCursors(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color,
            boolean[] hideList) {

        // Horizontals come first, so vertical lines are drawn over them where the two cross.
        paintHorizontals(g, scale, xOffset, yOffset, print, color);
        paintVerticals(g, scale, xOffset, yOffset, print, color);

        if (m_ShowNumbers && !print && m_MouseOn) {

            // Superimpose module keys get no HU readout.
            if (!Constant3D.keyOfSuperimpose(m_ModuleKey)) {
                Font f = g.getFont();
                String str = ResImg3D.L_HU + " " + m_HU;
                g.setFont(f.deriveFont(Font.BOLD, 12f));
                // The text is drawn twice, first black and then white one pixel up and left, so
                // the black copy acts as a shadow and keeps it readable on light and dark image
                // content.
                g.setColor(Color.BLACK);
                g.drawString(str, m_Painter.getWidth() - 80, m_Painter.getHeight() - 20);
                g.setColor(Color.WHITE);
                g.drawString(str, m_Painter.getWidth() - 81, m_Painter.getHeight() - 21);
                g.setFont(f);
            }

            if (m_VisibleCnt == 1) {
                g.setColor(m_Color);
                // The coordinate text is right-aligned 20 px from the right edge by subtracting
                // its measured width.
                String s = m_CoordX + ";" + m_CoordY + ";" + m_CoordZ;
                int sxw = g.getFontMetrics().stringWidth(s);
                g.drawString(s, m_Painter.getWidth() - sxw - 20, 21);
            }
        }

        if (m_ShowNumbers && (m_VisibleCnt > 1 || m_FullRangePrint)) {

            String str;
            if (m_FullRangePrint) {
                str = "" + m_FullRangePrintPosition;
            } else {
                // Converts the zero-based focus and position into a 1-based slice number, e.g.
                // focus 2 and position 10 give "13".
                str = "" + (m_Focus + m_Position + 1);
            }
            int strw = g.getFontMetrics().stringWidth(str);

            int x;
            int y;
            Color labelColor = color ? m_Color : Color.DARK_GRAY;
            if (print) {
                // In print mode the label is anchored at the right edge of the image rectangle
                // (width times scale, rounded by +0.5) and moved 8 px inward; subtracting strw
                // below right-aligns it there.
                x = (int) (m_Width * scale + 0.5) + xOffset - 8;
                y = yOffset + 15;
            } else {
                x = m_Painter.getWidth() - 27;
                y = 15;
            }

            CubeOrientation.paintOrdinalText(g, str, x - strw, y, labelColor);
        }
    }

    private void paintVerticals(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color) {

        // nothing to paint in clear view or full range print
        if (m_ClearView || m_FullRangePrint) {
            return;
        }

        // The vertical lines take their colour from the panel that owns the width direction, so
        // each cursor matches the colour of the slice it stands for.
        SlicePanel referencePanelW = m_CubeContainer.getPanel(m_Orientation.getWidthDir(m_Dir));
        Vector2d crossVecH = ((CrossCubeOrientation) m_Orientation).getHorizontalCrossVec(m_Dir);
        Vector2d crossVecV = ((CrossCubeOrientation) m_Orientation).getVerticalCrossVec(m_Dir);
        Point2d crossPnt = ((CrossCubeOrientation) m_Orientation).getCrossRotatedCrossPosition(m_Dir);

        // shift the cross point by half the slice offset
        double sliceOffset = 0.5 * m_Orientation.getSliceOffset();
        // The cross point is moved by half the slice offset on both axes before any mirroring, so
        // the mirror below also applies to the shifted point.
        crossPnt.x += sliceOffset;
        crossPnt.y += sliceOffset;

        // With a reversed width axis the cross x is mirrored and the x parts of both vectors are
        // negated, e.g. width 200 and cross x 50 give 150, so the lines keep their angle in the
        // mirrored image.
        if (m_WDir < 0) {
            crossPnt.x = m_Width - crossPnt.x;
            crossVecH.x *= -1;
            crossVecV.x *= -1;
        }

        if (m_HDir < 0) {
            crossPnt.y = m_Height - crossPnt.y;
            crossVecH.y *= -1;
            crossVecV.y *= -1;
        }

        // Print mode repeats the same formula; the screen branch replaces it with a fixed 30 px.
        // Example: height 256 at scale 2 gives 512/16 = 32.
        int tickLen = (int) (m_Height * scale / 16 + 0.5f);
        Rectangle2D.Double area;
        Rectangle2D.Double tickArea;
        Point2d prevLabelPos = null;
        if (print) {
            tickLen = (int) (m_Height * scale / 16 + 0.5f);
            area = new Rectangle2D.Double(xOffset, yOffset, m_Width * scale, m_Height * scale);
            // The tick area is the drawing area inset by tickLen on every side; a hidden cursor is
            // drawn only between the outer edge of area and the edge of this inner rectangle.
            tickArea = new Rectangle2D.Double(xOffset + tickLen, yOffset + tickLen, m_Width * scale - 2 * tickLen,
                    m_Height * scale - 2 * tickLen);
        } else {
            tickLen = 30;
            area = new Rectangle2D.Double(0, 0, m_Width * scale + 2 * xOffset, m_Height * scale + 2 * yOffset);
            tickArea = new Rectangle2D.Double(tickLen, tickLen, m_Painter.getWidth() - 2 * tickLen,
                    m_Painter.getHeight() - 2 * tickLen);
        }

        double screenPixelSize = -1;
        // Screen pixel size in mm is the voxel size divided by the zoom. When m_PixelSize_mm is
        // 1e-6 or less, -1 is passed on to paintScaleTicks instead.
        if (m_PixelSize_mm > 0.000001) {
            screenPixelSize = m_PixelSize_mm / scale;
        }

        Color c;
        if (color) {
            c = referencePanelW.getColor();
        } else {
            c = Color.WHITE;
        }

        // The line whose index equals m_HighlightedVertical is drawn white instead of in the
        // reference colour.
        if (m_HighlightedVertical == m_FocusW) {
            g.setColor(Color.WHITE);
        } else {
            g.setColor(c);
        }

        double cx = crossPnt.x * scale + xOffset;
        double cy = crossPnt.y * scale + yOffset;
        // The vertical line passes through the scaled cross point along crossVecV, clipped to the
        // drawing area.
        Line2D.Double line = calculateLine(cx, cy, crossVecV, area);
        if (m_ShowWCursor) {
            g.draw(line);
            if (m_ShowRulers) {
                paintScaleTicks(g, screenPixelSize, cx, cy, crossVecV, crossVecH, area, scale, xOffset, yOffset, false,
                        true);
            }
        } else {
            Line2D.Double tickLine = calculateLine(cx, cy, crossVecV, tickArea);
            // Two stubs from each end of the full line to the matching end of the tick-area line
            // leave the middle of the image clear.
            g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
            g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
        }
        if (m_ShowNumbers && (m_VisibleCntW > 1)) {
            // The focused line is labelled first, so it sets the first prevLabelPos that later
            // labels are checked against.
            Point2d lineEnd = paintLabel(g, c, m_FocusW + 1, line, prevLabelPos);
            if (lineEnd != null) {
                prevLabelPos = lineEnd;
            }
        }

        // other cursor lines on both sides of the focused one, if m_VisibleCntW > 1
        if (m_VisibleCntW > 1) {
            if (color) {
                // The lighter secondary colour is used only on screen; a colour print keeps the
                // reference colour for the extra lines.
                if (!print) {
                    c = m_Orientation.getSecondaryColor(referencePanelW.getColor());
                }
            } else {
                c = Color.LIGHT_GRAY;
            }

            g.setColor(c);
            // Lines before the focus, going from nearest to farthest. Example with 5 visible lines
            // and focus 2: i = 1 and 2 give indices 1 and 0, labelled 2 and 1.
            for (int i = 1; i < m_FocusW + 1; ++i) {
                Point2d refCross = new Point2d(crossVecH);
                // Offsets the cross point by -i times the spacing along the horizontal cross
                // vector, giving a point on the i-th parallel line.
                refCross.scaleAdd(-i * m_DistanceW, crossPnt);
                cx = refCross.x * scale + xOffset;
                cy = refCross.y * scale + yOffset;
                if (m_HighlightedVertical == m_FocusW - i) {
                    g.setColor(Color.WHITE);
                } else {
                    g.setColor(c);
                }
                line = calculateLine(cx, cy, crossVecV, area);
                if (m_ShowWCursor && m_ShowAllWCursors) {
                    g.draw(line);
                } else {
                    Line2D.Double tickLine = calculateLine(cx, cy, crossVecV, tickArea);
                    g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
                    g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
                }
                if (m_ShowNumbers) {
                    Point2d lineEnd = paintLabel(g, c, m_FocusW - i + 1, line, prevLabelPos);
                    if (lineEnd != null) {
                        prevLabelPos = lineEnd;
                    }
                }
            }
            // Lines after the focus: with 5 visible lines and focus 2, nextCnt is 3, so i = 1 and
            // 2 give indices 3 and 4, labelled 4 and 5.
            int nextCnt = m_VisibleCntW - m_FocusW;
            for (int i = 1; i < nextCnt; ++i) {
                Point2d refCross = new Point2d(crossVecH);
                refCross.scaleAdd(i * m_DistanceW, crossPnt);
                cx = refCross.x * scale + xOffset;
                cy = refCross.y * scale + yOffset;
                if (m_HighlightedVertical == (m_FocusW + i)) {
                    g.setColor(Color.WHITE);
                } else {
                    g.setColor(c);
                }
                line = calculateLine(cx, cy, crossVecV, area);
                if (m_ShowWCursor && m_ShowAllWCursors) {
                    g.draw(line);
                } else {
                    Line2D.Double tickLine = calculateLine(cx, cy, crossVecV, tickArea);
                    g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
                    g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
                }
                if (m_ShowNumbers) {
                    Point2d lineEnd = paintLabel(g, c, m_FocusW + i + 1, line, prevLabelPos);
                    if (lineEnd != null) {
                        prevLabelPos = lineEnd;
                    }
                }
            }
        }
    }

    /**
     * Works like paintVerticals with the axes swapped: lines run along crossVecH, are spaced along
     * crossVecV by m_DistanceH, and take their colour from the panel that owns the height
     * direction.
     */
    private void paintHorizontals(Graphics2D g, double scale, int xOffset, int yOffset, boolean print, boolean color) {

        // nothing to paint in clear view or full range print
        if (m_ClearView || m_FullRangePrint) {
            return;
        }

        SlicePanel referencePanelH = m_CubeContainer.getPanel(m_Orientation.getHeightDir(m_Dir));
        Vector2d crossVecH = ((CrossCubeOrientation) m_Orientation).getHorizontalCrossVec(m_Dir);
        Vector2d crossVecV = ((CrossCubeOrientation) m_Orientation).getVerticalCrossVec(m_Dir);
        Point2d crossPnt = ((CrossCubeOrientation) m_Orientation).getCrossRotatedCrossPosition(m_Dir);

        // shift the cross point by half the slice offset
        double sliceOffset = 0.5 * m_Orientation.getSliceOffset();
        // Shift and mirroring here must stay the same as in paintVerticals, or the two cursor sets
        // would not meet at the same cross point.
        crossPnt.x += sliceOffset;
        crossPnt.y += sliceOffset;

        if (m_WDir < 0) {
            crossPnt.x = m_Width - crossPnt.x;
            crossVecH.x *= -1;
            crossVecV.x *= -1;
        }

        if (m_HDir < 0) {
            crossPnt.y = m_Height - crossPnt.y;
            crossVecH.y *= -1;
            crossVecV.y *= -1;
        }

        float tickLen;
        Rectangle2D.Double tickArea = null;
        Rectangle2D.Double area;
        Point2d prevLabelPos = null;
        if (print) {
            // In print mode the tick inset is derived from the image width and kept as a float,
            // unlike the int height-based value in paintVerticals.
            tickLen = (float) (m_Width * scale / 16);
            area = new Rectangle2D.Double(xOffset, yOffset, m_Width * scale, m_Height * scale);
            tickArea = new Rectangle2D.Double(xOffset + tickLen, yOffset + tickLen, m_Width * scale - 2 * tickLen,
                    m_Height * scale - 2 * tickLen);
        } else {
            tickLen = 30;
            area = new Rectangle2D.Double(0, 0, m_Width * scale + 2 * xOffset, m_Height * scale + 2 * yOffset);
            tickArea = new Rectangle2D.Double(tickLen, tickLen, m_Painter.getWidth() - 2 * tickLen,
                    m_Painter.getHeight() - 2 * tickLen);
        }

        double screenPixelSize = -1;
        if (m_PixelSize_mm > 0.000001) {
            screenPixelSize = m_PixelSize_mm / scale;
        }

        Color c;
        if (color) {
            c = referencePanelH.getColor();
        } else {
            c = Color.WHITE;
        }

        if (m_HighlightedHorizontal == m_FocusH) {
            g.setColor(Color.WHITE);
        } else {
            g.setColor(c);
        }

        double cx = crossPnt.x * scale + xOffset;
        double cy = crossPnt.y * scale + yOffset;
        Line2D.Double line = calculateLine(cx, cy, crossVecH, area);
        if (m_ShowHCursor) {
            g.draw(line);
            if (m_ShowRulers) {
                // The two boolean arguments are the reverse of the ones paintVerticals passes,
                // which tells paintScaleTicks this is the horizontal line.
                paintScaleTicks(g, screenPixelSize, cx, cy, crossVecH, crossVecV, area, scale, xOffset, yOffset, true,
                        false);
            }
        } else {
            Line2D.Double tickLine = calculateLine(cx, cy, crossVecH, tickArea);
            g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
            g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
        }
        if (m_ShowNumbers && (m_VisibleCntH > 1)) {
            Point2d lineEnd = paintLabel(g, c, m_FocusH + 1, line, prevLabelPos);
            if (lineEnd != null) {
                prevLabelPos = lineEnd;
            }
        }

        // other cursor lines on both sides of the focused one, if m_VisibleCntH > 1
        if (m_VisibleCntH > 1) {
            if (color) {
                if (!print) {
                    c = m_Orientation.getSecondaryColor(referencePanelH.getColor());
                }
            } else {
                c = Color.LIGHT_GRAY;
            }

            g.setColor(c);
            // Parallel lines before the focused one, at the cross point minus i times m_DistanceH
            // along crossVecV.
            for (int i = 1; i < m_FocusH + 1; ++i) {
                Point2d refCross = new Point2d(crossVecV);
                refCross.scaleAdd(-i * m_DistanceH, crossPnt);
                cx = refCross.x * scale + xOffset;
                cy = refCross.y * scale + yOffset;
                if (m_HighlightedHorizontal == m_FocusH - i) {
                    g.setColor(Color.WHITE);
                } else {
                    g.setColor(c);
                }
                line = calculateLine(cx, cy, crossVecH, area);
                if (m_ShowHCursor && m_ShowAllHCursors) {
                    g.draw(line);
                } else {
                    Line2D.Double tickLine = calculateLine(cx, cy, crossVecH, tickArea);
                    g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
                    g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
                }
                if (m_ShowNumbers) {
                    Point2d lineEnd = paintLabel(g, c, m_FocusH - i + 1, line, prevLabelPos);
                    if (lineEnd != null) {
                        prevLabelPos = lineEnd;
                    }
                }
            }
            // Remaining lines after the focus, so that focus plus both loops draw exactly
            // m_VisibleCntH lines.
            int nextCnt = m_VisibleCntH - m_FocusH;
            for (int i = 1; i < nextCnt; ++i) {
                Point2d refCross = new Point2d(crossVecV);
                refCross.scaleAdd(i * m_DistanceH, crossPnt);
                cx = refCross.x * scale + xOffset;
                cy = refCross.y * scale + yOffset;
                if (m_HighlightedHorizontal == (m_FocusH + i)) {
                    g.setColor(Color.WHITE);
                } else {
                    g.setColor(c);
                }
                line = calculateLine(cx, cy, crossVecH, area);
                if (m_ShowHCursor && m_ShowAllHCursors) {
                    g.draw(line);
                } else {
                    Line2D.Double tickLine = calculateLine(cx, cy, crossVecH, tickArea);
                    g.draw(new Line2D.Double(line.x1, line.y1, tickLine.x1, tickLine.y1));
                    g.draw(new Line2D.Double(tickLine.x2, tickLine.y2, line.x2, line.y2));
                }
                if (m_ShowNumbers) {
                    Point2d lineEnd = paintLabel(g, c, m_FocusH + i + 1, line, prevLabelPos);
                    if (lineEnd != null) {
                        prevLabelPos = lineEnd;
                    }
                }
            }
        }
    }

    /**
     * Draws a line's 1-based number near its start point (x1, y1). It returns that start point
     * when the label was painted and null when it was skipped, so callers keep the last painted
     * position for the next check.
     */
    private Point2d paintLabel(Graphics2D g, Color color, int number, Line2D.Double line, Point2d prevLabelPos) {

        boolean paint = false;
        Point2d lineEnd = new Point2d(line.x1, line.y1);
        if (prevLabelPos == null) {
            paint = true;
        } else {
            // skip the label if it is too close to the previous one
            double dist = prevLabelPos.distance(lineEnd);
            // Labels are checked only against the last painted one; a start point 10 px or less
            // from it is skipped to avoid overlapping text.
            if (dist > 10) {
                paint = true;
            }
        }

        if (paint) {
            String str = String.valueOf(number);
            Vector2d slope = new Vector2d(line.x2 - line.x1, line.y2 - line.y1);
            slope.normalize();
            // The text goes 12 px along the unit line direction from the start, so it sits just
            // inside the line's entry edge.
            slope.scaleAdd(12, lineEnd);

            // Coordinates are rounded to the nearest pixel by adding 0.5 before truncating.
            CubeOrientation.paintOrdinalText(g, str, (int) (slope.x + 0.5), (int) (slope.y + 0.5), color);
            return lineEnd;
        }
        return null;
    }

    @Override
    public void paintScaleX(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
            double mmUnit, boolean print) {
        // Nothing is painted in clear view. Otherwise a tick row is drawn along the top edge (y1)
        // and another along the bottom edge (y2), each centred on halfW.
        if (!m_ClearView) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // The caller's stroke is saved here and put back at the end, so the thin 0.9 px ruler
            // stroke does not carry over into later painting.
            Stroke old_stroke = ((Graphics2D) g).getStroke();
            ((Graphics2D) g).setStroke(new BasicStroke(0.9f));
            float halfW;
            float x1;
            float x2;
            float y1;
            float y2;

            if (print) {
                // In print mode the rulers span the printed image rectangle, whose bottom edge is
                // at yPos, so the top is yPos minus the scaled height.
                halfW = (float) (m_Width * scale / 2.0f);

                x1 = xPos;
                x2 = (float) (m_Width * scale) + xPos;

                y1 = (float) yPos - (float) (m_Height * scale);
                y2 = yPos;
            } else {
                halfW = (float) (m_Painter.getWidth() / 2);

                x1 = 0;
                // On screen the rows sit 1 px below the top and 2 px above the bottom of the
                // painter, keeping the ticks inside the visible component.
                y1 = 1;

                y2 = (float) (m_Painter.getHeight()) - 2;
                x2 = (float) (m_Painter.getWidth());
            }

            if (color) {
                g.setColor(m_Color);
            } else {
                g.setColor(Color.WHITE);
            }

            double screenPixelSize = -1.0;
            if (m_PixelSize_mm > 0.000001) {
                screenPixelSize = m_PixelSize_mm / scale;
            }

            if (m_ShowRulers) {
                // The two calls differ only in their row and in the swapped boolean pair, which
                // separates the top row from the bottom one.
                paintStraightScaleXTicks((Graphics2D) g, screenPixelSize, x1, x2, y1, halfW, false, true);
                paintStraightScaleXTicks((Graphics2D) g, screenPixelSize, x1, x2, y2, halfW, true, false);
            }

            ((Graphics2D) g).setStroke(old_stroke);
        }
    }

    @Override
    public void paintScaleY(Graphics g, int valuePos, int xPos, int yPos, int length, double scale, boolean color,
            double mmUnit, boolean print) {
        // Vertical counterpart of paintScaleX: one tick column on the left edge and one on the
        // right, centred on halfH, drawn only outside clear view.
        if (!m_ClearView) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Stroke old_stroke = ((Graphics2D) g).getStroke();
            ((Graphics2D) g).setStroke(new BasicStroke(0.9f));
            float halfH;
            float x1;
            float y1;
            float y2;
            float x2;

            if (print) {
                halfH = (float) (m_Height * scale / 2.0f);

                x1 = xPos;
                y1 = yPos;
                y2 = (float) (m_Height * scale) + yPos;
                // In print mode the columns span the printed image rectangle starting at (xPos,
                // yPos).
                x2 = (float) (m_Width * scale) + xPos;
            } else {
                halfH = (float) (m_Painter.getHeight() / 2);
                x1 = 0;
                y1 = 0;
                y2 = (float) (m_Painter.getHeight());
                x2 = (float) (m_Painter.getWidth());
            }

            if (color) {
                g.setColor(getColor());
            } else {
                g.setColor(Color.WHITE);
            }

            double screenPixelSize = -1.0;
            if (m_PixelSize_mm > 0.000001) {
                screenPixelSize = m_PixelSize_mm / scale;
            }

            if (m_ShowRulers) {
                // The columns are moved 1 px inward on the left and 2 px on the right so the ticks
                // stay within the drawn area.
                paintStraightScaleYTicks((Graphics2D) g, screenPixelSize, x1 + 1, y1, y2, halfH, false, true);
                paintStraightScaleYTicks((Graphics2D) g, screenPixelSize, x2 - 2, y1, y2, halfH, true, false);
            }

            ((Graphics2D) g).setStroke(old_stroke);
        }
    }

    @Override
    public double getFullRangeInMM() {
        // The extent along this panel's direction times the voxel size, e.g. 400 × 0.2 mm = 80 mm.
        return m_Orientation.getSize(m_Dir) * m_PixelSize_mm;
    }

    public boolean isMPR() {
        return m_isMPR;
    }

    @Override
    public void setIsMPR(boolean m_isMPR) {
        this.m_isMPR = m_isMPR;
    }

    /**
     * Returns the picked point in millimetres: voxel coordinates scaled by m_PixelSize_mm. Any
     * exception during mapping gives null, so callers must handle null.
     */
    protected Point3d mapPointFromScreenToWorld(Point pnt) {
        try {
            Point3d voxelPoint = mapPointFromScreenToVoxel(pnt);
            voxelPoint.scale(m_PixelSize_mm);
            return voxelPoint;
        } catch (Exception e) {
            return null;
        }
    }

    // ceph mode
    protected void onPointPickedInCephMode(Point pointOnScreen) {
        try {
            Point3d voxelPoint = mapPointFromScreenToVoxel(pointOnScreen);
            // A copy keeps voxelPoint unchanged while the z flip and scaling are applied.
            Point3d pmm = new Point3d(voxelPoint);

            // flip z and convert from voxels to mm
            pmm.z = (float) m_ImageController.getSizeZ() - pmm.z;
            pmm.scale((float) m_ImageController.getPixelSizeMM());
            // The landmark is created with the current landmark configuration, and the ceph
            // container then focuses on it using the DIR_X panel.
            AnatomicLandmark landmark = m_ActionController.addAnatomicLandmark(m_ModuleKey, pmm,
                    m_ActionController.getCurrentLandmarkConfiguration());
            m_cephContainer.focusOnPoint(landmark, m_CubeContainer.getPanel(CubeOrientation.DIR_X));
        }
        catch (Exception ex) {
            // Any failure while mapping or adding is logged and not rethrown, so a failed pick
            // leaves the view as it was.
            RxLogWriter.LOG.error("Adding anatomic landmark failed", ex);
        }
    }
}
