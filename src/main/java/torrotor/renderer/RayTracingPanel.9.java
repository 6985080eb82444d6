/*
 * Provides a Swing panel that switches between viewing and several drawing modes, and keeps an
 * editable volume with an undo and redo history. setCleanedVolume swaps a supplied clean volume
 * into the first entry of m_RTData and keeps the previous arrays as m_DataBackup. Undo, redo and
 * revert copy the backup back into the live arrays in place and then call replayRemoveUndoPoint,
 * which walks the recorded undo points. It sends ray ranges to a shared thread pool and redraws
 * text stamps through drawPixels. rendRemovalData_ must be set, through setDrawMode or
 * updateRendRemovalData, before any undo, redo or replay runs.
 */
package torrotor.renderer;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import torrotor.ui.IDrawListener;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.cloud.ISegmentChangeListener;

public class RayTracingPanel extends JPanel implements ISegmentChangeListener {

	CubeRenderer m_CubeRenderer;
	
	private RayTracer m_RayTracer;
	
	/**
	 * Entry 0 is treated throughout as the original volume; every clean, undo and zip operation
	 * reads or writes only that entry.
	 */
	private ArrayList<RayTracerData> m_RTData = new ArrayList<RayTracerData>();

	/**
	 * Set whenever the volume contents change, just before repaint is requested.
	 */
	public boolean m_NeedToTrace = false;
	public boolean m_NeedToUpdateJava3D = true;
	
	/**
	 * Sets how many chunks a replay range is split into and sizes the shared pool; it stays 1
	 * unless changed elsewhere.
	 */
	private int m_CPUcount = 1;
	
	// alternative volume buffer and offset used when replaying the undo buffer
	public static class AltBufferInfo {
		public short[][] vol;
		public int sX,sY,sZ;
		public int offsetX,offsetY,offsetZ;
	}
	
	
	/**
	 * Static, so one pool is shared by all panels; it is created on first replay with the
	 * m_CPUcount of that moment.
	 */
	public static ExecutorService m_ThreadPool;
	
	/**
	 * Stores everything needed to stamp a text image into the volume again during replay; the
	 * image and vector arrays are held by reference, not copied.
	 */
	public class TextUndoPoint {
		BufferedImage m_bi;
		int m_xOffset,m_yOffset;
		Vector3d [] m_vecRayCorners;
		Vector3d [] m_vecEyeCorners;
		double scale,height,adder;
	}
	
	// bits and pieces for removal mode
	public class UndoPoint {
		boolean m_isText;
		Integer m_point;
		
