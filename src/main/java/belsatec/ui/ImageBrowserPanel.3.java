/*
 * Lays out and drives an interactive image thumbnail browser panel: per-category rectangle tables
 * are filled elsewhere and read here to hit-test the mouse, snap wheel scrolling to category and
 * thumbnail edges, and map clicks to images. Mouse motion updates hover state (hasmouse,
 * currentedit, oncatheader), and clicks run that motion handler first so they act on fresh hover
 * state. Single clicks toggle image selection, open a category or collapse a category, and double
 * clicks hand the image to the listener. A click under a thumbnail opens a borderless frame with a
 * text field that saves the image or study comment through the imaging proxy. Several Swing timers
 * animate scrolling, hover fades and category preview transitions.
 */
package belsatec.ui;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.imodule.IRxApplication;
import cyrerex.RomexisLookAndFeel;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.melmetra.ImageAttrib;
import sellemex.melmetra.Study;

public class ImageBrowserPanel extends JPanel implements Scrollable
{
	// view mode: 0 start view, 1 overview, 2 single category, 3 horizontal scroll, 4 carousel
	int mode = 1;

	/**
	 * Start-view hit areas per category, indexed by category; a null slot means that category has
	 * no area and is skipped.
	 */
	Rectangle[] catrects = new Rectangle[9];

	/**
	 * Thumbnail bounds in panel coordinates per category, in layout order; element 0's y also
	 * fixes where the category heading sits (40 or 100 pixels above it).
	 */
	Rectangle[][] imagerects = new Rectangle[9][];

	/**
	 * Carousel thumbnail bounds keyed by image index within the current category, so a hit yields
	 * the image index directly.
	 */
	Hashtable<Integer, Rectangle> carouselrects;

	/**
	 * Start-view index of the image shown per category, picked from the pointer's horizontal
	 * position over catrects.
	 */
	int[] catcurs = new int[9];

	/**
	 * Previous start-view index per category, kept so a transition between the two can be drawn
	 * while catcurscroll counts.
	 */
	int[] catcurspre = new int[9];

	/**
	 * Start-view transition step: -1 when idle, otherwise 0..9, advanced every 20 ms by
	 * catscrolltimer.
	 */
	int catcurscroll = -1;

	/**
	 * Whether the pointer is inside each category's start-view area; also chooses the category for
	 * start-view clicks.
	 */
	boolean[] hasmouse = new boolean[9];

	int thumbheight = 152;

	/**
	 * Gap between thumbnails; hover hit areas grow by half of it on each side (31/2 = 15 pixels
	 * left and up, 31 wider and taller).
	 */
	int thumbdist = 31;

	/**
	 * Height of the text block under a thumbnail; hover areas are extended by it, and clicks use
	 * all or half of it for the comment/date area.
	 */
	int thumbdesc = 36;

	/**
	 * Margin kept above or left of a thumbnail when the wheel snaps the viewport to it.
	 */
	int thumbedgedist = 20;

	/**
	 * One-shot timer that delays opening a category after a single start-view click, so a
	 * following double click can cancel it.
	 */
	Timer clicktimer;

	/**
	 * Drives m_AddCommentFadeCount from 0 to 11 at 25 ms steps after the hovered thumbnail
	 * changes.
	 */
	Timer fadetimer;

	/**
	 * Non-null only while a wheel scroll animation runs; the wheel handler ignores events until it
	 * is cleared.
	 */
	Timer scrolltimer;

	Timer catscrolltimer;

	/**
	 * Category the user is working in; -1 means none, and clicks outside the start view then
	 * return early.
	 */
	int currentcat = -1;

	int currentsel = -1;

	/**
	 * Index and category of the thumbnail under the pointer, set by the motion handler and
	 * compared there to restart the fade.
	 */
	int currentedit = -1;

	int currenteditcat = -1;

	boolean onThumbnail = false;

	/**
	 * Fade step counter for the hover overlay; reset to 0 whenever the hover target changes or
	 * leaves a thumbnail.
	 */
	int m_AddCommentFadeCount = 0;

	int m_PopX;

	int m_PopY;

	/**
	 * Refers to the same array as expandedcats1, so toggling a category here writes into that
	 * array.
	 */
	boolean[] expandedcats = expandedcats1;

	/**
	 * Whether the pointer is over each category's heading box, recomputed on every move outside
	 * the start view.
	 */
	boolean[] oncatheader = new boolean[9];

	/**
	 * Upper bound of every per-category loop; the arrays above have one more slot than this value.
	 */
	int maxcats = 8;

	boolean showImageDate = true;

	boolean showSmallHeadings = true;

	boolean showUpdateDate = true;

