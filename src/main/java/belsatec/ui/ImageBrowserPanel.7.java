/*
 * Paints a scrollable panel of image thumbnails grouped into up to nine categories, in one of
 * several layouts chosen by mode: a row of category tiles (0), category lists with headers (1 and
 * up), or a carousel (4). In the carousel, the images around curCarouselImage are bent and
 * mirrored into per-thread buffers and drawn in parallel. paintComponent reads rectangles already
 * laid out in catrects and imagerects and samples pixels from the snapshot in scrb, so these,
 * largesize, m_ImgContext and the scroll pane must be set before painting. Scaled thumbnails are
 * kept in caches keyed by image ID and checked against the source image's hash code. Carousel
 * painting records each item's screen rectangle in carouselrects and sets paintDone when all
 * workers have finished.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;
import sellemex.types.ToothMask;

/**
 * Panel containing images to show in overview panel
 *
 */
public class ImageBrowserPanel extends JPanel implements Scrollable {

	/**
	 * Values 1 to 3 take the list branch. Mode 1 draws every category with a header and honours
	 * expandedcats. Modes 2 and up draw only currentcat unless intramode is set.
	 */
	int mode = 1; // 0 = category matrix, 4 = carousel
	/**
	 * Filled by the matrix branch at the category's own index, so a hidden category keeps whatever
	 * rectangle it had before.
	 */
	Rectangle[] catrects = new Rectangle[9];
	/**
	 * One row of thumbnail rectangles per category; a row may be null. The list stops at the first
	 * null entry, and the carousel uses entry 0 of the currentcat row as the size template for
	 * every item.
	 */
	Rectangle[][] imagerects = new Rectangle[9][];
	/**
	 * Replaced by a new table on each carousel paint and filled concurrently by the workers, keyed
	 * by image index, with the zoomed rectangle each item was drawn into.
	 */
	Hashtable<Integer,Rectangle> carouselrects;
	/**
	 * Per category, the index of the image shown on its matrix tile; clamped to size-1 during
	 * painting when a list has shrunk.
	 */
	int[] catcurs = new int[9];
	/**
	 * The image being scrolled away from; while catcurscroll is 0 or more, the hovered tile draws
	 * it underneath and fades catcurs over it.
	 */
	int[] catcurspre = new int[9];
	/**
	 * Cross-fade step for the hovered tile; negative means no scroll is in progress. The overlay
	 * alpha is 0.1 per step, so steps above 10 would exceed the range AlphaComposite accepts.
	 */
	int catcurscroll = -1;
	/**
	 * Marks the tile under the pointer; only that tile cross-fades and gets the blue outline.
	 */
	boolean[] hasmouse = new boolean[9];

	/**
	 * Horizontal gap between neighbouring carousel items in the linear placement.
	 */
	int thumbdist = 31;
	/**
	 * Height of the text area under a thumbnail. The full value is added when a comment and a date
	 * are both shown, half when only one is shown, and nothing otherwise; with 36 that gives 36,
	 * 18 or 0.
	 */
	int thumbdesc = 36;

	/**
	 * Category shown by the carousel and by the list in modes 2 and up; it must index a row of
	 * imagerects in those modes.
	 */
	int currentcat = -1;
	/**
	 * Thumbnail index and category under the pointer; together they select the hover zoom and the
	 * add-comment prompt.
	 */
	int currentedit = -1;
	int currenteditcat = -1;
	boolean onThumbnail = false;
	/**
	 * Blend weight from 0 to 10 for the add-comment prompt, which is fully white at 10. Below 1
	 * the hover zoom is quartered, and below 2 it is halved.
	 */
	int m_AddCommentFadeCount = 0;

	String[] catnames = catnames1;
	/**
	 * Date range text per category. The matrix falls back to the part before the first "-" when
	 * the full text does not fit.
	 */
	String[] minmaxdates = new String[9];
	/**
	 * When true, the matrix tile shows the no-images label instead of a count and dates.
	 */
	boolean[] empties = new boolean[9];

	boolean[] expandedcats = expandedcats1;

	boolean[] oncatheader = new boolean[9];
	/**
	 * Number of categories the list loop visits; the per-category arrays hold 9.
	 */
	int maxcats = 8;

	/**
	 * Scaled list thumbnails by image ID. m_ThumbHashCache stores the hash code of the source
	 * image each one was built from, and a mismatch forces a rebuild.
	 */
	Hashtable<Integer, BufferedImage> thumbcache = new Hashtable();
	Hashtable<Integer, Integer> m_ThumbHashCache = new Hashtable();
	/**
	 * 55x55 header icons keyed by the ID of a category's first image, validated the same way
	 * through m_CatThumbHashCache.
	 */
	Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable();
	Hashtable<Integer, Integer> m_CatThumbHashCache = new Hashtable();

	boolean showToothSites = true;
	boolean showImageDate = true;
	boolean showEvaluation = true;
	boolean showSmallHeadings = true;
	boolean showUpdateDate = true;
	boolean showComment = true;

        /**
         * Chooses the selection outline: basic mode hugs the thumbnail and grows with the hover
         * zoom, otherwise the outline also wraps the text area below.
         */
        boolean m_BasicMode = true;
	boolean m_Dark = true;

	/**
	 * When set, all categories are drawn with headers even in modes 2 and up.
	 */
	boolean intramode = false;
        /**
         * When positive, the carousel background is blended black or a gradient at this opacity;
         * the default of -1 means opaque black.
         */
        float m_Transparency = -1;

	JScrollPane m_ImagePanelScroll;
	ImgContext m_ImgContext;
	ImgOverviewPanel2 m_Parent;

	/**
	 * Full painted size; while null, painting falls back to the default JPanel behaviour.
	 */
	Dimension largesize = null;
	/**
	 * One scratch ARGB buffer per worker slot, created lazily with one entry per CPU and reused
	 * while its size still matches.
	 */
	BufferedImage[] bfr;
	/**
	 * Pixel snapshot the carousel workers sample from. It is read through DataBufferInt and
	 * indexed with the imagerects coordinates, so it must be int-packed and laid out like the
	 * list.
	 */
	BufferedImage scrb;

	/**
	 * In mode 4, paints the list layout of currentcat over a grey gradient instead of the bent
	 * carousel, and treats every thumbnail as hovered for the zoom.
	 */
	boolean prerend = false;
	/**
	 * When set, the centre item tilts the same way as the items to its right.
	 */
	boolean cardir = false;
	/**
	 * Set to true each time a carousel paint returns; volatile makes the write visible to other
	 * threads.
	 */
	volatile boolean paintDone = true;
	int curCarouselImage = 0;
	/**
	 * Fractional offset subtracted from every item's distance to the centre, so items can sit
	 * between whole positions.
	 */
	double jello = 0;