		public UndoPoint(boolean isText, int point) {
			m_isText=isText;
			m_point=point;
		}
	}
	boolean m_DrawMode = false;
	boolean m_DrawAreaMode = false;
	boolean m_DrawGuideMode = false;
	boolean m_DrawRemoveMode = false;
	boolean m_DrawStrutMode = false;
	/**
	 * Overwritten by setDrawMode, and replay passes the current value for every recorded ray.
	 */
	double m_DrawStrength = 0.1;
	IDrawListener m_DrawListener;
	BufferedImage m_PaintOverlay;
	public BufferedImage m_PaintOverlay2;
	Point m_DownPoint = null;
	ArrayList<Point> m_DrawPoints;
	/**
	 * Holds the slices that were live before setCleanedVolume swapped in the clean data; undo,
	 * redo and revert copy from it.
	 */
	short[][] m_DataBackup;
	/**
	 * Four parallel lists indexed by ray number; replay reads the same index from each one, so
	 * they must always have equal length.
	 */
	public ArrayList<Vector3f> m_RemoveRays;
	public ArrayList<Float> m_RemoveScales;
	public ArrayList<Float> m_RemoveDepths;
	public ArrayList<Vector3f> m_RemoveHits;
	public ArrayList<UndoPoint> m_UndoPoints;
	public ArrayList<TextUndoPoint> m_TextUndoPoints;
	/**
	 * Number of undo points currently applied; 0 means only the backup data, and with clean data
	 * loaded 1 means the clean volume.
	 */
	public int m_CurrentUndoPoint;
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// visuals
	public void setDrawMode(boolean on, boolean area, boolean remove, boolean strut,
			IDrawListener listener, 
			boolean repaint, boolean guide) {
		RxLogWriter.LOG.debug("RayTracingPanel:setDrawMode:new:on:"+on+":area:"+area+":remove:"+remove);
		RxLogWriter.LOG.debug("RayTracingPanel:setDrawMode:old:on:"+m_DrawMode+":area:"+m_DrawAreaMode+":remove:"+m_DrawRemoveMode);
		
		// leaving remove mode
		if(!on && m_DrawRemoveMode) {
			m_RTData.get(0).markThreshold();
		}

		// quit strut mode
		if(!on && m_DrawStrutMode) {
			
			// get rid of strut
			BitSet children = new BitSet(10);
			// An empty BitSet hides every child of the switch; this branch repaints even when the
			// caller passed repaint false.
			m_CubeRenderer.m_STLImportSwitch.setChildMask(children);
			
			// update panner views
			m_NeedToUpdateJava3D=true;
			
			// repaint
			repaint();
		}

		m_DrawMode = on;
		m_DrawAreaMode = area;
		m_DrawGuideMode = guide;
		// Guide drawing uses a weaker strength, 0.5; all other modes use 1.3.
		if(m_DrawGuideMode) {
			m_DrawStrength = 0.5;
		} else {
			m_DrawStrength = 1.3;
		}
		m_DrawRemoveMode = remove;
		m_DrawStrutMode = strut;
		m_DrawListener = listener;
		if(on) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			
			// Overlays are created only once, at the panel size at that moment, and are discarded
			// when draw mode ends.
			if(m_PaintOverlay==null) {
				m_PaintOverlay = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			}
			if(m_PaintOverlay2==null) {
				m_PaintOverlay2 = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
			}
			// Makes sure undo and replay have a target volume as soon as any draw mode starts.
			if(rendRemovalData_==null) {
				updateRendRemovalData();
			}
			
		} else {
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_PaintOverlay = null;
			m_PaintOverlay2 = null;
			
			if(repaint) {
				repaint();
			}			
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bits and pieces for clean-data undo/redo
	public short[][] m_CleanData = null;
	public boolean m_HadCleanData = false;
	public RayTracerData rendRemovalData_;
	/**
	 * On a null unzip result m_CleanData keeps its previous value.
	 */
	public void setCleanedVolumeBytes(byte[] bytes) {
		RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolumeBytes:unzipping volume data from:"+bytes.length);
		short[][] data = FileTools.unzipToShortArray(bytes);
		if(data!=null) {
			m_CleanData = data;
		} else {
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolumeBytes:got null data");
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bits and pieces for clean-data undo/redo
	public void setCleanedData(short[][] data) {
		RayTracerData rtdata = m_RTData.get(0); // get original data
		short[][] oldd = rtdata.m_Data;
		// The slice count comes from the live volume and each slice length from m_CleanData, so
		// m_CleanData needs at least as many slices; m_DataBackup and the undo lists are left
		// alone.
		oldd=new short[oldd.length][];
		for(int z=0;z<(oldd.length);z++) {
			oldd[z] = new short[m_CleanData[z].length];
			System.arraycopy(m_CleanData[z], 0, oldd[z], 0, oldd[z].length);
		}
		rtdata.m_Data=oldd;  // put the copied clean data into the live volume
		
		// Lets the ray tracer pick up the new array reference, since the live volume now points at
		// fresh arrays.
		if(m_RayTracer!=null) {
			m_RayTracer.setMainData();
		}
		
		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bits and pieces for clean-data undo/redo
	public void setCleanedVolume() {
		
		if(m_CleanData!=null) {
			m_HadCleanData=true;
			
			RayTracerData rtdata = m_RTData.get(0); // get original data
			short[][] oldd = rtdata.m_Data;
			
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:setting volume data:"+m_CleanData.length+":"+oldd.length);
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:clean data:"+m_CleanData+":old:"+oldd);
			
			// back up original data
			m_DataBackup = oldd;
			oldd=new short[oldd.length][];
			for(int z=0;z<(oldd.length);z++) {
				oldd[z] = new short[m_CleanData[z].length];
				System.arraycopy(m_CleanData[z], 0, oldd[z], 0, oldd[z].length);
			}
			rtdata.m_Data=oldd;  // put the copied clean data into the live volume
			if(m_RayTracer!=null) {
				m_RayTracer.setMainData();
			}

			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:backup data:"+m_DataBackup+":rtdata.m_Data:"+rtdata.m_Data);
			
			// create or reinstantiate undo/redo buffer for drawmode
			m_RemoveRays = new ArrayList<Vector3f>();
			m_RemoveScales = new ArrayList<Float>();
			m_RemoveDepths = new ArrayList<Float>();
			m_RemoveHits = new ArrayList<Vector3f>();
			m_UndoPoints = new ArrayList<UndoPoint>();
			m_CurrentUndoPoint=1;
		} else {
			RxLogWriter.LOG.debug("RayTracingPanel:setCleanedVolume:clean data IS NULL!");
			m_HadCleanData=false;
		}
	}
	/**
	 * True only when clean data was loaded and undo has stepped all the way back to the backup.
	 */
	public boolean revertedPreviousEdits() {

		if(m_HadCleanData && m_CurrentUndoPoint==0) {
			return true;
		}
		
		return false;
	}
	/**
	 * In practice true whenever rays were recorded, at least one undo point is applied and volume
	 * data exists.
	 */
	public boolean hasCleanOperations() {

		if(m_RemoveRays==null || m_RemoveRays.size()==0) {
			return false;
		}

		if(m_CurrentUndoPoint==0 || m_RTData==null || m_RTData.size()==0) {
			return false;
		}

		// watch for "clean-mode" having been entered but no data removed
		if(m_HadCleanData && m_CurrentUndoPoint==1 && m_RemoveRays.size()==0) {
			return true;
		}
		
		return true;
	}
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bits and pieces for clean-data undo/redo
	public byte[] getCleanedVolumeBytes() {

		// These guards return null when no rays were recorded or all edits are undone, so callers
		// get nothing to store.
		if(m_RemoveRays==null || m_RemoveRays.size()==0) {
			return null;
		}

		if(m_CurrentUndoPoint==0 || m_RTData==null || m_RTData.size()==0) {
			return null;
		}

		// watch for "clean-mode" having been entered but no data removed
		if(m_HadCleanData && m_CurrentUndoPoint==1 && m_RemoveRays.size()==0) {
			return null;
		}
		
		short[][] data = m_RTData.get(0).m_Data;
		RxLogWriter.LOG.debug("RayTracingPanel:getCleanedVolumeBytes:zipping volume data...");

		// Zips only the first volume entry, passing its m_VoxelsY along with the slices.
		byte[] zipped = FileTools.zipShortArray(data, m_RTData.get(0).m_VoxelsY);
		RxLogWriter.LOG.debug("RayTracingPanel:getCleanedVolumeBytes:zipping volume data:"+zipped.length);
		return zipped;
	}
	
	public void handleDrawModeMousePressed(MouseEvent me) {
		
		// A null overlay means draw mode is off, so presses are ignored.
		if(m_PaintOverlay==null)
			return;
		
		m_DownPoint = me.getPoint();
		m_DrawPoints = new ArrayList<Point>();
		m_DrawPoints.add(me.getPoint());

		// getData returns the raster's backing array, so filling it with 0 clears the overlay to
		// fully transparent at once.
		int[] data = ((DataBufferInt) m_PaintOverlay.getRaster().getDataBuffer()).getData();
		Arrays.fill(data, 0);

	}
	
	public void updateRendRemovalData() {
		// removal operations work on the whole original data
		rendRemovalData_=m_RTData.get(0);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void redoRemoveMode(boolean forceRaytracingDataRefresh) {
		if(m_DataBackup!=null) {
			// Undo point 0 is the backup and, with clean data, point 1 is the clean volume; other
			// points are rebuilt by replaying from the backup.
			m_CurrentUndoPoint++;

			// restore the clean data at undo point 1
			if(m_HadCleanData && m_CurrentUndoPoint==1) {
				
				// get current data (since the datablock sizes must match)
				short[][] oldd = rendRemovalData_.m_Data;
				// copy back the clean data
				for(int z=0;z<(oldd.length);z++) {
					// Copies into the existing slices instead of swapping arrays, so every holder
					// of the volume reference sees the change; this path returns before the clamp
					// below.
					System.arraycopy(m_CleanData[z], 0, oldd[z], 0, oldd[z].length);
				}
				
				// mark threshold again
				rendRemovalData_.m_ThresholdMarked=false;
				rendRemovalData_.markThreshold();
				m_NeedToTrace = true;
				repaint();
				return;
			}
			
			// make sure the redo undo point doesn't go beyond the last undo point
			if(m_CurrentUndoPoint>m_UndoPoints.size()) {
				// For example, at point 3 with 3 undo points recorded, redo moves to 4, gets
				// clamped back to 3 and replays the same state.
				m_CurrentUndoPoint=m_UndoPoints.size();
			}
			
			// get current data (since the datablock sizes must match)
			short[][] oldd = rendRemovalData_.m_Data;
			
			// copy back the backup data
			for(int z=0;z<(oldd.length);z++) {
				// The volume is first reset to the backup because replay applies edits from the
				// start, not from the current state.
				System.arraycopy(m_DataBackup[z], 0, oldd[z], 0, oldd[z].length);
			}
			
			// re-replay removal
			if(m_CurrentUndoPoint>0) {
				replayRemoveUndoPoint(m_CurrentUndoPoint, 0, false);
			}
			if(forceRaytracingDataRefresh) {
				setThresholdMarked(false);
				getRayTracerData().markThreshold();
			}
		}

		m_NeedToTrace = true;
		repaint();
		
		
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void undoRemoveMode(boolean forceRaytracingDataRefresh) {
		
		if(m_DataBackup!=null) {

			// make the undo point
			m_CurrentUndoPoint--;
			if(m_CurrentUndoPoint<0) {
				m_CurrentUndoPoint=0;
			}
			
			RayTracerData rtdata;
			rtdata = m_RTData.get(0); // get original data
			
			short[][] oldd = rendRemovalData_.m_Data;
			
			RxLogWriter.LOG.debug("RayTracingPanel:undo:backup:"+m_DataBackup+":data:"+oldd);
			
			// copy back the backup data
			for(int z=0;z<(oldd.length);z++) {
				// Slice lengths come from the live arrays, so every backup slice must be at least
				// as long as its live slice.
				System.arraycopy(m_DataBackup[z], 0, oldd[z], 0, oldd[z].length);
			}
		
			// re-replay removal
			if(m_CurrentUndoPoint>0) {
				replayRemoveUndoPoint(m_CurrentUndoPoint, 0, false);
			} else {
				RxLogWriter.LOG.debug("RayTracingPanel:undo:nothing to redo after revert");
			}
			// With clean data loaded, threshold marking is always redone after undo; otherwise
			// only when the caller forces it.
			if(m_HadCleanData || forceRaytracingDataRefresh) {
				rendRemovalData_.m_ThresholdMarked=false;
				rendRemovalData_.markThreshold();
			}
		} else {
			RxLogWriter.LOG.debug("RayTracingPanel:undo:no undo buffer!");
		}
		m_NeedToTrace = true;
		repaint();
		
	}

	// replays up to the current undo point, optionally into an alternative buffer
	public void replayRemoveUndoPoint(AltBufferInfo abi, int whatToInclude, boolean runSynchronized) {
		// Nothing is replayed at point 0, which leaves the target buffer untouched.
		if(m_CurrentUndoPoint>0) {
			replayRemoveUndoPoint(m_CurrentUndoPoint, abi, whatToInclude, runSynchronized);
		}
	}
	// replays into the live data
	public void replayRemoveUndoPoint(int point, int whatToInclude, boolean runSynchronized) {
		replayRemoveUndoPoint(point, null, whatToInclude, runSynchronized);
	}
	
	// replays the recorded removal rays in [from, to) in parallel
	private void replayUndoPointsFromRange(int from, int to, AltBufferInfo abi, boolean runSynchronized) {
		
		// The rays are split into m_CPUcount chunks and the last chunk takes the remainder; for
		// example 10 rays on 3 chunks gives ranges 0 to 2, 3 to 5 and 6 to 9.
		int p=to-from;
		
		Vector3d tempVec = new Vector3d();
		
		RxLogWriter.LOG.debug("RayTracingPanel:replaying to point:"+(p));
		int cleared = 0;
		
		// create thread-pool
		if(m_ThreadPool==null) {
			m_ThreadPool = Executors.newFixedThreadPool(m_CPUcount);
		}
	
		// run in parallel
		Future [] myFutures = new Future[m_CPUcount];
		for(int t=0;t<m_CPUcount;++t) {
	
			final int ystep = p/m_CPUcount;
			
			final int startr=t*ystep;
			final int stopr=(((t==m_CPUcount-1)?p:(t+1)*(ystep)));
	
			Runnable exec = new Runnable() {
			    @Override
			    public void run() 
			    {
					for(int i=startr;i<stopr;i++) {
						
						int rayIndex = i+from;

						double scale = m_RemoveScales.get(rayIndex);  
						if(abi!=null) {

							// Copies are made so that adding the offset never changes the recorded
							// ray vectors.
							Vector3f rayFrom = new Vector3f(m_RemoveRays.get(rayIndex));
							Vector3f rayTo = new Vector3f(m_RemoveHits.get(rayIndex));
							// Only rays with a negative scale get the offset added to their
							// endpoints, but the offset vector is passed to removeRay in both
							// cases.
							if(scale<0.0) {
								rayFrom.x+=abi.offsetX;
								rayFrom.y+=abi.offsetY;
								rayFrom.z+=abi.offsetZ;
								rayTo.x+=abi.offsetX;
								rayTo.y+=abi.offsetY;
								rayTo.z+=abi.offsetZ;
							}
							Vector3d offsetVec = new Vector3d(abi.offsetX,abi.offsetY,abi.offsetZ);
							
							rendRemovalData_.removeRay(rayFrom, rayTo, tempVec, m_RemoveScales.get(rayIndex), m_DrawStrength, 
									offsetVec, runSynchronized, (int) m_RemoveDepths.get(rayIndex).floatValue());
						} else {

							rendRemovalData_.removeRay(m_RemoveRays.get(rayIndex),m_RemoveHits.get(rayIndex), tempVec,
									m_RemoveScales.get(rayIndex), m_DrawStrength, null, runSynchronized, 
									(int) m_RemoveDepths.get(rayIndex).floatValue());
						}
					}
			    }
			};
				
			myFutures[t]=m_ThreadPool.submit(exec);
		}
	
		// wait for all threads to be ready
		for(int t=0;t<m_CPUcount;++t) {
			try {
				myFutures[t].get();
			} catch (Exception e) {
			}		
		}
		RxLogWriter.LOG.debug("RayTracingPanel:replay cleared:"+cleared);
	}
	
	public void replayRemoveUndoPoint(int point, AltBufferInfo abi, int whatToInclude, boolean runSynchronized) {
		// Valid points run from 1 to the number of undo points; anything else is logged and
		// nothing is changed.
		if(m_UndoPoints==null || point<=0 || point>m_UndoPoints.size()) {
			if(m_UndoPoints!=null) {
				RxLogWriter.LOG.debug("RayTracingPanel:can't replay:point:"+point+":points:"+m_UndoPoints.size());
			} else {
				RxLogWriter.LOG.debug("RayTracingPanel:can't replay:point:"+point+":undo points is null");
			}
		} else {
		
			// remember what type we were working on before
			boolean isFirstOperation = true;
			boolean isRemoving = true; // means the Scale>0, eg., mode
			
			// set alternative data buffer here
			if(abi!=null) {
				// Edits are sent to the supplied buffer until restoreOriginalVolumeData runs at
				// the end.
				rendRemovalData_.overrideVolumeData(abi.vol, abi.sX, abi.sY, abi.sZ);
			}
			
			point--; // work with zero-based undo point indices
			
			int from = -1;
			int startRay = 0;
			
			while(from<point) {
				int to = from+1;
				
				if(m_UndoPoints.get(to).m_isText) {
					
					// whatToInclude 1 skips text stamps and 2 skips ray ranges; any other value
					// replays both.
					if(whatToInclude!=1) {
						int i = m_UndoPoints.get(to).m_point;
						TextUndoPoint tup = m_TextUndoPoints.get(i);
					
						Point3d offset = new Point3d(0.0,0.0,0.0);
						if(abi!=null) {
							offset.x=abi.offsetX;
							offset.y=abi.offsetY;
							offset.z=abi.offsetZ;
						}
						drawPixels(tup.m_bi, tup.m_xOffset, tup.m_yOffset, 
							tup.m_vecRayCorners, tup.m_vecEyeCorners, offset, 
							false,tup.scale,tup.height,tup.adder);
					}
					
				} else {
					
					// only on the very first operation, check if we work forwards or backwards
					if(isFirstOperation) {
						// Only the sign of the very first ray is read here; each later block takes
						// its sign from the check at the bottom of the loop.
						isRemoving = m_RemoveScales.get(startRay).floatValue()>0.0f;
						isFirstOperation = false;
					}
					// go to the end of this same-direction block of ray undo points
					for(; to<point && to<m_UndoPoints.size()-1 && !m_UndoPoints.get(to+1).m_isText
							&& (m_RemoveScales.get(m_UndoPoints.get(to+1).m_point.intValue()-1).floatValue()>0.0f)==isRemoving; to++) {
					}
					int end = m_UndoPoints.get(to).m_point;
					if(whatToInclude!=2) {
						replayUndoPointsFromRange(startRay, end, abi, runSynchronized);
					}
					// Ray ranges follow on from each other, so the next block starts where this
					// one ended.
					startRay = end;
				}
				
				from = to;
				// direction of the next block
				if(to+1<=point) {
					// A following text point sets isRemoving to false, which is harmless because
					// text points skip the direction check.
					isRemoving = !m_UndoPoints.get(to+1).m_isText
							&& m_RemoveScales.get(m_UndoPoints.get(to+1).m_point.intValue()-1).floatValue()>0.0f;
				}
			}
			
			// revert to original data array if this was an outside-drawn image
			if(abi!=null) {
				rendRemovalData_.restoreOriginalVolumeData();
			}
			
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bits and pieces for clean-data undo/redo
	public void revertRemoveMode() {
		// Unlike undo, this jumps straight to point 0 and replays nothing, but keeps the recorded
		// lists so redo can apply them again.
		if(m_DataBackup!=null) {

			m_CurrentUndoPoint=0;
			
			// get the original array reference
			short[][] oldd = rendRemovalData_.m_Data;
			
			// copy back the backup data
			for(int z=0;z<(m_DataBackup.length);z++) {
				System.arraycopy(m_DataBackup[z], 0, oldd[z], 0, oldd[z].length);
			}
		
			rendRemovalData_.m_ThresholdMarked=false;
			rendRemovalData_.markThreshold();
		}
		m_NeedToTrace = true;
		repaint();
		
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void addTextUndoPoint(BufferedImage bi,int xOffset, int yOffset, 
			Vector3d [] vecRayCorners, Vector3d [] vecEyeCorners, double scale, double height, double adder) {
		if(m_TextUndoPoints==null) {
			m_TextUndoPoints = new ArrayList<TextUndoPoint>();
		}
		if(m_UndoPoints==null) {
			m_UndoPoints = new ArrayList<UndoPoint>();
		}
		// The text undo point stores the index the new entry is about to get, which is the list
		// size before adding it.
		m_UndoPoints.add(new UndoPoint(true, m_TextUndoPoints.size()));
		TextUndoPoint tup = new TextUndoPoint();
		tup.m_bi=bi;
		tup.m_xOffset=xOffset;
		tup.m_yOffset=yOffset;
		tup.m_vecRayCorners=vecRayCorners;
		tup.m_vecEyeCorners=vecEyeCorners;
		tup.scale=scale;
		tup.height=height;
		tup.adder=adder;
		m_TextUndoPoints.add(tup);
		// The text stamp is treated as already applied, so the counter moves past it.
		m_CurrentUndoPoint++;
	}
	
	/**
	 * Bilinear blend of four corners in the order (0,0), (w,0), (0,h), (w,h); the weights always
	 * sum to 1, so relX 0.5 and relY 0 give the average of corners 0 and 1.
	 */
	private Vector3d interpolateFromCorners(Vector3d[] corners, double relX, double relY) {
		Vector3d ray00 = new Vector3d(corners[0]); ray00.scale((1.0-relX)*(1.0-relY));
		Vector3d rayw0 = new Vector3d(corners[1]); rayw0.scale((relX)*(1.0-relY));
		Vector3d ray0h = new Vector3d(corners[2]); ray0h.scale((1.0-relX)*(relY));
		Vector3d raywh = new Vector3d(corners[3]); raywh.scale((relX)*(relY));
		Vector3d ray = ray00; ray.add(rayw0); ray.add(ray0h); ray.add(raywh);
		return ray;
	}

}