	boolean showComment = true;

	boolean m_BasicMode = true;
	
	boolean intramode = false;

	JScrollPane m_ImagePanelScroll;

	JPanel m_IntraNavigatorPanel;

	JPanel m_ScrollerContainer;

	JSlider m_SliderScale;
	IRxApplication m_App;

	IImgOverviewListener m_ImgOverviewListener;

	JLabel m_LabelCategory;

	JPanel m_IntraBorder;

	Dimension m_MinimumSize;

	AbstractButton m_ButtonGrid;

	ImgOverviewPanel2 m_Parent;
	
	/**
	 * Person ID of the user logged in at construction; stays 0 when there is no current user.
	 */
	int personId = 0;

	/**
	 * Stores the shared widgets and parent, installs wheel, motion and click handlers, then calls
	 * reset as the last step.
	 */
	public ImageBrowserPanel(IRxApplication app,
			IImgOverviewListener overviewListener, JPanel intraNavigator,
			JScrollPane scrollPane, JSlider slider, JLabel catTitle,
			JPanel intraBorder, Dimension minimumSize,
			AbstractButton buttonGrid, JPanel scrollerContainer, ImgOverviewPanel2 parent)
	{
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentX(JPanel.LEFT_ALIGNMENT);
		setAlignmentY(JPanel.TOP_ALIGNMENT);

		m_App=app;
		m_ImgOverviewListener=overviewListener;
		m_IntraNavigatorPanel=intraNavigator;
		m_ImagePanelScroll=scrollPane;
		m_SliderScale=slider;
		m_LabelCategory=catTitle;
		m_IntraBorder=intraBorder;
		m_MinimumSize=minimumSize;
		m_ButtonGrid=buttonGrid;
		m_ScrollerContainer=scrollerContainer;
		m_Parent=parent;
		
		// Checked first because the application may have no user yet.
		if (m_App.getCurrentUser()!=null)
			personId=m_App.getCurrentUser().getPersonID();
		
		addMouseWheelListener(new MouseWheelListener() {
			// Accumulates fractional wheel rotation so touchpads with small precise deltas still
			// trigger a step once the sum reaches 1.
			double wheel_rotation = 0;
			public void mouseWheelMoved(MouseWheelEvent mwe)
			{
				if (mode == 0)
					return;
				if (scrolltimer != null)
					return;
				final int r;
				double dr = mwe.getPreciseWheelRotation();
				// A change of direction discards the opposite leftover; e.g. +0.6 then -0.3 gives
				// -0.3, not 0.3.
				if (dr < 0 && wheel_rotation > 0) wheel_rotation = 0;
				if (dr > 0 && wheel_rotation < 0) wheel_rotation = 0;
				wheel_rotation += dr;
				// Example: deltas 0.4, 0.4, 0.4 sum to 1.2, so r becomes 1 on the third event and
				// the sum resets; only the sign of r is used below.
				if (Math.abs(wheel_rotation) < 1.0) return;
				r = (int) wheel_rotation;
				wheel_rotation = 0;
				// With Ctrl held the wheel zooms: r is subtracted from the scale slider, so wheel
				// up (r negative) enlarges.
				if (mwe.isControlDown()) {
					int val = m_SliderScale.getValue();
					val += -r;
					m_SliderScale.setValue(val);
					return;
				}
				// The carousel steps by image instead of scrolling the viewport, then mirrors the
				// new image index into its scroll bar.
				if (mode==4)
				{
					startScrollerThread(r);						
					if (m_CarouselScrollBar != null)
						m_CarouselScrollBar.setValue(curCarouselImage);
					return;
				}
				Point p = m_ImagePanelScroll.getViewport().getViewPosition();
				// o keeps the starting position; p is moved to the target edge.
				final Point o = new Point(p);
				Dimension d = m_ImagePanelScroll.getViewport().getExtentSize();
				if (mode >= 1)
				{
					// Forward (r > 0) takes the first edge past the current position and stops;
					// backward keeps overwriting p with each edge above o, ending with the last
					// such edge met in layout order.
					overall : for (int i = 0; i < maxcats; i++)
					{
						if (imagerects[i] == null)
							continue;
						// Outside intraoral mode, single-category and carousel-like modes look
						// only at the current category.
						if (!intramode && mode >= 2 && i != currentcat)
							continue;
						if (mode == 1 || intramode)
						{
							// Category heading edge: 40 pixels above the first thumbnail with
							// small headings, 100 with large ones, matching the heading boxes
							// hit-tested below.
							int catedge = imagerects[i][0].y
									- (showSmallHeadings ? 40 : 100);
							if (r > 0)
							{
								if (catedge > p.y)
								{
									p.y = catedge;
									break overall;
								}
							} else
							{
								if (catedge < o.y)
									p.y = catedge;
							}
						}
						boolean expanded = true;
						// Collapsed categories contribute only their heading edge; other modes
						// always treat categories as expanded.
						if ((mode == 1) || (mode == 2 && intramode))
							expanded = expandedcats[i];
						if (!expanded)
							continue;
						for (Rectangle rec : imagerects[i])
						{
							// Mode 3 lays thumbnails out horizontally, so only x edges are snapped
							// there.
							if (mode == 3)
							{
								if (r > 0)
								{
									if (rec.x- thumbedgedist > p.x)
									{
										p.x =  rec.x- thumbedgedist;
										break overall;
									}
								} else
								{
									if (rec.x- thumbedgedist < o.x)
										p.x =  rec.x- thumbedgedist;
								}
							} else
							{
								if (r > 0)
								{
									if (rec.y- thumbedgedist > p.y)
									{
										p.y =  rec.y- thumbedgedist;
										break overall;
									}
								} else
								{
									if (rec.y- thumbedgedist < o.y)
										p.y =  rec.y- thumbedgedist;
								}
							}
						}
					}
				}
				// Clamps the target to the content (largesize) minus the visible extent so the
				// viewport never points past the content.
				if (p.y < 0)
					p.y = 0;
				if (p.y > (largesize.height - d.height))
					p.y = largesize.height - d.height;
				if (p.x < 0)
					p.x = 0;
				if (p.x > (largesize.width - d.width))
					p.x = largesize.width - d.width;
				final Point from=new Point(o);
				final Point to=new Point(p);
				// animate the viewport from the old to the new position in ten steps
				scrolltimer=new Timer(10,new ActionListener() {
					double jello=1.0;
					public void actionPerformed(ActionEvent ae)
					{
						// Linear blend from 'from' to 'to' in tenths: jello 1..10 yields 10%, 20%
						// ... 100%; e.g. from.y 0 to 300 goes 30, 60 ... 300.
						final int newx=(int)(((10.0-jello)*from.x + jello*to.x)/10.0);
						final int newy=(int)(((10.0-jello)*from.y + jello*to.y)/10.0);
						m_ImagePanelScroll.getViewport().setViewPosition(new Point(newx, newy));
						jello+=1.0;
						// Steps 8 and 9 also sleep 10 and 20 ms on the event thread, lengthening
						// the last steps of the animation.
						if (jello==8.0)
						{
							try
							{
								Thread.sleep(10);
							} catch (InterruptedException e) {}
						}
						if (jello==9.0)
						{
							try
							{
								Thread.sleep(20);
							} catch (InterruptedException e) {}
						}
						// After the tenth step the timer stops itself and clears scrolltimer,
						// which re-enables wheel input.
						if (jello > 10.0) {
							scrolltimer.stop();
							scrolltimer = null;
						}
					}
				});
				scrolltimer.start();
			}
		});

		MouseMotionListener motion_listener = new MouseMotionListener()
		{
			public void mouseMoved(MouseEvent me)
			{
				// Pictures per category, indexed like catrects and imagerects.
				ArrayList<CDecodedImage>[] pics = getPics();
				if (mode == 0)
				{
					// In the start view the pointer position along a category's strip selects
					// which image of that category is previewed.
					if (catrects == null)
						return;
					for (int i = 0; i < maxcats; i++)
					{
						if (catrects[i] == null)
							continue;
						if (catrects[i].contains(me.getPoint()))
						{
							int off = me.getPoint().x - catrects[i].x;
							double ratio = (double) off
									/ (double) catrects[i].width;
							// Rounds the pointer fraction onto image indices; e.g. 5 images, width
							// 200, offset 100: 0.5 * 4 + 0.5 = 2.5, giving index 2.
							int newcur = (int) (ratio * (pics[i].size() - 1) + 0.5);
							if (newcur >= pics[i].size())
								newcur = pics[i].size() - 1;
							if (newcur < 0)
								newcur = 0;
							// Also runs when the pointer just entered, so the entry image is set
							// without an animation.
							if (newcur != catcurs[i] || !hasmouse[i])
							{
								catcurspre[i] = catcurs[i];
								catcurs[i] = newcur;
								catcurscroll = 0;
								// Already inside: animate from the old index over 10 ticks of 20
								// ms, replacing any transition in progress.
								if (hasmouse[i])
								{
									if (catscrolltimer != null)
										catscrolltimer.stop();
									catscrolltimer = new Timer(20,
											new ActionListener() {
												public void actionPerformed(
														ActionEvent ae)
												{
													catcurscroll++;
													if (catcurscroll >= 10)
													{
														catcurscroll = -1;
														catscrolltimer.stop();
														catscrolltimer = null;
													}
													repaint();
												}
											});
									catscrolltimer.start();
								} else
								{
									// Just entered: cancel any transition and make old and new
									// index equal so no animation is drawn.
									if (catscrolltimer != null)
									{
										catcurscroll = -1;
										catscrolltimer.stop();
										catscrolltimer = null;
									}
									catcurspre[i] = newcur;
								}
								repaint();
							}
							hasmouse[i] = true;
						} else
						{
							if (hasmouse[i])
								repaint();
							hasmouse[i] = false;
						}
					}
				} else
				{
					int sel = -1;
					int cat = -1;
					// The carousel always treats its centre image as hovered.
					if (mode==4)
					{
						sel=curCarouselImage;
						cat=currentcat;
					} else {
						overall: for (int i = 0; i < maxcats; i++)
						{
							if (!intramode && mode >= 2
									&& i != currentcat)
								continue;
							if (imagerects[i] == null)
								continue;
							Rectangle catrec = null;
							if (showSmallHeadings)
							{
								// Heading box for small headings: x 12, 38 pixels above the first
								// thumbnail, 56 by 26; large headings use 88 pixels above and 56
								// by 56.
								catrec = new Rectangle(12, imagerects[i][0].y - 50 + 12, 56, 26);
							} else
							{
								catrec = new Rectangle(18, imagerects[i][0].y - 100 + 12, 56, 56);
							}
							if (catrec.contains(me.getPoint()))
							{
								oncatheader[i] = true;
							} else
							{
								oncatheader[i] = false;
							}
							// Thumbnails are hit-tested unless the overview or intraoral
							// single-category view has this category collapsed.
							if ((mode != 1 && (mode != 2 || !intramode))
									|| (expandedcats[i]))
							{
								int c = 0;
								for (Rectangle rec : imagerects[i])
								{
									// Widens the thumbnail by the gap on every side and adds the
									// description height below it, so hovering the caption also
									// counts.
									Rectangle test = new Rectangle(rec);
									test.x -= thumbdist / 2;
									test.width += thumbdist;
									test.y -= thumbdist / 2;
									test.height += thumbdist;
									test.height += thumbdesc;
									if (test.contains(me.getPoint()))
									{
										sel = c;
										cat = i;
										break overall;
									}
									c++;
								}
							}
						}
					}
					// Any index outside the picture lists counts as not over a thumbnail and stops
					// the fade.
					if (pics == null || cat < 0 || cat >= pics.length
							|| pics[cat] == null || sel < 0
							|| sel >= pics[cat].size())
					{
						onThumbnail = false;
						if (fadetimer != null)
						{
							m_AddCommentFadeCount = 0;
							fadetimer.stop();
						}
					} else
					{
						onThumbnail = true;
						// The fade restarts only when the hovered thumbnail changes, not on every
						// move within it.
						if (currentedit != sel || currenteditcat != cat)
						{
							currentedit = sel;
							currenteditcat = cat;
							// The hover fade runs only in basic mode; about 11 ticks of 25 ms.
							if (m_BasicMode)
							{
								m_AddCommentFadeCount = 0;
								if (fadetimer != null)
									fadetimer.stop();
								fadetimer = new Timer(25, new ActionListener() {
									public void actionPerformed(ActionEvent ae)
									{
										m_AddCommentFadeCount += 1;
										repaint();
										if (m_AddCommentFadeCount > 10)
										{
											if (fadetimer != null)
												fadetimer.stop();
											fadetimer = null;
										}
									}
								});
								fadetimer.setRepeats(true);
								fadetimer.start();
							}
						}
					}
					repaint();
				}
			}

			public void mouseDragged(MouseEvent me)
			{
			}
		};
		addMouseMotionListener(motion_listener);

		addMouseListener(new MouseListener()
		{
			public void mouseExited(MouseEvent me)
			{
			}

			public void mouseEntered(MouseEvent me)
			{
			}

			// The popup check is repeated on press, release and click because the platform decides
			// which of these events is the popup trigger.
			public void mouseReleased(MouseEvent me)
			{
				if (me.isPopupTrigger())
				{
					me.consume();
					showPopupMenu(me);
					return;
				}
			}

			public void mousePressed(MouseEvent me)
			{
				if (me.isPopupTrigger())
				{
					me.consume();
					showPopupMenu(me);
					return;
				}
			}

			public void mouseClicked(MouseEvent me)
			{

				if (me.isPopupTrigger())
				{
					me.consume();
					showPopupMenu(me);
					return;
				}
				// Right clicks that are not popup triggers do nothing.
				if (SwingUtilities.isRightMouseButton(me))
					return;
				// Refreshes hasmouse, currentedit and oncatheader for the click position, since
				// the handlers below read them.
				motion_listener.mouseMoved(me);
				if (mode == 0)
				{
					paintDone = false;
					// A double click arrives after a single click has already armed clicktimer;
					// stopping it here keeps the category from opening.
					if (me.getClickCount() == 2)
					{
						if (clicktimer != null)
							clicktimer.stop();
						int sel = -1;
						// The first category under the pointer supplies the image shown by
						// catcurs.
						for (int i = 0; i < maxcats; i++)
						{
							if (hasmouse[i])
							{
								sel = i;
								break;
							}
						}
						if (sel >= 0 && catcurs != null
								&& sel < catcurs.length)
						{
							ArrayList<CDecodedImage>[] pics = getPics();
							if ( sel < pics.length &&
							sel < catcurs.length
									&& catcurs[sel] < pics[sel].size())
							{
								CDecodedImage cdimage = pics[sel].get(catcurs[sel]);
								if (m_ImgOverviewListener != null && cdimage!=null)
								{
									doubleClickImageOrImageStack(cdimage);
									onDoubleClick();
								}
							}
						}
					}
					if (me.getClickCount() == 1)
					{
						int sel = -1;
						for (int i = 0; i < maxcats; i++)
						{
							if (hasmouse[i])
							{
								sel = i;
								break;
							}
						}
						if (sel >= 0)
						{
							currentcat = sel;
							// wait out the double-click interval before opening the category
							Integer timerinterval = (Integer)(Toolkit.getDefaultToolkit()
									.getDesktopProperty("awt.multiClickInterval"));

							if (timerinterval == null)
								timerinterval = 200;
							clicktimer = new Timer(timerinterval, new ActionListener() {
								public void actionPerformed(ActionEvent ae)
								{
									// When the timer fires, the grid button and the matching
									// category button are selected before switching to
									// single-category mode.
									m_ButtonGrid.setSelected(true);
									m_Parent.setCategoryButtonSelected(currentcat);
									
									setMode(2);
								}
							});
							clicktimer.setRepeats(false);
							clicktimer.start();
						}
						return;
					}
				} else
				{	
					if (imagerects == null || currentcat < 0)
						return;
					ArrayList<CDecodedImage>[] pics = getPics();
					if (me.getClickCount() == 1 || me.getClickCount() == 2)
					{
						int sel = -1;
						int lowsel = -1;
						int c = 0;
						Rectangle lowrec = null;
						int cat = -1;
						int lowrecheight = 0;
						// Height of the clickable comment/date strip under a thumbnail: 36 with
						// comment and a date, 18 with only one of them, 0 with neither.
						if (showComment && (showImageDate || showUpdateDate))
							lowrecheight += thumbdesc;
						if (showComment && !showImageDate && !showUpdateDate)
							lowrecheight += thumbdesc / 2;
						if (!showComment && (showImageDate || showUpdateDate))
							lowrecheight += thumbdesc / 2;
						// Index of a category whose heading box was clicked; its expansion state
						// is toggled after the scan.
						int expandedcat=-1;
						if (mode!=4)
						{
							overall: for (int i = 0; i < maxcats; i++)
							{
								if (!intramode && mode >= 2
										&& i != currentcat)
									continue;
								if (imagerects[i] == null)
									continue;
	
									c = 0;
									Rectangle catrec = null;
									if (showSmallHeadings)
									{
										catrec = new Rectangle(12, imagerects[i][0].y - 50 + 12,
														56, 26);
									} else
									{
										catrec = new Rectangle(18, imagerects[i][0].y - 100 + 12,
														56, 56);
									}
									if (catrec.contains(me.getPoint()))
									{
										expandedcat=i;
									}
									boolean expanded = true;
									if ((mode == 1) || (mode == 2 && intramode))
										expanded = expandedcats[i];
									if (!expanded)
										continue;
									for (Rectangle rec : imagerects[i])
									{
										// Grows the hit area 10 pixels left and up; the added
										// width and height only offset that shift, so the right
										// and bottom edges stay put.
										rec = new Rectangle(rec.x - 10, rec.y - 10, rec.width + 10, rec.height + 10);
										lowrec = new Rectangle(rec.x, rec.y + rec.height,
												rec.width, lowrecheight);
										// The hovered thumbnail is enlarged by 10%, so its comment
										// strip moves down by half the growth; e.g. height 162:
										// (163 * 1.1 - 163) / 2 = 8.15, so 8 pixels.
										if (onThumbnail && currentedit == c && currenteditcat == i)
										{
											int toffy = (int) (((rec.height + 1) * (1.1) - (rec.height + 1)) / 2.0);
											lowrec.y += toffy;
										}
										if (rec.contains(me.getPoint()))
										{
											sel = c;
											cat = i;
											break overall;
										}
										if (lowrec.contains(me.getPoint()))
										{
											lowsel = c;
											cat = i;
											break overall;
										}
										c++;
									}
							}
							// Flips the clicked category and calls setMode with the unchanged
							// mode.
							if (expandedcat>=0)
							{
								expandedcats[expandedcat]=!expandedcats[expandedcat];
								setMode(mode);
							}
						}
						else 
						{
							// Carousel clicks are matched against carouselrects by image index.
							if (carouselrects!=null)
							for (Integer reci : carouselrects.keySet())
							{
								if (reci==null) continue;
								Rectangle rec = carouselrects.get(reci);
								if (rec!=null && rec.contains(me.getPoint()))
								{
									int ci=reci;
									// A click on a side image places the current index one step
									// past the target and scrolls one step toward it; e.g. current
									// 5, click 3: current becomes 4, previous 5, r = -1, and the
									// scroll bar shows 3.
									if (curCarouselImage!=ci)
									{
										int r=0;
										if (curCarouselImage>ci)
										{
											r=-1;
											curCarouselImage=ci+1;
											prevCarouselImage=ci+2;
										} else {
											r=1;
											curCarouselImage=ci-1;
											prevCarouselImage=ci-2;
										}
										if (m_CarouselScrollBar!=null)
											m_CarouselScrollBar.setValue(ci);
										startScrollerThread(r);
										return;
									}
								}
								// The comment strip sits 9 pixels below the thumbnail height,
								// lowered further by a tenth of the rectangle height for the
								// carousel's larger centre image.
								lowrec = new Rectangle(rec.x, rec.y+thumbheight+9, rec.width, lowrecheight);
								if (mode == 4)
								{
									RxLogWriter.LOG.debug("rec:"+lowrec+":thumbh:"+thumbheight);
									lowrec.y += (int) (rec.height/10.0);
									RxLogWriter.LOG.debug("rec:"+lowrec+":thumbh:"+thumbheight);
								}
								if (lowrec.contains(me.getPoint()))
								{
									lowsel = reci;
									cat = currentcat;
									break;
								}
							}
							// A carousel click that is not on a comment strip selects the centre
							// image.
							if (lowsel < 0 )
							{
								sel = curCarouselImage;
							}
							cat = currentcat;
						}
						// Toggles the clicked image's selection, makes it the cursor of its
						// category and informs the listener; the carousel also calls setMode with
						// the current mode.
						if (sel >= 0 && pics!=null && pics[cat]!=null && sel < pics[cat].size())
						{
							m_AddCommentFadeCount = 0;
							currentsel = sel;
							CDecodedImage cdimage = pics[cat].get(currentsel);
							cdimage.toggleSelection();
							catcurs[cat] = sel;
							currentcat = cat;
							m_ImgOverviewListener.selectionChanged();
							repaint();
							if (mode == 4) setMode(mode);
						}
						// A click on the comment strip opens the in-place editor, but only when
						// comments are shown.
						if (lowsel >= 0)
						{
							if (showComment)
							{
								// Copies are kept because the editor is built later on the event
								// queue, after these locals are gone.
								final Rectangle r=new Rectangle(lowrec);
								final int l=lowsel;
								final int fcat=cat;
								// open an undecorated frame with a text field to edit the comment in place
								SwingUtilities.invokeLater(new Runnable()
								{
									volatile boolean pop_canceled = false;

									public void run()
									{
										final CDecodedImage cdimage = pics[fcat].get(l);
										// Only one editor frame is kept; an existing one is
										// disposed before a new one is made.
										if (frame!=null)
										{
											RxLogWriter.LOG.debug("Closing previous comments frame");
											frame.dispose();
											repaint();
										}
										RxLogWriter.LOG.debug("Creating new comments frame");
										frame=new JFrame();
										frame.setUndecorated(true);
										// The field starts with the image's attribute 2 text.
										final JTextField jt = new JTextField(cdimage.getCImage().getStringAttrib(2));
										jt.setBorder(null);
										jt.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
										jt.setHorizontalAlignment(SwingConstants.CENTER);
										frame.add(jt);
										// Saves the edited text; it is invoked explicitly from
										// Enter and focus loss and also runs for any property
										// change of the field while the frame is showing.
										PropertyChangeListener mpcl = new PropertyChangeListener()
											{
												@Override
												public void propertyChange(final PropertyChangeEvent ce) {
													if (frame.isShowing()) {
														RxLogWriter.LOG.debug("P:" + ce.getPropertyName() + ":" + ce.getNewValue());
														// For image type 9999 the text is saved as the
														// linked study's comment instead of an image
														// attribute.
														if (cdimage.getCImage().getImageType() == 9999)
														{
															CStudy cstudy = cdimage.getThumbnailLinkedStudy();
															if (cstudy != null)
															{
																Study newStudy = new Study(cstudy.getStudy());
																String comment = jt.getText();
																String savedComment = cdimage.getCImage().getStringAttrib(2,"");
																// Unchanged text saves nothing; otherwise the new
																// study carries the text, the editing user, and zero
																// updated date and time.
																if (!comment.equals(savedComment))
																{
																	newStudy.setStudyComment(comment);
																	newStudy.setUpdatedDate(0);
																	newStudy.setUpdatedTime(0);
																	newStudy.setUpdatedBy(m_App.getCurrentUser().getPersonID());
																	try
																	{
																		newStudy = m_App.getImagingProxy().updateStudy(cstudy.getStudy(), newStudy,m_App.getCurrentUser().getUserToken());
																	}
																	catch (Exception ex) {
																		RxLogWriter.LOG.error(ex);																
																	}
																	cstudy.setStudy(newStudy);
																	String studyCom = null;
																	// The shown text is the template description
																	// followed by the comment, with a leading copy of
																	// the description stripped; e.g. description "Ceph"
																	// and text "Ceph front": substring(5) gives "front",
																	// so the result is "Ceph front".
																	String tem = cstudy.getCTemplate().getTemplate().getDescription();
																	if (tem != null)
																		studyCom = tem;
																	if (comment != null)
																	{
																		if (studyCom!=null)
																		{
																			if (comment.contains(tem))
																				comment = comment.substring(tem.length() + 1);
																			studyCom += " " + comment;
																		}
																		else
																			studyCom = comment;
																	}
																	if (studyCom!=null)
																	{
																		cdimage.getCImage().replaceAttribute(2, studyCom);
																	}
																}
															}
														} else
														{
															// Whitespace-only text is stored as null, which
															// means the comment is removed.
															String t=jt.getText();
															if (t.trim().length()<1)
																t=null;
															ImageAttrib olda=cdimage.getCImage().getAttrib(2);
															// Keeps the previous text and a separate copy of the
															// old attribute to pass as the old value to the
															// update call.
															String oldsval=olda!=null && olda.getStringValue()!=null?new String(olda.getStringValue()):null;
															if (olda!=null)
															{
																olda=new ImageAttrib(olda);
																if (olda.getStringValue()!=null)
																	olda.setStringValue(new String(olda.getStringValue()));
															}
															ImageAttrib ia=null;
															// An attribute with an ID of 1 or more exists and is
															// updated, unless its text is unchanged.
															if (olda!=null && olda.getAttribID()>=1)
															{
																RxLogWriter.LOG.debug("ImageBrowserPanel:update comment attrib:"+t);
																ia=new ImageAttrib(olda);
																if (oldsval!=null && oldsval.equals(t))
																{
																	RxLogWriter.LOG.debug("ImageBrowserPanel:no need to update duplicate attrib:"+t);
																	repaint();
																	return;
																}
															} else
															{
																// Otherwise a new attribute 2 for this image is
																// inserted, but an empty comment inserts nothing.
																RxLogWriter.LOG.debug("ImageBrowserPanel:insert new comment attrib:"+t);
																olda=null;
																ia=new ImageAttrib();
																ia.setAttribType(2);
																ia.setImageID(cdimage.getCImage().getImageID());
																if (t==null)
																{
																	RxLogWriter.LOG.debug("ImageBrowserPanel:no need to insert new null attrib:"+t);																	
																	repaint();
																	return;
																}
															}
															ia.setStringValue(t);															
															ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());
															
															try
															{
																// The returned attribute replaces the cached one; a
																// failure is only logged.
																ImageAttrib inserted = m_App.getImagingProxy().updateImageAttrib(olda, ia,m_App.getCurrentUser().getUserToken());
																cdimage.getCImage().replaceAttribute(inserted);
															} catch (Exception ex)
															{
																RxLogWriter.LOG.debug("ImageBrowserPanel:error updating comment attrib");
																RxLogWriter.LOG.error(ex);
															}
															// The cached attribute 2 text is then set to the
															// edited text.
															cdimage.getCImage().replaceAttribute(2, t);
														}
														// Redraws and asks the listener to refresh the image
														// list so the new text is shown.
														paintDone = false;
														repaint();
														m_ImgOverviewListener.refreshImageList(false);
													}
												}};
										jt.addPropertyChangeListener(mpcl);
										// Enter saves and closes the editor.
										jt.addActionListener(new ActionListener() {
											public void actionPerformed(ActionEvent ae)
											{
												RxLogWriter.LOG.debug("ImageBrowserPanel:PopUp:JTextField:actionPerformed:"+ae);
												mpcl.propertyChange(new PropertyChangeEvent(ae.getSource(),"Update",null,null));
												frame.dispose();
												repaint();
											}});
										// Escape restores the stored text and marks the edit
										// canceled, so the focus loss that follows does not save
										// it.
										jt.addKeyListener(new KeyAdapter() {
											public void keyPressed(KeyEvent ke) {
												if (ke.getKeyCode()==java.awt.event.KeyEvent.VK_ESCAPE)
												{
													RxLogWriter.LOG.debug("ImageBrowserPanel:PopUp:keyPressed:"+ke);
													jt.setText(cdimage.getCImage().getStringAttrib(2));
													pop_canceled=true;
													frame.dispose();
													repaint();
												}
											}
										});
										// Places the field at the bottom of the comment strip, 3
										// pixels in from the left and 2 pixels lower, with the
										// strip's width and the field's preferred height.
										m_PopX = r.x + 3;
										m_PopY = (r.y + r.height) - jt.getPreferredSize().height + 2;
										r.height = jt.getPreferredSize().height;
										Dimension jtd = new Dimension(r.width, r.height);
										jt.setMinimumSize(jtd);
										jt.setPreferredSize(jtd);
										jt.setMaximumSize(jtd);
										jt.setSize(jtd);
										Point po=new Point(m_PopX,m_PopY);
										RxLogWriter.LOG.debug("popupMenujtSize:"+jtd+":X:"+m_PopX+":Y:"+m_PopY);
										// The frame is a top-level window, so panel coordinates
										// are converted to screen coordinates before positioning.
										SwingUtilities.convertPointToScreen(po,ImageBrowserPanel.this);
										frame.setSize(jtd);
										frame.setLocation(po);
										frame.setVisible(true);
										frame.toFront();
										frame.requestFocus();
										frame.repaint();
										// When the frame gets focus the field asks for it, on a
										// later event-queue turn.
										frame.addFocusListener(new FocusAdapter()
										{

											@Override
											public void focusGained(final FocusEvent e)
											{
												SwingUtilities.invokeLater(jt::requestFocus);
											}

											@Override
											public void focusLost(final FocusEvent e)
											{

											}
										});
										jt.addFocusListener(new FocusAdapter()
										{
											// Selecting all text on focus lets typing replace the
											// old comment.
											public void focusGained(final FocusEvent e) {
												SwingUtilities.invokeLater(jt::selectAll);
											}
											// Leaving the field saves unless Escape canceled, and
											// always closes the editor.
											public void focusLost(final FocusEvent e) {
												if (!pop_canceled)
													mpcl.propertyChange(new PropertyChangeEvent(e.getSource(),"Update",null,null));
												frame.dispose();
											}
										});
									}});
							}
						}
					}
					// Double click opens the image: the carousel's centre image, or the image
					// selected by this click.
					if (me.getClickCount()==2)
					{
						if (mode==4)
							currentsel = curCarouselImage;
						if (currentsel >= 0 && currentsel < pics[currentcat].size())
						{
							CDecodedImage cdimage = pics[currentcat].get(currentsel);
							Integer imageID=cdimage.getImageID();
							
							if (m_ImgOverviewListener != null && cdimage!=null)
							{
								doubleClickImageOrImageStack(cdimage);
								onDoubleClick();
							}
						}
					}
				}
			}
		});
		reset();
	}
	
	/**
	 * The one comment editor window at a time, replaced on each new edit.
	 */
	private JFrame frame;

	/**
	 * Full content size; the wheel handler clamps viewport targets to it minus the visible extent.
	 */
	Dimension largesize = null;

	/**
	 * Read and written from several handlers; declared volatile so the value is seen across
	 * threads.
	 */
	volatile boolean paintDone = true;
	
	/**
	 * Carousel scroll bar, kept at the image index whenever the carousel is stepped by wheel or
	 * click.
	 */
	JScrollBar m_CarouselScrollBar;
	/**
	 * Index of the carousel's centre image; prevCarouselImage holds the index it moves from when a
	 * step is started.
	 */
	int curCarouselImage = 0;
	int prevCarouselImage = 0;
	/**
	 * The wheel animation timer keeps its own jello counter, so this field is not the one it
	 * steps.
	 */
	double jello = 0.0;
}