	@Override
	public void paintComponent(Graphics g)
	{
		if (largesize == null) {
			super.paintComponent(g);
			return;
		}
		final int w = largesize.width;
		final int h = largesize.height;
		Graphics2D g2 = (Graphics2D) g;
		// With no images there is nothing to lay out: carousel mode fills black (blended at
		// m_Transparency when positive), other modes fill with the background colour.
		if (m_ImgContext == null || m_ImgContext.getImageCount() == 0) {

			if (mode == 4) {
				if (m_Transparency > 0.0f) {
					final Composite old = g2.getComposite();
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, m_Transparency));
					g2.setColor(Color.BLACK);
					g2.fillRect(0, 0, getWidth(), getHeight());
					g2.setComposite(old);
				} else {
					g2.setColor(Color.BLACK);
					g2.fillRect(0, 0, getWidth(), getHeight());
				}
			} else {
				g2.setColor(getBackground());
				g2.fillRect(0, 0, getWidth(), getHeight());
			}
			return;
		}
		if (mode == 4) {
			// The gradient is anchored on where the first thumbnail would sit when centred and
			// zoomed by 1.25. Its top and bottom map to grey levels; for example, h=1000,
			// starty=200 and stopy=700 give highratio 0.2, so highi=196, and lowratio 0.3, so
			// lowi=73.
			if (prerend && m_Transparency > 0.0f) {
				int starty = 0;
				int stopy = h;
				int highi = 245;
				int lowi = 0;
				if ( imagerects != null && imagerects[currentcat] != null) {
					int thumbdescoff = 0;
					if (showComment && (showImageDate || showUpdateDate)) thumbdescoff += thumbdesc;
					if (showComment && !(showImageDate || showUpdateDate))
							thumbdescoff += thumbdesc/2;
					if (!showComment && (showImageDate || showUpdateDate))
							thumbdescoff += thumbdesc/2;

					Rectangle source = new Rectangle(imagerects[currentcat][0]);
					source.x -= 8;
					source.y -= 8;
					source.width += 16;
					source.height += thumbdescoff + 16;
					int souh = source.height;
					int drawwidth;
					double tilt = 0;
					drawwidth = source.width - (int) ((double) (tilt * 40));
					if (drawwidth < 40) drawwidth = 40;
					int drawxoff = (source.width - drawwidth)/2;
					int drawheight = source.height - (int) ((double) (tilt * 40));
					if (drawheight < 60) drawheight = 60;
					int drawyoff = (source.height - drawheight)/6;
					int vh = m_ImagePanelScroll.getViewport().getExtentSize().height;
					Rectangle car = new Rectangle();

					car.x = 0  + drawxoff;
					car.y = vh/2 - source.height/2 + drawyoff;
					car.width = drawwidth;
					car.height = drawheight;

					double add_zoom = 1.25;

					double newwidth = (double) car.width * add_zoom;
					double newheight = (double) car.height * add_zoom;

					double widthd = newwidth - car.width;
					double heightd = newheight - car.height;
					car.height = (int) newheight;
					car.width = (int) newwidth;
					car.x -= (int) (widthd / 2.0);
					car.y -= (int) (heightd / 2.0);
					starty = car.y;
					stopy = car.y + car.height;
					if (stopy> h) stopy = h;

					double highratio = starty/(double) h;
					double lowratio = (h - (double) stopy)/(double) h;
					highi = 245 - (int) (highratio * 245.0);
					lowi = 0 + (int) (lowratio*245.0);
					RxLogWriter.LOG.debug("STARTY:"+starty+":STOPY:"+stopy+":H:"+h+":highratio:"+
							highratio+":highi:"+highi+":lowratio:"+lowratio+":lowi:"+lowi);
					// Keeps both grey levels in 0..245, because the top of the zoomed rectangle
					// can be negative or lie below h.
					if (highi < 0) highi = 0;
					if (highi > 245) highi = 245;
					if (lowi < 0) lowi = 0;
					if (lowi > 245) lowi = 245;

					source = new Rectangle(imagerects[currentcat][0]);
					// The gradient runs from the top of the first thumbnail to 60 pixels below its
					// bottom and is clamped beyond those points.
					GradientPaint gp = new GradientPaint(0, source.y, new Color(highi, highi, highi, 0xFF),
						0, source.y + source.height + 60, new Color(lowi,lowi,lowi,0xFF));
					g2.setPaint(gp);
				}

				g2.fillRect(0, 0, w, h+30);
			} else if (!(m_Transparency > 0.0f)) {
				// Only reached when m_Transparency is not positive; with positive transparency and
				// no prerender, the carousel leaves the background unpainted.
				g2.setColor(Color.BLACK);
				g2.fillRect(0, 0, w, h+30);
			}
		} else {
			g2.setColor(getBackground());
			g2.fillRect(0, 0, w, h+30);
		}

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		// Text antialiasing follows the look-and-feel setting rather than being forced on.
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
			RomexisLookAndFeel.getTextAntialias() );
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR);


		Dimension d = this.getSize();
		// pics is indexed by category, like imagerects, in every branch below.
		final ArrayList<CDecodedImage>[] pics = getPics();
		int thumbdescoff = 0;
		if (showComment && (showImageDate || showUpdateDate)) thumbdescoff += thumbdesc;
		if (showComment && !(showImageDate || showUpdateDate))
				thumbdescoff += thumbdesc/2;
		if (!showComment && (showImageDate || showUpdateDate))
				thumbdescoff += thumbdesc/2;

		// The paint thread splits the visible images between worker threads, waits for all of them
		// and only then returns, so this call blocks until the whole carousel is drawn.
		if (!prerend && mode == 4) {	// multithreaded performance sensitive rendering


			if (imagerects[currentcat] == null) {
				paintDone = true;
				return;
			}

			m_ImagePanelScroll.getViewport().getViewPosition();

			// The viewport extent, not the panel size, is used to centre items horizontally and
			// vertically.
			final int vw = m_ImagePanelScroll.getViewport().getExtentSize().width;
			final int vh = m_ImagePanelScroll.getViewport().getExtentSize().height;

			int cpus = Runtime.getRuntime().availableProcessors();

			final boolean threads_done[] = new boolean[cpus];
			final Thread[] threads = new Thread[cpus];
			// multithreaded
			class Worker implements Runnable {

				/**
				 * Each Worker bends its images into bfr[thread] and draws them on its own Graphics
				 * copy. Before drawing, it joins the threads in mythreads below its paintorder, so
				 * outer ranges are drawn first and items nearer the centre end up on top.
				 */
				int [] picstopaint;
				int rendered = 0;
				int thumbdescoff;
				Graphics g;
				int thread;
				int paintorder = 0;
				Thread[] mythreads;

				public Worker(int thread, int [] picstopaint, Graphics g, int thumbdescoff,
						int paintorder, Thread[] mythreads) {
					this.thumbdescoff = thumbdescoff;
					this.g = g;
					this.thread = thread;
					this.picstopaint = picstopaint;
					this.paintorder = paintorder;
					this.mythreads = mythreads;
				}

				@Override
				public void run() {
					final long starttime = System.nanoTime();
					Rectangle car;
					try {

					for (int image : picstopaint)
					{
						// Out-of-range indexes are skipped one at a time, so a stale list never
						// stops the rest of the worker's images.
						if (imagerects == null || imagerects[currentcat] == null) continue;
						if (image < 0 || image >= imagerects[currentcat].length)
						{
							continue;
						}

						// Grown by 8 on each side plus the text area, matching the padded region
						// taken from scrb.
						Rectangle source = new Rectangle(imagerects[currentcat][image]);
						source.x -= 8;
						source.y -= 8;
						source.width += 16;
						source.height += thumbdescoff + 16;

						int dist = image - curCarouselImage;
						int xpos;
						xpos = vw/2 + (source.width + ImageBrowserPanel.this.thumbdist) * dist
							- source.width/2;
						final double divisor;
						divisor = source.getHeight() * 0.05;
						double disttocur;
						double threestep = 0;

						// Within three positions of the centre, spacing is compressed
						// quadratically. For example, with source height 200, divisor is 10 and
						// distance 2 becomes 2-0.4-0.033=1.567 widths from the centre, so a
						// 150-wide item is offset by 235 pixels.
						disttocur = image - curCarouselImage - ImageBrowserPanel.this.jello;
						final double origdisttocur = disttocur;
						boolean negdist = (disttocur < 0);
						if (disttocur < 3.0 && disttocur > -3.0)
						{
							double dddisttocur = (disttocur / 6.0) / divisor;
							if (dddisttocur < 0)
								dddisttocur = -dddisttocur;
							double ddisttocur = (disttocur * disttocur) / divisor;
							disttocur = (negdist) ?
								disttocur + ddisttocur + dddisttocur :
								disttocur - ddisttocur - dddisttocur;
							threestep = source.width * disttocur;
							xpos = (int) (vw/2.0 + threestep - source.width/2.0 + 0.5);
						} else {	// flat slope
							// Beyond three positions the item sits at the compressed 3.0 place
							// plus height/2.5 per extra step, which is continuous with the curve
							// at ±3. With height 200 and distance 5, diff=2 gives 2.05 widths plus
							// 160 pixels, and disttocur grows to 2.25 to raise the tilt.
							double diff = (negdist) ? disttocur + 3.0 : disttocur - 3.0;
							double dddisttocur = (0.5) / divisor;
							if (dddisttocur < 0)
								dddisttocur = -dddisttocur;
							double ddisttocur = (9.0) / divisor;
							disttocur = (negdist) ?
									-3.0 + ddisttocur + dddisttocur :
									3.0 - ddisttocur - dddisttocur;
							threestep = source.width * disttocur;
							disttocur += diff * (source.height/2000.0);
							xpos = (int) (vw/2.0 + threestep + diff*(source.height/2.5) - source.width/2.0 + 0.5);
						}
						// Items lying fully outside the viewport are neither rendered nor recorded
						// in carouselrects.
						if (xpos + source.width < 0 || xpos > vw) continue;

						// The buffer is twice the source height: the upper half holds the bent
						// image and the lower half its mirrored reflection.
						if ((bfr[thread] == null) ||
								(bfr[thread].getWidth() != source.width) ||
								(bfr[thread].getHeight() != source.height * 2)
								)
							bfr[thread] = new BufferedImage(source.width, source.height*2,
									BufferedImage.TYPE_INT_ARGB);

						// create image in buffer
						int[] sdata = ((DataBufferInt)
							scrb.getRaster().getDataBuffer()).getData();
						// Both rasters are accessed as raw int arrays; a snapshot that is not
						// int-packed fails the cast, and the worker's catch logs it.
						int[] ddata = ((DataBufferInt)
							bfr[thread].getRaster().getDataBuffer()).getData();
						int sw = source.width;
						int sh = source.height;
						// Row stride of the snapshot, used to step from a pixel to the one above
						// it.
						final int bw = scrb.getWidth();

						// column height shrinks linearly across the width depending on the tilt
						double xwidth = sw;
						final double startyheight = sh;
						double tilt = (disttocur < 0) ? -disttocur : disttocur;
						if (tilt > 3.0) tilt = 3.0;
						// Tilt is capped at 3, so the far edge is at most 30 pixels shorter. For
						// example, sh=200, tilt 2 and width 150 give 180 at the far edge and a
						// change of about 0.133 pixels per column.
						final double stopyheight = sh - (tilt * 10.0);
						double ydecreasestep = (startyheight - stopyheight) / xwidth;
						double curyheight = startyheight;

						boolean reverse = false;
						// Items right of the centre start at the short height and grow across the
						// width, which makes them a mirror image of the items on the left.
						if (dist > 0) reverse = true;
						if (dist == 0 && cardir) reverse = true;

						if (reverse) {
							curyheight = stopyheight;
							ydecreasestep = -ydecreasestep;
						}

						double opa = 1.0;
						if (tilt > 0.1)
						{
							opa = 1.2 - (tilt * 0.2);
							if (opa < 0) continue;
							if (opa > 1.0) opa = 1.0;
						}
						double topa = opa - 0.3;
						if (topa < 0.5) topa = 0.5;
						topa = 0.7;
						double dopa;

						// Each column is sampled from the bottom of the source upward in steps of
						// sh/curyheight, so a column about curyheight pixels tall ends at row sh
						// of the buffer. With sh=200 and curyheight 180, about 181 rows are
						// written and the rows above are cleared.
						for (int x = 0; x < sw; x++)
						{
							double y, ystep;
							ystep = sh / curyheight;
							y = sh;
							// The reflection starts at brightness topa and loses 0.004 per row; at
							// 0.7 it fades out after 175 rows.
							dopa = topa;
							int desy = sh;
							int mdesy = (int) (y+1.5);
							int sourcexx = source.x + x;

							while (y >= 0)
							{
								int soffs, doffs;
								int val, val2;
								double r, g, b;
								double rd, ord;
								// Blends the pixel at row int(y) with the one above it, weighted
								// by the fractional part of y.
								rd = y - (int) y;
								ord = 1.0 - (rd);

								int alpha = 255;
								if (opa < 1.0)
								{
									alpha = (int)(opa * 255.0);
								}

								soffs = (source.y + (int) y) * bw + sourcexx;
								val = sdata[soffs];
								val2 = sdata[soffs - bw];
								r = rd * ((val & 0x00FF0000) >> 16) + (ord) * ((val2 & 0x00FF0000) >> 16);
								g = rd * ((val & 0x0000FF00) >> 8)  + (ord) * ((val2 & 0x0000FF00) >> 8);
								b = rd * ((val & 0x000000FF) >> 0)  + (ord) * ((val2 & 0x000000FF) >> 0);

								// Destination writes are bounds-checked and always opaque.
								doffs = desy * sw + x;
								if (doffs >= 0 && doffs < ddata.length)
									ddata[doffs] = 0xFF000000 | (int) r << 16 | (int)g << 8 | (int)b;

								//plot reflection
								if (!(dopa <= 0)) {
									r = dopa * r;
									g = dopa * g;
									b = dopa * b;
									alpha = (int) (255.0*dopa);
									dopa -= 0.004;

									// The reflection row starts just below sh and moves downward
									// while the image row moves upward, mirroring the column
									// around row sh.
									int moffs = mdesy * sw + x;
									if (moffs >= 0 && moffs < ddata.length)
										ddata[moffs] = 0xFF000000 | (int) r << 16 | (int)g << 8 | (int)b;
								}

								y -= ystep;
								desy--;
								mdesy++;
							}
							// Clears the rows left above a shortened column to transparent, so
							// stale pixels from an earlier item in the reused buffer do not show.
							for (; desy >= 0; desy--)
								if (desy * sw + x >= 0 && desy * sw + x < ddata.length) ddata[desy * sw + x] = 0;
							curyheight -= ydecreasestep;
						}

						int drawwidth;
						// Tilt also shrinks the drawn size by 40 pixels per unit, with floors of
						// 40 wide and 60 high; a 150-wide item at tilt 2 is drawn 70 wide.
						drawwidth = source.width - (int) ((double) (tilt * 40));
						if (drawwidth < 40) drawwidth = 40;
						int drawxoff = (source.width - drawwidth)/2;
						int drawheight = (source.height*2) - (int) ((double) (tilt * 40));
						if (drawheight < 60) drawheight = 60;
						int drawyoff = ((source.height*2) - drawheight)/6;

						car = new Rectangle();

						car.x = xpos  + drawxoff;
						// Centres the item itself, not the doubled buffer, vertically in the
						// viewport, so the reflection hangs below the centre line.
						car.y = vh/2 - source.height/2 + drawyoff;
						car.width = drawwidth;
						car.height = drawheight;

						double add_zoom = 3.0 - tilt;
						add_zoom = add_zoom * add_zoom * add_zoom; // 0-27, 1-8, 2-1, 3-0
						// The zoom is (3-tilt)³/108+1, giving 1.25 at the centre, about 1.074 at
						// tilt 1, 1.009 at tilt 2 and exactly 1 at tilt 3.
						add_zoom = add_zoom/27.0/4.0 + 1.0;

						double newwidth = (double) car.width * add_zoom;
						double newheight = (double) car.height * add_zoom;

						double widthd = newwidth - car.width;
						double heightd = newheight - car.height;
						car.height = (int) newheight;
						car.width = (int) newwidth;
						// Growth is split evenly on both sides so the zoom stays centred on the
						// item.
						car.x -= (int) (widthd / 2.0);
						car.y -= (int) (heightd / 2.0);

						// Hashtable's synchronized put lets all the workers record their
						// rectangles in the one shared table.
						ImageBrowserPanel.this.carouselrects.put(image, car);

						final Composite old = ((Graphics2D) g).getComposite();
						// Items more than four positions away fade by 1/8 per position: at
						// distance 8 the alpha is 0.5, and past about 11.6 the item is skipped.
						if (origdisttocur < -4 || origdisttocur > 4) {
							float fdist = (float) origdisttocur;
							if (fdist < 0) fdist = -fdist;
							final float alpha = (1.0f - (fdist-4.0f) / 8.0f);
							if (alpha < 0.05) continue;

							((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
						}
						// Only the first image waits in practice, because later joins on finished
						// threads return at once. An interruption ends this worker through the
						// catch below.
						if (paintorder > 0) {
							for (int t = 0; t < paintorder; t++) {
								if (mythreads[t] != null) {
									mythreads[t].join();
								}
							}
						}
						threads_done[thread] = true;
						// Untilted items are drawn with bicubic interpolation for sharpness, then
						// the hint is reset to bilinear.
						if (tilt < 0.1)		// no scaling
							((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BICUBIC);
						g.drawImage(bfr[thread],
							car.x, car.y, car.width, car.height, null);
						rendered++;
						if (tilt < 0.1)
							((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
								RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						((Graphics2D) g).setComposite(old);
					}

					} catch (final Exception e) {
						// An exception ends this worker's remaining images; the other workers
						// carry on.
						RxLogWriter.LOG.catching(e);
						threads_done[thread] = true;
					}
				}
			}

			// spawn threads
			final Worker[] workers = new Worker[cpus];
			// Sized to the CPU count on first use and kept across paints, so each slot's buffer is
			// reused.
			if (bfr == null)
				bfr = new BufferedImage[cpus];

			final int npics = imagerects[currentcat].length;
			// divide the images between the threads: the first half paints the images
			// before the current one, the second half the current one and those after it
			carouselrects = new Hashtable();

			Rectangle source = new Rectangle(imagerects[currentcat][0]);
			// Number of images handled on each side of the centre; for example, a 1200-wide view
			// with 150-wide items gives 8/2+6=10.
			final int fitsinview = (vw / source.width) / 2 + 6;
			final int start;
			final int stop;
			final int perthread;

			start = 0;
			perthread = fitsinview;
			stop = npics;

			if (stop >= start) {
				final int halfview = fitsinview/2;

				// The lower half of the worker slots paints the images left of the centre; the
				// remaining slots paint the centre and the images to its right.
				int hcpus = cpus/2;

				// The left group exists only when images precede the centre. It takes indexes from
				// max(0, current-fitsinview) up to the centre in equal chunks, and the last slot
				// takes the remainder. With current 5, fitsinview 10 and 4 slots, this gives
				// [0,1), [1,2), [2,3) and [3,5).
				if (curCarouselImage > 0) {
					int startpic, stoppic, range, percpu, i;
					startpic = curCarouselImage - fitsinview;
					stoppic = curCarouselImage;
					if (startpic < 0) startpic = 0;
					final Thread[] mythreads = new Thread[hcpus];

					range = stoppic - startpic;
					percpu = range/hcpus;
					if (percpu < 1) percpu = 1;
					for (i = 0; i < hcpus; i++) {
						int threadstart = startpic + percpu * i;
						int threadstop;
						threadstop = (i == hcpus-1) ? curCarouselImage : threadstart + percpu;
						boolean last = false;
						if (threadstop >= curCarouselImage) {
							threadstop = curCarouselImage;
							last = true;
						}

						int threadrange = (threadstop - threadstart);
						int[] imagestopaint = new int[threadrange];
						int ii = 0;
						for (int j = threadstart; j < threadstop; j++)
							imagestopaint[ii++] = j;

						// paintorder i means each left worker draws after the ones holding images
						// further left.
						workers[i] = new Worker(i, imagestopaint, g.create(), thumbdescoff, i, mythreads);
						threads[i] = new Thread(workers[i]);
						mythreads[i] = threads[i];
						threads[i].start();

						if (last)
							break;
					}
				}

				// The right group covers the centre up to fitsinview images after it, capped at
				// the list length.
				int startpic = curCarouselImage;
				int stoppic = curCarouselImage + fitsinview;
				if (stoppic > npics) stoppic = npics;

				// startpic .. stoppic
				int range = stoppic - startpic;
				int percpu = range/hcpus;
				if (percpu < 1) percpu = 1;

				Thread[] mythreads = new Thread[cpus - hcpus];
				int startcpu = cpus-1;
				// When there are fewer images than slots, the loop starts lower so each slot gets
				// one image. With 8 CPUs and 2 images, slot 5 takes current+1 and slot 4 takes the
				// centre.
				if (percpu == 1 && range < hcpus) {
					startcpu = hcpus + range - 1;
				}
				boolean last = false;
				int i;
				// Walks from the outermost right range inward. Slot hcpus always starts at the
				// centre, is the last one created and waits for the whole left group first, so the
				// centre item is drawn over everything.
				for (i = startcpu; i >= hcpus; i--) {
					int threadstart = (i == hcpus) ? curCarouselImage : startpic + percpu * (i-hcpus);
					int threadstop = (i == cpus-1) ? stoppic : threadstart + percpu;
					last = false;
					if (threadstart <= curCarouselImage) {
						threadstart = curCarouselImage;
						last = true;
						for (int it = 0; it < hcpus; it++)
							if (threads[it] != null)
							{
								try {
									threads[it].join();
								} catch (InterruptedException e) {
								}
							}
					}
					if (threadstop > stoppic) threadstop = stoppic;

					int threadrange = (threadstop - threadstart);
					if (threadrange < 1) threadrange = 1;
					int[] imagestopaint = new int[threadrange];
					// Filled in descending order, so within one worker the farthest item is drawn
					// first and the one nearest the centre last.
					int ii = threadrange-1;
					for (int j = threadstart; j < threadstop; j++)
						imagestopaint[ii--] = j;

					// The outermost right slot gets paintorder 0, and the mythreads index matches
					// paintorder, so inner slots join the outer ones.
					workers[i] = new Worker(i, imagestopaint, g.create(), thumbdescoff, cpus -1 -i, mythreads);
					threads[i] = new Thread(workers[i]);
					mythreads[cpus -1 -i] = threads[i];
					threads[i].start();
					if (last)
						break;
				}

				try {
					// The paint thread waits for every worker, so paintDone is only set after all
					// items are on screen.
					for (int lala = 0; lala < cpus; lala++)
						if (threads[lala] != null)
							threads[lala].join();
				} catch (final Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
			paintDone = true;
			return;

		} else if (mode == 0)		// matrix
		{
			// draw images in cats
			int visibleCats = 0;
			// Counts which of the five category bits are set; only those categories get a tile.
			if ((m_Parent.m_ShowCats & 0x01) > 0) visibleCats++;
			if ((m_Parent.m_ShowCats & 0x02) > 0) visibleCats++;
			if ((m_Parent.m_ShowCats & 0x04) > 0) visibleCats++;
			if ((m_Parent.m_ShowCats & 0x08) > 0) visibleCats++;
			if ((m_Parent.m_ShowCats & 0x10) > 0) visibleCats++;

			int cd = (m_Parent.m_isDR) ? 20 : 40;
			// Tile size leaves room for six gaps across five tiles and is capped by the height.
			// For example, w=1200 and cd=40 give cw=192, and three visible tiles start at
			// xoff=272, centring the row.
			int cw = (w - 6*cd)/5;
			if (cw > h - cd*2) cw = h - cd*2;
			int xoff = (w - 2*cd - (cw*visibleCats + (visibleCats - 1)*cd)) / 2 + cd;
			int yoff = (h - cw)/2 - 20;

			Rectangle selRec = null;
			int visibleCount = -1;

			for (int i = 0; i < 5; i++)
			{
				// visibleCount is the screen slot, while catrects and the other per-category
				// arrays stay indexed by category.
				if ((m_Parent.m_ShowCats & (1 << i)) == 0) continue;
				visibleCount++;

				catrects[i] = new Rectangle(xoff + visibleCount*cw + visibleCount*cd, yoff, cw, cw);
				Rectangle inner = new Rectangle(xoff + visibleCount*cw + visibleCount*cd - 6, yoff - 6, cw + 12, cw + 12);

				if (pics[i] == null || pics[i].isEmpty())
				{
					g2.setColor(Color.BLACK);
					g2.setStroke(new BasicStroke(5f));
					g2.drawRoundRect(xoff + visibleCount*cw + visibleCount*cd - 4, yoff - 4, cw + 8, cw + 8, 30,30);
				} else {

					// Cursors left over from a longer list are clamped to its last image.
					if (catcurs[i] >= pics[i].size())
						catcurs[i] = pics[i].size()-1;
					if (catcurspre[i] >= pics[i].size())
						catcurspre[i] = pics[i].size()-1;

					// During a scroll on the hovered tile, the previous image is drawn first and
					// the new one fades in over it.
					final int centerIndex = ((catcurscroll >= 0) && hasmouse[i]) ?
							catcurspre[i] : catcurs[i];
					BufferedImage bi = pics[i].get(centerIndex
							).getImageThumbnail();

					if (bi == null)
						bi = pics[i].get(catcurs[i]).getDisplayImage(true);

					if (bi != null)
					{
						int jumpoffset = 0;

						if ((catcurscroll >= 0) && hasmouse[i])
						{
							final int steph = (inner.height + 10) / 10;

							if ((catcurs[i] > catcurspre[i]))
								jumpoffset = -(steph*catcurscroll);
							else
								jumpoffset = steph*(catcurscroll);
						}

						if (hasmouse[i])
						{
						}
						bi = pics[i].get(centerIndex).getImageThumbnail();
						if(bi == null) bi = pics[i].get(centerIndex).getDisplayImage(true);
						if (bi != null)
						{	// draw A

							int pw = bi.getWidth();
							int ph = bi.getHeight();

							int sxoff = 0;
							int syoff = 0;
							int sw = pw;
							int sh = ph;
							// Crops the centre square out of the thumbnail; for example, 300x400
							// takes rows 50 to 350.
							if (pw <= ph)
							{
								sxoff = 0;
								sh = pw;
								syoff = (ph - pw)/2;
							} else {
								syoff = 0;
								sw = ph;
								sxoff = (pw - ph)/2;
							}

							g2.drawImage(bi, inner.x, inner.y, inner.x + inner.width + 1, inner.y + inner.height + 1,
								sxoff, syoff, sxoff + sw, syoff + sh, null);
							drawPatches(
									new Rectangle(xoff + visibleCount*cw + visibleCount*cd
										- 10 + 10, yoff - 10 + 10, cw + 20, cw + 20),
										g2, pics[i].get(centerIndex));

							// The overlay alpha is 0.1 per scroll step, so step 5 shows the new
							// image at half strength.
							if ((catcurscroll > 0) && hasmouse[i])
							{	// draw B
								Composite oldc = g2.getComposite();
								g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f * catcurscroll));
								bi = pics[i].get(catcurs[i]).getImageThumbnail();
								if (bi == null) bi = pics[i].get(catcurs[i]).getDisplayImage(true);

								if (bi != null)
								{
									pw = bi.getWidth();
									ph = bi.getHeight();

									sxoff = 0;
									syoff = 0;
									sw = pw;
									sh = ph;
									if (pw <= ph)
									{
										sxoff = 0;
										sh = pw;
										syoff = (ph - pw)/2;
									} else {
										syoff = 0;
										sw = ph;
										sxoff = (pw - ph)/2;
									}

									g2.drawImage(bi, inner.x, inner.y, inner.x + inner.width + 1,
										inner.y + inner.height + 1,
										sxoff, syoff, sxoff + sw, syoff + sh, null);
									drawPatches( new Rectangle(xoff + visibleCount*cw + visibleCount*cd
										- 10 + 10, yoff - 10 + 10, cw + 20, cw + 20), g2, pics[i].get(catcurs[i]));
								}
								g2.setComposite(oldc);
							}
						}

						if (hasmouse[i])
						{
							g2.setColor(getBackground());
							g2.setStroke(new BasicStroke(8));
							g2.drawRoundRect(xoff + visibleCount*cw + visibleCount*cd - 10, yoff - 10, cw + 20, cw + 20, 34,34);
							selRec = new Rectangle(xoff + visibleCount*cw + visibleCount*cd - 10,
									yoff - 10, cw + 20, cw + 20);

						} else {
							g2.setColor(getBackground());
							g2.setStroke(new BasicStroke(8));
							g2.drawRoundRect(xoff + visibleCount*cw + visibleCount*cd - 10, yoff - 10, cw + 20, cw + 20, 34,34);
						}

						g2.setStroke(new BasicStroke(3));
						// Light-to-dark bevel across the top half of the tile.
						GradientPaint gp = new GradientPaint(xoff + visibleCount*cw + visibleCount*cd, yoff,
							new Color(255, 255, 255, 64), xoff + visibleCount*cw + visibleCount*cd, yoff + cw/2,
							new Color(0, 0, 0, 64));

						Paint oldp = g2.getPaint();
						g2.setPaint(gp);
						g2.drawRoundRect(xoff + visibleCount*cw + visibleCount*cd - 6, yoff - 6, cw+12, cw+12, 30,30);
						g2.setPaint(oldp);
					}
				}

				// Translucent plate under the tile. The name is drawn twice, 1 pixel apart, for a
				// shadow.
				g2.setColor(new Color(0, 0, 0, 64));
				g2.fillRoundRect(inner.x, inner.y + inner.height + 11, inner.width+1, 38, 28, 28);

				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 14f));
				int fw = g2.getFontMetrics().stringWidth(catnames[i]);
				g2.setColor(Color.BLACK);
				g2.drawString(catnames[i], xoff + visibleCount*cw + visibleCount*cd + (cw - fw)/2 + 1, yoff + cw + 31 + 1);
				g2.setColor(Color.WHITE);
				g2.drawString(catnames[i], xoff + visibleCount*cw + visibleCount*cd + (cw - fw)/2, yoff + cw + 31);

				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
				g2.setColor(Color.LIGHT_GRAY);
				if (empties[i])
				{
					String noi = ResImg.L_BROWSER_NO_IMAGES;
					fw = g2.getFontMetrics().stringWidth(noi);
					g2.drawString(noi, xoff + visibleCount*cw + visibleCount*cd + (cw - fw)/2,
						yoff + cw + 50);
				} else {
					String nums = ""+pics[i].size();
					fw = g2.getFontMetrics().stringWidth(nums);
					g2.drawString(nums, xoff + visibleCount *cw + visibleCount*cd + cw - fw -10,
						yoff + cw + 50);
					int fw2 = g2.getFontMetrics().stringWidth(minmaxdates[i]);
					// The full date range is shown only if it fits beside the count with 24 pixels
					// to spare.
					if (fw2 + fw + 24 < cw)
						g2.drawString(minmaxdates[i], xoff + visibleCount*cw + visibleCount*cd + 10,
								yoff + cw + 50);
					else
					{
						String[] stripped = minmaxdates[i].split("-");
						g2.drawString(stripped[0], xoff + visibleCount*cw + visibleCount*cd + 10,
								yoff + cw + 50);
					}
				}
			}
			if (selRec != null)
			{
				// Drawn last so no later tile covers the hover outline.
				g2.setColor(new Color(196, 207, 230));
				g2.setStroke(new BasicStroke(5));
				g2.drawRoundRect(selRec.x, selRec.y, selRec.width, selRec.height, 34,34);
			}
		}


		if (mode >= 1)		// list
		{
			for (int cat = 0; cat < maxcats; cat++)
			{
				// Categories other than currentcat are skipped only in modes 2 and up without
				// intramode.
				if (!(intramode || mode < 2 || cat == currentcat ))
				{
					continue;
				}

				if (pics[cat] != null && !pics[cat].isEmpty() && imagerects[cat] != null)
				{
					boolean expanded = true;
					if (mode == 1 || (mode == 2 && intramode))
						expanded = expandedcats[cat];

					if (mode == 1 || intramode) {

						// The header is placed relative to the first thumbnail: 108 pixels above
						// it, or 47 with small headings.
						int catyoff = imagerects[cat][0].y - 100 - 8;
						if (showSmallHeadings) catyoff += 61;
						Color headerc = getBackground();
						// Header colour is the background lightened by 10 per channel.
						int hr = headerc.getRed() + 10;
						if (hr > 255) hr = 245;
						int hg = headerc.getGreen() + 10;
						if (hg > 255) hg = 245;
						int hb = headerc.getBlue() + 10;
						if (hb > 255) hb = 245;
						headerc = new Color(hr, hg, hb);
						g2.setColor(headerc);
						if (showSmallHeadings)
							g2.drawLine(0, catyoff + 7, getWidth(), catyoff + 2);
						else
							g2.fillRect(0, catyoff + 8, getWidth(), 80);

						Color linec = getBackground();
						linec = new Color(linec.getRed() - 10, linec.getGreen() - 10, linec.getBlue() - 10);
						g2.setColor(linec);
						g2.setStroke(new BasicStroke(1.0f));

						BufferedImage bi = pics[cat].get(0).getImageThumbnail();
						if (bi == null) bi = pics[cat].get(0).getDisplayImage(true);

						if (!showSmallHeadings)
						{
							if (bi != null)
							{

								int pw = bi.getWidth();
								int ph = bi.getHeight();

								int sxoff = 0;
								int syoff = 0;
								int sw = pw;
								int sh = ph;
								if (pw <= ph){
									sxoff = 0;
									sh = pw;
									syoff = (ph - pw)/2;
								} else {
									syoff = 0;
									sw = ph;
									sxoff = (pw - ph)/2;
								}
								// The header icon is rebuilt when the first image changes or its
								// source hash no longer matches.
								BufferedImage cached = catthumbcache.get(pics[cat].get(0).getImageID());
								if (cached != null && !m_CatThumbHashCache.get(pics[cat].get(0).getImageID()).equals(bi.hashCode()))
									cached = null;

								if (cached == null) {
									cached = (BufferedImage) createImage(55, 55);
									Graphics2D cg = cached.createGraphics();
									cg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
											RenderingHints.VALUE_INTERPOLATION_BILINEAR);
									cg.drawImage(bi, 0, 0, 55, 55,
											sxoff, syoff, sxoff + sw, syoff + sh, null);
									cg.dispose();
									catthumbcache.put(new Integer(pics[cat].get(0).getImageID()), cached);
									m_CatThumbHashCache.put(new Integer(pics[cat].get(0).getImageID()), bi.hashCode());
								}
								g2.drawImage(cached,18, 19+ catyoff, null);
							}

							// Background-coloured ring rounding off the icon's corners.
							g2.setColor(headerc);
							g2.setStroke(new BasicStroke(8));
							g2.drawRoundRect(16, 17 + catyoff, 60, 60, 20,20);


							if (oncatheader[cat])
							{
								g2.setColor(new Color(255, 255, 255, 20));
								g2.setStroke(new BasicStroke(6));
								g2.drawRoundRect(16, 17 + catyoff, 60, 60, 20,20);
								g2.setColor(new Color(255, 255, 255, 40));
								g2.setStroke(new BasicStroke(4));
								g2.drawRoundRect(17, 17 + catyoff + 1, 58, 58, 20,20);
							}

							g2.setStroke(new BasicStroke(3));
							Paint oldp = g2.getPaint();
							// Expanded categories get a sunken frame (dark top-left to light
							// bottom-right), collapsed ones a raised frame.
							if (expanded)
							{
								g2.setColor( new Color( 0, 0, 0, 20 ) );
								g2.fillRoundRect(22, 23 + catyoff, 48, 48, 16,16);

								GradientPaint gp = new GradientPaint(20, 21 + catyoff,
									new Color(0, 0, 0, 86), 20 + 52,
									21 + catyoff + 52, new Color(255, 255, 255, 86));
								g2.setPaint(gp);
								g2.drawRoundRect(20, 21 + catyoff, 52, 52, 16,16);
							} else {
								g2.setColor( new Color( 255, 255, 255, 20 ) );
								g2.fillRoundRect(22, 23 + catyoff, 48, 48, 16,16);

								GradientPaint gp = new GradientPaint(20, 21 + catyoff,
									new Color(255, 255, 255, 86), 20 + 52,
									21 + catyoff + 52, new Color(0, 0, 0, 86));
								g2.setPaint(gp);
								g2.drawRoundRect(20, 21 + catyoff, 52, 52, 16,16);
							}
							g2.setPaint(oldp);
						}

						g2.setFont(RomexisLookAndFeel.getMediumFont());
						if (m_Dark)
							g2.setColor(Color.WHITE);
						else
							g2.setColor(Color.BLACK);
						g2.drawString(catnames[cat], ((showSmallHeadings) ? 20 : 90), ((showSmallHeadings) ? 35 : 45) + catyoff - 3);

						int chw = g2.getFontMetrics().stringWidth(catnames[cat]);
						if (m_Dark)
							g2.setColor(Color.LIGHT_GRAY);
						else
							g2.setColor(Color.DARK_GRAY);

						String nums = ""+pics[cat].size();

						// Date range, count, and the singular or plural label.
						g2.drawString(minmaxdates[cat] + ", "+nums+" "+((pics[cat].size() > 1) ? ResImg.L_BROWSER_COUNT_IMAGES : ResImg.L_BROWSER_COUNT_IMAGE),
							(showSmallHeadings) ? chw + 40 : 90,
								((showSmallHeadings) ? 35 : 65) + catyoff - 3);
					} // header


					// draw images in cat
					if (expanded && imagerects != null && imagerects[cat] != null)
					{
						g2.setStroke(new BasicStroke(5));
						int c = 0;
						// c indexes pics alongside the rectangles; the loop stops at the first
						// null rectangle or when the images run out.
						for (Rectangle rec : imagerects[cat])
						{
							if (rec == null) break;
							// do smaller font in mac
							if (UITools.isMac()) {
								float fsize = RomexisLookAndFeel.getFont().getSize2D();
								g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, fsize - 4));
							} else {
								g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
							}

							if (pics[cat].size() <= c) break;
							CDecodedImage cdi = pics[cat].get(c);

							Color bgl = getBackground();
							int nred = (cdi.isSelected()) ? bgl.getRed() + 5 : bgl.getRed() + 10;
							int ngreen = (cdi.isSelected()) ? bgl.getGreen() + 7 : bgl.getGreen() + 10;
							int nblue = (cdi.isSelected()) ? bgl.getBlue() + 9 : bgl.getBlue() + 10;
							if (nred > 255) nred = 255;
							if (ngreen > 255) ngreen = 255;
							if (nblue > 255) nblue = 255;
							bgl = new Color(nred, ngreen, nblue);
							g2.setColor(bgl);
							// Preview fallback: thumbnail, then display image; in viewer mode a
							// preview is built from the raw image and stored back as the
							// thumbnail; then a no-preview image. If all of these are null, the
							// image is skipped.
							Image bi = cdi.getImageThumbnail();
							if (bi == null) bi = cdi.getDisplayImage(true);
							if (bi == null) {
								if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) && cdi.getRawImage() != null) {
									bi = ImageTools.createPreviewImage(cdi.getCImage());
									cdi.setImageThumbnail((BufferedImage) bi);
								}
								if (bi == null)
									bi = getNoPreviewImage(cdi);
							}

							if (bi == null)	//no preview
							{
								c++;
								continue;
							}

							int pw = bi.getWidth(null);
							int ph = bi.getHeight(null);

							int sxoff = 0;
							int syoff = 0;
							int sw = pw;
							int sh = ph;
							// Fits the preview inside the rectangle, keeping aspect. For example,
							// a 150x120 rectangle and a 400x300 image give 151x113 with a 3-pixel
							// top offset; wide images that would still be too tall are refitted by
							// height.
							if (pw <= ph){
								sh = rec.height + 1;
								double reduc = (double) sh / (double) ph;
								sw = (int) (pw * reduc + 0.5);
								syoff = 0;
								sxoff = (rec.width - sw)/2;
							} else {
								sw = rec.width + 1;
								double reduc = (double) sw / (double) pw;
								sh = (int) (ph * reduc + 0.5);
								if (sh > rec.height  + 1)
								{
									sh = rec.height + 1;
									reduc = (double) sh / (double) ph;
									sw = (int) (pw * reduc + 0.5);
									syoff = 0;
									sxoff = (rec.width - sw)/2;
								} else {
									sxoff = 0;
									syoff = (rec.height - sh)/2;
								}
							}

							BufferedImage cached = thumbcache.get(cdi.getImageID());
							if (cached != null && !m_ThumbHashCache.get(cdi.getImageID()).equals(bi.hashCode()))
								cached = null;
							// The cached copy is reused only when its hash matches and its size
							// equals the fitted size; otherwise it is redrawn with the image type
							// icons.
							if (cached == null || cached.getWidth() != sw || cached.getHeight() != sh) {
								if (sw > 0 && sh > 0)
								{
									cached = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
									Graphics2D cg = cached.createGraphics();
									cg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
											RenderingHints.VALUE_INTERPOLATION_BILINEAR);
									cg.drawImage(bi, 0, 0, sw, sh, null);
									cg.dispose();
									// Display possible tag
									ImageTools.createImageTypeIconsToThumbnails(cdi, sw, sh, cached, cdi.getCImage(), true);
									thumbcache.put(new Integer(cdi.getImageID()), cached);
									m_ThumbHashCache.put(new Integer(cdi.getImageID()), bi.hashCode());
								}
							}

							int toffx = 0;
							int toffy = 0;
							// Hover zoom enlarges by 10%, so a 150-wide thumbnail gets a 7-pixel
							// offset per side. Fade counts 0 and 1 reduce this to 1 and 3 pixels.
							if (onThumbnail && (prerend || (c == currentedit && cat == currenteditcat)))
							{
								toffx = (int) ((((double) sw * 1.1) - sw) / 2.0);
								toffy = (int) ((((double) sh * 1.1) - sh) / 2.0);
								if (m_AddCommentFadeCount < 1) {
									toffx /= 4;
									toffy /= 4;
									g2.drawImage( cached, rec.x + sxoff - toffx, rec.y + syoff - toffy,
											cached.getWidth() + toffx * 2, cached.getHeight() + toffy * 2, null);
								} else if (m_AddCommentFadeCount < 2) {
									toffx /= 2;
									toffy /= 2;
									g2.drawImage( cached, rec.x + sxoff - toffx, rec.y + syoff - toffy,
											cached.getWidth() + toffx * 2, cached.getHeight() + toffy * 2, null);
								} else
									g2.drawImage( cached, rec.x + sxoff - toffx, rec.y + syoff - toffy,
											cached.getWidth() + toffx * 2, cached.getHeight() + toffy * 2, null);
							} else
								g2.drawImage( cached, rec.x + sxoff, rec.y + syoff, null);

							g2.setStroke(new BasicStroke(1f));
							// Selection is shown by an outline; unselected thumbnails get none.
							if (cdi.isSelected())
							{
								g2.setColor(LAFConstants.CTA_BLUE);
								if (m_BasicMode)
									g2.drawRoundRect(rec.x - 3 - toffx, rec.y - 3 - toffy, rec.width + 6 + toffx * 2, rec.height + 6 + toffy * 2, 4, 4);
                                                                else
                                                                        g2.drawRoundRect(rec.x - 5, rec.y - 5, rec.width + 9, rec.height + thumbdescoff + 9, 4,4);

							} else {
								if (m_BasicMode) {
									g2.setColor(Color.GRAY);
									if (!prerend && c == currentedit && cat == currenteditcat) {
									}
								} else {
									g2.setStroke(new BasicStroke(1));
									g2.setColor(new Color(74,74,74));
									if (!prerend && c == currentedit && cat == currenteditcat) {
									}
								}
							}

							String date = cdi.getImageDateTime();
							int descoff = 0;

							// Pushes the comment below the date line, including the hover zoom
							// offset.
							if (showUpdateDate || showImageDate)
								descoff += 16 + toffy;

							if (m_Dark)
								g2.setColor(Color.LIGHT_GRAY);
							else
								g2.setColor(Color.DARK_GRAY);
							String updated = cdi.getCImage().getUpdatedDateTime();
							// A blank update time counts as absent.
							if (updated != null && updated.trim().length() < 1) updated = null;

							float fsize = RomexisLookAndFeel.getFont().getSize2D();
							g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, fsize - 3));

							int fw2 = g2.getFontMetrics().stringWidth(date);
							// When both dates are shown, they go side by side only if they fit
							// together; otherwise only the image date is shown, centred.
							if (updated != null && showUpdateDate)
							{
								if (showImageDate)
								{
									int fw = g2.getFontMetrics().stringWidth(updated);
									if (fw + fw2 < rec.width)
									{
										g2.drawString(date, rec.x, rec.y + rec.height + 16);
										g2.drawString(updated, rec.x + rec.width - fw,
												rec.y + rec.height + 16);
									} else {
										int xoff = (rec.width - fw2)/2;
										g2.drawString(date, rec.x + xoff, rec.y + rec.height + 16);
									}
								} else {
									int fw = g2.getFontMetrics().stringWidth(updated);
									int xoff = (rec.width - fw)/2;
									g2.drawString(updated, rec.x + xoff, rec.y + rec.height + 16);
								}
							} else if (showImageDate) {
								int xoff = (rec.width - fw2)/2;
								g2.drawString(date, rec.x + xoff, rec.y + rec.height + 16 + toffy);

							}

							// draw evaluation
							if (showEvaluation) {
								// The evaluation text goes on a translucent plate at the top-left
								// corner.
								String eval = cdi.getEvaluationText();
								if(eval != null && eval.trim().length() > 0) {
									int fw = g2.getFontMetrics().stringWidth(eval);
									Rectangle2D rec2d = g2.getFontMetrics().getStringBounds(eval, g2);
									Composite old = g2.getComposite();
									g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
									g2.setColor(Color.DARK_GRAY);
									g2.fillRoundRect(rec.x - 3, rec.y - 2 - 1, (int) rec2d.getWidth() + 6, (int) rec2d.getHeight() + 1, 10,10);
									g2.setComposite(old);
									g2.setColor(Color.LIGHT_GRAY);
									g2.drawString(eval, rec.x, rec.y + 9);
								}
							}

							// draw quadstring
							if (showToothSites) {
								ToothMask tm;
								// The veterinary setting adds the child tooth mask and uses a
								// different quadrant-string setting.
								if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET))
									tm = new ToothMask(cdi.getCImage().getImageInfo().getToothMask(),
										cdi.getCImage().getImageInfo().getToothMaskChild());
								else
									tm = new ToothMask(cdi.getCImage().getImageInfo().getToothMask());
								String qstr = (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) ?
									tm.makeQuadString(RxSettings.getGN(100, 2))
									: tm.makeQuadString(RxSettings.getGN(100, 0));
								if(qstr != null && qstr.trim().length() > 0) {
									int fw = g2.getFontMetrics().stringWidth(qstr);
									Rectangle2D rec2d = g2.getFontMetrics().getStringBounds(qstr, g2);
									Composite old = g2.getComposite();
									g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
									if (m_Dark)
										g2.setColor(Color.DARK_GRAY);
									else
										g2.setColor(Color.BLACK);
									// The tooth-site text is right-aligned at the top and shifted
									// outward with the hover zoom.
									g2.fillRoundRect(rec.x + rec.width - fw - 3 + toffx, rec.y - 2 - 1 - toffy, (int) rec2d.getWidth() + 6, (int) rec2d.getHeight() + 1, 10,10);
									g2.setComposite(old);
									g2.setColor(Color.LIGHT_GRAY);
									g2.drawString(qstr, rec.x + rec.width - fw  + toffx, rec.y + 9 - toffy);
								}
							}
							// string attribute 2 holds the image comment
							final String comment = cdi.getCImage().getStringAttrib(2);
							if (m_Dark)
								g2.setColor(Color.WHITE);
							else
								g2.setColor(Color.BLACK);
							if (showComment)
							{
								if (comment != null)
								{
									g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
									int fw = g2.getFontMetrics().stringWidth(comment);
									int offx = (rec.width - fw)/2;
									// A comment wider than the thumbnail is left-aligned and
									// clipped to the thumbnail's column, and it is drawn only when
									// the current clip meets that area.
									if (offx < 0) {
										offx = 0;
										Shape oldc = g2.getClip();
										Rectangle newclip = new Rectangle(rec.x, rec.y, rec.width, rec.height + 22 + descoff);
										if (oldc != null && oldc.intersects(newclip))
										{
											g2.setClip(newclip);
											g2.drawString(comment, rec.x + offx, rec.y + rec.height + 18 + descoff);
											g2.setClip(oldc);
										}
									} else {
										g2.drawString(comment, rec.x + offx, rec.y + rec.height + 18 + descoff);
									}
								} else if (!prerend && c == currentedit && cat == currenteditcat) {
									// A thumbnail under the pointer with no comment shows the
									// add-comment prompt. Its colour blends the lightened
									// background toward white by m_AddCommentFadeCount/10; at 5,
									// each channel is halfway.
									g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
									String s = ResImg.L_BROWSER_ADD_COMMENT;
									Color c1 = getBackground();
									int hr = c1.getRed() + 10;
									if (hr > 255) hr = 245;
									int hg = c1.getGreen() + 10;
									if (hg > 255) hg = 245;
									int hb = c1.getBlue() + 10;
									if (hb > 255) hb = 245;
									c1 = new Color(hr, hg, hb);
									Color c2 = Color.WHITE;
									int f1 = 10 - m_AddCommentFadeCount;
									int f2 = m_AddCommentFadeCount;
									int red = (f1 * c1.getRed() + f2 * c2.getRed()) / 10;
									int green = (f1 * c1.getGreen() + f2 * c2.getGreen()) / 10;
									int blue = (f1 * c1.getBlue() + f2 * c2.getBlue()) / 10;
									if (red > 255) red = 255;
									if (green > 255) green = 255;
									if (blue > 255) blue = 255;
									Color fade = new Color(red, green, blue);
									g2.setColor(fade);
									int fw = g2.getFontMetrics().stringWidth(s);
									int offx = (rec.width - fw)/2;
									g2.drawString(s, rec.x + offx, rec.y + rec.height + 18 + descoff);
								}
							}
							// Advanced for every drawn rectangle so c stays aligned with
							// imagerects.
							c++;
						} // for (Rectangle rec : imagerects)
					} // if expanded
				} // if pics

			}
		}

		if (mode == 2) {


		} else if (mode == 3) {
		}
	}
}
