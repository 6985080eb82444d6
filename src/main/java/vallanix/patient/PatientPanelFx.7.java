/*
 * Builds a patient's image preview in JavaFX on a background thread. The thread fetches the
 * patient's image records, groups and studies from the imaging proxy, stacks them, and queues a
 * grid of placeholder tiles, four per row, into the given pane. It then starts a nested loader
 * that splits the items across one worker per processor, generates thumbnails and swaps each one
 * into its tile on the FX thread. m_ImageBoxes maps each ImageInfo to its tile so workers can find
 * where to draw. A new call first requests cancellation of any running load and joins it;
 * cancellation is polled between steps and forwarded to the workers through a shared
 * BooleanWrapper.
 */
package vallanix.patient;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.tools.ImageStackTools;
import belsatec.types.ImgLoader;
import belsatec.uikit.UITools;
import vallanix.res.ResResource;

import cyrerex.FxProgressMonitor;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.melmetra.ImageInfo;
import sellemex.melmetra.Study;
import solmetra.types.CPatient;

/**
 * One instance serves successive patients: each startImageLoading run replaces the shared tables
 * and counters below, so only one run may be active at a time.
 */
public class PatientPanelFx implements IPatientPanelFx
{
  /**
   * May be null; every use is guarded by a null check and runs inside Platform.runLater, so the
   * bar is only touched on the FX thread.
   */
  ProgressBar preview_progress;
  /**
   * Fraction from 0 to 1 of items taken by workers, recomputed each time a tile receives its
   * thumbnail; for example 3 of 12 items gives 0.25.
   */
  double thumb_progress = 0;
  
  IRxApplication                  	m_App;
  /**
   * Replaced with a fresh table before each grid is built, then polled by worker threads. An entry
   * whose content is null marks an image that deliberately has no tile.
   */
  volatile Hashtable<ImageInfo, ImageBox> m_ImageBoxes;
  /**
   * Rebuilt at the start of each load phase and keyed by getImageID(); handed to the patient
   * through setCDImageList once all workers have joined.
   */
  Hashtable<Integer, CDecodedImage> m_CDImages;
  /**
   * Reset to null at the start of each task and filled by selectCStudies; the load phase finds a
   * study by matching its ID to the negated image ID of a type 9999 entry.
   */
  ArrayList<CStudy> cstudies = null;
  /**
   * True from the moment a load is requested until the task or its load phase ends, including
   * every cancellation exit.
   */
  volatile boolean m_ImagesLoading = false;
  
  /**
   * The task thread of the latest call; a later call joins it before starting, so two tasks never
   * fill the same parent at once.
   */
  volatile Thread image_loader;
  
  /**
   * Static, so shared by all instances; when non-null it receives a note and a percentage before
   * each item is processed.
   */
  public static FxProgressMonitor m_ProgressMonitor;
  /**
   * Set by a later startImageLoading call while this task is alive. The task polls it only at
   * checkpoints, so cancellation takes effect at the next check rather than at once.
   */
  private boolean m_cancelImageLoadingRequested = false;

  /**
   * Shared by all worker threads of one load; counts items taken, including those later skipped,
   * and feeds both progress displays.
   */
  volatile Integer current_count;
  /**
   * Incremented on the FX thread each time a thumbnail replaces a placeholder.
   */
  volatile Integer added_count;
  
      
  /**
   * Mutable flag that the nested lambdas can capture, since captured locals must be effectively
   * final. Once value is true, the load phase and every worker return at their next check.
   */
  private class BooleanWrapper
  {
      boolean value;
      
      BooleanWrapper()
      {
          value = false;
      };
  }
  
 
  /**
   * Holds the VBox whose first child is the placeholder canvas that a worker later removes and
   * replaces with the thumbnail view.
   */
  private class ImageBox
  {
      private final VBox m_content;
      
      public ImageBox(VBox content) 
      {
         this.m_content = content;
      }
      
      public VBox getContent() 
      {
         return m_content;
      }
  }

 
  
  /**
   * Returns the started task thread at once; the fetch, layout and thumbnail work all run on it.
   * Being synchronized, concurrent callers queue here. Each caller may block while an earlier task
   * finishes, so cancel-and-join is never interleaved.
   */
  @Override
  public synchronized Thread startImageLoading(final Pane parent, final CPatient patient) 
  {
      RxLogWriter.LOG.info("PatientPanelFx.startImageLoading called");

      // Joining here blocks the caller until the old task returns; that happens only after its own
      // checkpoints see the flag and its load phase has been cancelled.
      if (image_loader != null && image_loader.isAlive())
      {
         m_cancelImageLoadingRequested = true;
         
         try 
         {
            RxLogWriter.LOG.info("Wait image loader thread to die..");

            image_loader.join();
            
            RxLogWriter.LOG.info("..image loader thread died");

         } catch (InterruptedException ex) 
         {
            RxLogWriter.LOG.error(ex.getMessage());
         }
      }
      
       
      // Cleared only after the old thread has died, so the new task is not cancelled by the
      // request meant for its predecessor.
      m_cancelImageLoadingRequested = false;
      
      // Cleared on the calling thread so stale tiles vanish immediately; everything the task adds
      // later is queued with Platform.runLater.
      if (parent != null) parent.getChildren().clear();
       
      m_ImagesLoading = true;
      // Task order: fetch and filter records, stack them, queue the grid with one registered box
      // per tile, then run the load phase and wait for it while polling for cancellation.
      Runnable task = () ->
      {  
          // Created per task, so cancelling one run never affects the flag captured by the next
          // run's workers.
          final BooleanWrapper cancelThumbnailLoadingRequested = new BooleanWrapper();
          
          // Filled by stackSmartPanAndReslicerImages further down, with single CDecodedImage items
          // or ArrayList stacks. The load phase reads it only after the thread is started, which
          // comes after filling.
          final ArrayList<Object> stackedImages = new ArrayList<>();
          
          // Load phase. First it indexes every decoded image and moves study entries to the end.
          // Then it splits the non-study items over one sublist per processor. Finally it runs
          // those workers in parallel and the study sublist alone after them.
          Runnable load = () -> 
          {
            m_CDImages = new Hashtable<>();
            // Local table passed to every generateImageThumbnail call, keyed by the ImageInfo's
            // image ID, while m_CDImages uses getImageID(); both receive every slice of every
            // stack.
            Hashtable<Integer, CDecodedImage> allCDImages = new Hashtable<>();
            
              ArrayList<Object> remove = new ArrayList<>();
              ArrayList<Object> thumblist = new ArrayList<>();
              
              for (Object oo : stackedImages) 
              {
                CDecodedImage chosen = null;
                
                // Checked once per item; returning here skips the final setCDImageList and
                // progress-bar hiding.
                if (cancelThumbnailLoadingRequested.value)
                {
                    return;
                }
                
                if (oo instanceof CDecodedImage) 
                {
                  chosen = (CDecodedImage) oo;

                  allCDImages.put(chosen.getImageInfo().getImageID(), chosen);
                  m_CDImages.put(chosen.getImageID(), chosen);
                      
                } else if (oo instanceof ArrayList<?>) 
                {
                  @SuppressWarnings("unchecked")
                  ArrayList<CDecodedImage> list = (ArrayList<CDecodedImage>) oo;
                  for (CDecodedImage cd : list) 
                  {
                    allCDImages.put(cd.getImageInfo().getImageID(), cd);
                    m_CDImages.put(cd.getImageID(), cd);
                  }
                  // A stack is represented by its middle slice: size 5 gives index 2, size 4 gives
                  // index 2, size 1 gives index 0.
                  chosen = list.get(list.size() / 2);
                  
                } else 
                {
                  continue;
                }

                ImageInfo imageInfo = chosen.getImageInfo();
                int type = imageInfo.getImageType();

                // When cstudies is null, study entries stay among the ordinary items. Otherwise
                // they are collected in remove and appended after all ordinary items. The mask
                // returned by attachStudyImages becomes the entry's tooth mask, and a study
                // missing from cstudies is passed to it as null.
                if (type == 9999 && cstudies != null)
                {
                  // is study
                  remove.add(oo);
                  
                  CStudy cstudy = null; 
                  
                  for(CStudy st : cstudies)
                  {
                      // For example, study 42 is represented by an entry whose image ID is -42.
                      if(st.getStudyID() == -imageInfo.getImageID())
                      {
                          cstudy = st;
                          break;
                      }
                  }
                  
                  int studymask = attachStudyImages(cstudy);
                  imageInfo.setToothMask(studymask);
                } else 
                {
                  thumblist.add(oo);
                }
              }
              
              // After this, the first thumblist_size minus remove.size() entries are non-study
              // items and the rest are studies, which the split below relies on.
              boolean has_studies = !remove.isEmpty();
              if (has_studies)
              {
                RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:load:repositioning studies:" + remove.size());
                thumblist.addAll(remove);
              }
              
              int thumblist_size = thumblist.size();
              if (thumblist_size > 0) 
              {
                // One sublist per processor, plus one more when studies exist; unused slots stay
                // null and are skipped later.
                int subbes = Runtime.getRuntime().availableProcessors();
                ArrayList<Object>[] thumblist_subs = new ArrayList[has_studies ? subbes+1 : subbes];
                
                // max counts only the non-study items at the head of thumblist.
                int max = thumblist_size - remove.size();

                // Worked split: 10 items on 4 processors gives 2 per sublist for the first three
                // and 10 - 6 = 4 for the last. With 2 items on 4 processors, each of the first two
                // sublists takes 1 and the rest stay null.
                int i_per_sub = max / subbes;
                if (i_per_sub < 1) i_per_sub = 1;
                
                int j = 0;
                int i = 0;
                
                if(max > 0)
                {
                    for (; i < subbes; i++) {
                        thumblist_subs[i] = new ArrayList<>();
                        int to_go = i_per_sub;
                        // The last sublist takes the remainder, so every item up to max is
                        // assigned even when max is not a multiple of subbes.
                        if (i == subbes - 1) to_go = max - j;

                        for (int k = 0; k < to_go; k++) {
                          thumblist_subs[i].add(thumblist.get(j));
                          j++;
                        }

                        if (j >= max) 
                        {
                          // The loop always ends through this break because the last sublist
                          // exhausts the items; the increment leaves i at the first unused slot,
                          // where the study sublist goes.
                          i++;
                          break;
                        }
                    }
                }

                if (has_studies)
                {                
                    thumblist_subs[i] = new ArrayList<>();
                    thumblist_subs[i].addAll(remove);
                }
                
                // Slot of the study sublist; when there are no ordinary items, max is 0, the split
                // is skipped and the studies take slot 0.
                int study_thread = i;
                // Sized to the largest possible number of sublists; null entries, for empty slots,
                // are skipped when joining.
                Thread[] threads = new Thread[subbes+1];  
                
                int threadIndex = 0;
                
                // Reset per load so progress starts at zero; the counts are shared by all workers
                // of this load.
                current_count = new Integer(0);
                added_count = new Integer(0);
                
                Platform.runLater(() -> {if(preview_progress != null) preview_progress.setVisible(true);});
                
                // A single fair permit, so at most one worker at a time regenerates a missing
                // volume thumbnail while other images proceed in parallel.
                Semaphore volumeThumbnailSemaphore = new Semaphore(1, true);
                
                for (ArrayList<Object> thumblist_inner : thumblist_subs) 
                {
                    // Copy of the slot index for the log line, because threadIndex keeps changing
                    // after the lambda is created.
                    int fi = threadIndex;
                  
                    if (thumblist_inner != null) 
                    {
                        threads[threadIndex] = new Thread(() -> 
                        {
                            RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:Thread:" + fi + ":started:" + thumblist_inner.size());
                            
                            for (Object par : thumblist_inner) 
                            {
                              if (cancelThumbnailLoadingRequested.value)
                              {
                                  return;
                              }
                              // Queued before the increment, so the note shows items already
                              // taken: the first item shows 0/N. The percentage uses integer
                              // division, so 3 of 8 gives 37.
                              if(m_ProgressMonitor != null) 
                              {
                                Platform.runLater(() -> {
                                    m_ProgressMonitor.setNote(ResImg.L_LOADING_IMAGES + " " + current_count + "/" + thumblist.size() + "...");
                                    m_ProgressMonitor.setProgress(current_count * 100 / thumblist.size());});
                              }
                              
                              synchronized (current_count)
                              {
                                 current_count++;
                              }
                              
                              CDecodedImage chosenImage = null;
                              
                              if (par instanceof CDecodedImage) 
                              {
                                chosenImage = (CDecodedImage) par;
                              } else if (par instanceof ArrayList<?>) 
                              {
                                  int midpoint;
                                  
                                @SuppressWarnings("unchecked")   
                                ArrayList<CDecodedImage> list = (ArrayList<CDecodedImage>) par;
                                midpoint = list.size() / 2;
                                chosenImage = list.get(midpoint);
                                
                                // Read from the middle slice, whose sort type the grid loop set
                                // before this phase started.
                                int imageSortType = chosenImage.getImageSortType();

                                // The other slices of a stack get their thumbnails on a separate
                                // thread that is started but never joined. Each slice takes the
                                // middle slice's sort type and has its stack figure turned off.
                                // The middle slice is skipped here because the worker generates it
                                // below.
                                Thread stack_thumber = new Thread(() -> 
                                {
                                  int count = 0;
                                  for (CDecodedImage cd : list) 
                                  {
                                    if (count != midpoint) 
                                    {
                                      cd.setShowStackFigure(false);
                                      cd.setImageSortType(imageSortType);
                                      ImageTools.generateImageThumbnail(m_App.getImagingProxy(), cd, null, allCDImages);
                                    }
                                    count++;
                                  }
                                });
                                stack_thumber.start();
                              } else 
                              {
                                continue;
                              }

                              ImageInfo chosenInfo = chosenImage.getImageInfo();
                              int chosenType = chosenInfo.getImageType();
                              CImage chosenCImage = chosenImage.getCImage();  
                              CStudy chosenStudy = null;
                              //check current edition
                              if(UITools.isSmileDesignStandalone())
                              {
                                  if(chosenImage.getImageType() != 4)
                                  {
                                    continue;
                                  }
                                  
                              }
                              
                              try 
                              {
                                // subtypes 150 and 152 are not shown in the patient panel
                                if (chosenInfo.getImageSubType() == 150 ||
                                    chosenInfo.getImageSubType() == 152)
                                {
                                    continue;
                                }

                                // Caption is the template description, then the study comment. A
                                // comment containing the description loses its first
                                // description-length-plus-one characters: description "Implant"
                                // with comment "Implant left" yields "Implant left". The result
                                // replaces attribute 2 of the study's CImage.
                                if (chosenType == 9999 && cstudies != null) 
                                {
                                  for(CStudy candidate : cstudies)
                                  {
                                      if(candidate.getStudyID() == -chosenInfo.getImageID())
                                      {
                                          chosenStudy = candidate;
                                          break;
                                      }
                                  }
                                  if (chosenStudy == null) 
                                  {
                                    RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:load:study not found in list of studies:" + chosenInfo.getImageID());
                                    continue;
                                  }
                                  
                                  String scom = null;
                                  String tem = chosenStudy.getCTemplate().getTemplate().getDescription();
                                  
                                  if(tem != null)
                                  {
                                      scom = tem;
                                  }
                                  
                                  String com = chosenStudy.getStudy().getStudyComment();
                                  if (com != null) 
                                  {
                                      if (scom != null) 
                                      {
                                        if (com.contains(tem)) 
                                        {
                                          com = com.substring(tem.length()+1);
                                        }

                                        scom += " " + com;
                                      } else 
                                      {
                                          scom = com;
                                      }
                                  }
                                  if (scom != null) chosenCImage.replaceAttribute(2, scom);
                                }

                                VBox pos = null;
                               
                                
                                // The grid is fully registered before this phase starts, so the
                                // loop normally ends on its first pass. An image without any entry
                                // is retried every 50 ms up to 100 times, about 5 seconds, then
                                // proceeds with pos null.
                                boolean waitForThumbnail = true;
                                if (chosenInfo.getImageType() != 9 || chosenInfo.getImageSubType() == 130) // attachments get no image box, so there is nothing to wait for
                                {
                                    int wcount = 0;
                                    do 
                                    {
                                        if (cancelThumbnailLoadingRequested.value)
                                        {
                                            return;
                                        }
                                        
                                      // Looked up with the ImageInfo of the same CDecodedImage the
                                      // grid loop registered, so lookup depends on that key
                                      // matching.
                                      ImageBox b = m_ImageBoxes.get(chosenInfo);
                                      
                                      if (b == null) 
                                      {
                                        RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:load thread:waiting for thumbnail for:" + chosenInfo.getImageID());
                                        try 
                                        {
                                          Thread.sleep(50);
                                          wcount++;
                                          waitForThumbnail = wcount < 100;
                                        } catch (Throwable e) {
                                            return;
                                        }
                                      } else 
                                      {
                                        pos = b.getContent();
                                        waitForThumbnail = false;
                                      }
                                    } while (waitForThumbnail);
                                }
                                
                                boolean needsNewVolumeThumbnail;
                                
                                // Regeneration counts as needed when attribute 101 holds no path
                                // or names a file the server reports missing; only that case takes
                                // the semaphore permit.
                                if(chosenInfo.getImageType() == 5 && chosenInfo.getImageSubType() == 1)
                                {
                                    String thumbPath = chosenImage.getCImage().getStringAttrib(101);
                                    
                                    if(thumbPath != null)
                                    {
                                        if (m_App.getBaseProxy().serverFileExists(thumbPath)) 
                                        {
                                            needsNewVolumeThumbnail = false;
                                        }
                                        else
                                        {
                                            needsNewVolumeThumbnail = true; 
                                        }
                                    }
                                    else
                                    {
                                        needsNewVolumeThumbnail = true;
                                    }
                                    
                                    if(needsNewVolumeThumbnail)
                                    {
                                        volumeThumbnailSemaphore.acquire();
                                    }
                                }
                                else
                                {
                                    needsNewVolumeThumbnail = false;
                                }
                             
                                // Runs for every item, including those with no tile, so the
                                // CDecodedImage gains a thumbnail even when nothing is displayed.
                                ImageTools.generateImageThumbnail(m_App.getImagingProxy(), chosenImage, chosenStudy, allCDImages);
                                
                                if(needsNewVolumeThumbnail)
                                {
                                    volumeThumbnailSemaphore.release();
                                }
                                
                                
                                // Swapped only when a thumbnail exists and a tile is registered.
                                // The view is fitted within 140 by 140, keeping its ratio, and the
                                // tile width is set to the view image's width.
                                if (chosenImage.getImageThumbnailFx() != null && pos != null) 
                                {
                                  ImageView jims = chosenImage.getImageThumbnailFx();
                                  
                                  jims.setFitWidth(140);
                                  jims.setFitHeight(140);
                                  jims.setPreserveRatio(true);
                                  
                                  Image ims = jims.getImage();
                                  
                                  VBox ppos = pos;
                                  
                                  Platform.runLater(() -> {
                                
                                  // Index 0 is the placeholder canvas put into the shadow VBox by
                                  // the grid loop.
                                  ppos.getChildren().remove(0);
                                  ppos.getChildren().add(jims);
                                  ppos.setPrefWidth(ims.getWidth());
                                  ppos.setMaxWidth(ims.getWidth());
                                  
                                  if(preview_progress != null)
                                  {
                                    // Computed when the FX thread runs this, so it reflects all
                                    // items taken by then, not just this one.
                                    thumb_progress = (double) current_count / thumblist.size();
                                    preview_progress.setProgress(thumb_progress);
                                  }
                                  synchronized (added_count) 
                                  {
                                      added_count++;
                                  }});
                                } else 
                                {
                                    if(pos == null)
                                    {
                                        RxLogWriter.LOG.debug("PatientPanelFx:image not shown in quick preview:" + chosenInfo.getImageID());
                                    }
                                    else
                                    {
                                        if(chosenCImage == null)
                                        { 
                                            RxLogWriter.LOG.debug("CIMAGE NULL I:" + chosenInfo.getImageID());
                                        }
                                        else
                                        {
                                            RxLogWriter.LOG.debug("I:" + chosenInfo.getImageID() + ":" + chosenInfo.getImageType() + ":" + chosenInfo.getImageSubType());
                                        }
                                    }
                                }
                              } catch(Throwable ex)
                              {
                                  String msg = ResImg.E_GET_IMAGE_FROM_SERVER + " image id: " + chosenInfo.getImageID() + ":t:" + chosenInfo.getImageType() + ":s:" + chosenInfo.getImageSubType() + "\n\n" + ex;
                                  RxLogWriter.LOG.error(msg, true);
                              }
                            }
                        });
                        
                        // The study worker is created but not started here; it runs only after
                        // every other worker has been joined, so studies are processed last, on
                        // one thread.
                        if ((has_studies && threadIndex != study_thread) || !has_studies) 
                        {
                            threads[threadIndex].start();
                        }
                    }
                    threadIndex++;
                }
                
                // The study thread has not been started yet; joining an unstarted thread returns
                // at once because it is not alive.
                for (Thread t : threads) 
                {
                  if (t != null) 
                  {
                    try {
                      t.join();
                    } catch (InterruptedException ex) {
                         // do nothing
                    }
                  }
                }
                
                if (has_studies) 
                {
                  threads[study_thread].start();
                  try 
                  {
                    threads[study_thread].join();

                  } catch (InterruptedException ex) 
                  {
                     // do nothing
                  }   
                }
              }
            
            // Reached after all workers end, including when they returned early on cancellation;
            // only a cancel during indexing skips this.
            Platform.runLater(() -> {if(preview_progress != null) preview_progress.setVisible(false);});

            patient.setCDImageList(m_CDImages);
            m_ImagesLoading = false;
          };
          

          // Created before any fetching so every cancellation exit can hand it to
          // cancelThumbnailLoaderThread, even before it has started.
          Thread thumbnailLoader = new Thread(load);

          // Query templates carrying only the patient ID, one for image records and one for
          // studies.
          ImageInfo info = new ImageInfo();
          info.setPatientID(patient.getPersonID());
          Study study = new Study();
          study.setPatientID(patient.getPersonID());

          cstudies = null;
          LinkedList<ImageInfo> infos = null;
          LinkedList<CImage> cimages = null;
          // Shown in the message label when nothing can be displayed; replaced by the exception
          // message if fetching fails.
          String msg = ResResource.L_NO_IMAGES;
         
          // ids of images that are not shown in the preview
          List<Integer> imageIdsWithNoThumbnail = new ArrayList<Integer>();
          
          try 
          {
            infos = m_App.getImagingProxy().getImageInfos(info);
            
            // Decoded wrappers for every fetched CImage; studies and stacking are applied to this
            // list below.
            ArrayList<CDecodedImage> cdimages = new ArrayList<>();
            
            int orig_img_count = infos.size();

            if(m_cancelImageLoadingRequested)
            {
                cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
                m_ImagesLoading = false;
                return;
            }
            
            Iterator iter = infos.iterator();
            
            while (iter.hasNext()) 
            {
                ImageInfo imInfo = (ImageInfo) iter.next();
                
                // Removed before the CImages are fetched, so these subtypes are never decoded or
                // stacked.
                if(imInfo.getImageSubType() == 150 || imInfo.getImageSubType() == 152)
                {
                    iter.remove();
                }

                if(imInfo.getImageSubType() == 180 || imInfo.getImageSubType() == 181)
                {
                    // subtypes 180 and 181 are not shown in the panel
                    iter.remove();
                }
            }
            
            // Newest first: a larger getImageDate sorts earlier, and on equal dates a larger
            // getImageTime sorts earlier.
            infos.sort((first, second) ->
            {
                int dd = second.getImageDate() - first.getImageDate();
                if (dd == 0) 
                {
                    return second.getImageTime() - first.getImageTime();
                }
                
                return dd;
            });
            
            cimages = m_App.getImagingProxy().getCImagesForImageInfos(infos);
            
            int img_count = cimages.size();
            
            int params = 0;
            int attrs = 0;
            
            for(CImage ci : cimages)
            {
                params += ci.getImageParams().size();
                attrs += ci.getAttributes().size();
            }

            for (CImage cimage : cimages) 
            {
              CDecodedImage cdi = new CDecodedImage(cimage);
              cdimages.add(cdi);
        
              // For groups of type 12 other than subtype 1, every member ID except the group's own
              // is recorded, so members get no tile of their own while the group keeps its tile.
              if (cimage.getImageType() == 12 && cdi.getCImage().getImageSubType() != 1)
              {
                  LinkedList<CImageGroup> igroups = m_App.getImagingProxy().getImageGroups(cimage.getImageID());
                        
                  if(igroups != null && !igroups.isEmpty())
                  {
                      for(CImageGroup cimg : igroups)
                      {
                          int[] subs = cimg.getSubImageIds();
                  
                          if(subs != null)
                          {
                              for(int imgId : subs)
                              {
                                  if(imgId != cimage.getImageID())
                                  {
                                      imageIdsWithNoThumbnail.add(imgId);
                                  }
                              }
                          }
                      }
                  }
              }
            }
            
            if(m_cancelImageLoadingRequested)
            {
                cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
                m_ImagesLoading = false;
                return;
            }
            
            // Fetched after all decoded images exist. The studies, infos and cdimages are handed
            // to ImgLoader before stacking, so anything it adds to cdimages is stacked with the
            // rest.
            cstudies = m_App.getImagingProxy().selectCStudies(study);
            
            ImgLoader.convertStudiesToImageInfos(cstudies, infos, cdimages);
            
            // IDs from the studies join the hidden list, so those images get a null box instead of
            // a tile.
            addStudiesImageIdsToList(cstudies, imageIdsWithNoThumbnail);
 
            // Fills stackedImages, which drives both the grid below and the load phase.
            ImageStackTools.stackSmartPanAndReslicerImages(cdimages, stackedImages);
          } catch (Exception ex) 
          {
            // On failure the hidden list is cleared and the message replaced. infos may then be
            // null or partial and stackedImages empty, which routes to the message label.
            imageIdsWithNoThumbnail.clear();
            msg = ex.getMessage();
          }

          if(m_cancelImageLoadingRequested)
          {
                cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
                m_ImagesLoading = false;
                return;          
          }
          // The patient receives the record list even when the fetch failed, in which case it may
          // be null.
          patient.setImageList(infos);

          LinkedList<ImageInfo> infol = infos;
          String msgl = msg;

          // A fresh table per run, so workers never find tiles left from a previous patient.
          m_ImageBoxes = new Hashtable<>();
          
          if (infol == null || infol.isEmpty() || stackedImages == null || stackedImages.isEmpty()) 
          {
            if (parent != null) 
            {
              Label msg_label = new Label(msgl);
              msg_label.setAlignment(Pos.CENTER);
              
              // Queued to the FX thread because this task runs on a background thread.
              Platform.runLater(() ->  parent.getChildren().add(msg_label));
            }
          } else 
          {
             
            // Flattened list from the stacked items; its order is the grid's left-to-right,
            // top-to-bottom order.
            LinkedList<CDecodedImage> final_list = ImageStackTools.createImageList(stackedImages);

            if(m_cancelImageLoadingRequested)
            {
                cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
                m_ImagesLoading = false;
                return;          
            }
            
            GridPane pane = new GridPane();
            
            pane.setHgap(4);
            pane.setVgap(2);

            int row = 0;
            int col = 0;
            
            int count = 0;
            
            for (CDecodedImage cdi : final_list) 
            {
              count++;
              int fcount = count;
              if(m_cancelImageLoadingRequested)
              {
                  cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
                  m_ImagesLoading = false;
                  return;          
              }
               
              if(UITools.isSmileDesignStandalone())
              {
                 if(cdi.getImageType() != 4)
                 {
                    continue;
                 }
              }

              ImageInfo i = cdi.getImageInfo();
              String text = RxText.L_IMAGE;
              
              // Sets the tile caption and the sort type that the load phase copies to stack
              // slices. Unlisted types keep the generic caption and their existing sort type.
              switch (i.getImageType()) 
              {
                case 1:
                  text = RxText.L_PANORAMIC;
                  cdi.setImageSortType(1);
                  break;
                case 2:
                  
                  text = RxText.L_CEPHALOMETRIC;
                  cdi.setImageSortType(2);
                  break;
                case 3:
                  
                  text = RxText.L_INTRAORAL;
                  cdi.setImageSortType(3);
                  break;
                case 4:
                  
                  text = RxText.L_PHOTO;
                  cdi.setImageSortType(4);
                  break;
                case 5:
                  if (i.getImageSubType() == 2)
                  {
                    text = RxText.L_CBCT + " 2D";
                    cdi.setImageSortType(5);
                  } 
                  else 
                  {
                    text = RxText.L_CBCT + " 3D";
                    cdi.setImageSortType(6);
                  }
                  break;
                case 8:
                  text = RxText.L_SURF;
                  cdi.setImageSortType(7);
                  
                  // A surface whose first overlay has type 8 gets the ProFace caption and sort
                  // type 8 instead of 7.
                  if(!cdi.getCImage().getCSurfaceOverlays().isEmpty())
                  {
                      if(((CSurfaceOverlay) cdi.getCImage().getCSurfaceOverlays().getFirst()).getType() == 8)
                      {
                        text = "ProFace";
                        cdi.setImageSortType(8);
                      }
                  }
                  
                  break;
                case 9:
                  if(i.getImageSubType() == 130)
                  {
                    text = RxText.L_CADCAM_CASE;
                    cdi.setImageSortType(9);
                  }
                  else
                  {
                    text = ResImg.L_ATTACH + ":" + cdi.getCImage().getStringAttrib(624);
                    cdi.setImageSortType(10);
                  }
                  
                  break;
                case 12:
                  text = "CAD/CAM Case";
                  cdi.setImageSortType(9);
                  break;
                  
                case 9999:  // study
                  text = ResImg.L_STUDY;
                  cdi.setImageSortType(0);
                  break;
              }
              
              // Checked after the switch, so skipped attachments still get their sort type, but no
              // box; the load phase does not wait for them.
              if ((i.getImageType() == 9 && i.getImageSubType() != 130) || i.getImageSubType() == 150 || i.getImageSubType() == 152) // attachments and subtypes 150 and 152 are skipped from the main panel
              {
                  continue;
              }
              
              // A box with null content is found at once by the worker, which then logs the image
              // as not shown instead of waiting.
              if(imageIdsWithNoThumbnail.contains((Integer)cdi.getImageID()))
              {
                  m_ImageBoxes.put(i, new ImageBox(null));
                  continue;
              }
              
              // Placeholder: a 140 by 132 canvas with a 128-pixel black rounded square at (6, 2)
              // and the caption at height 30. The caption x is (132 - width) / 2, so a 60-pixel
              // caption starts at 36.
              Canvas canvas = new Canvas(140, 132);
              GraphicsContext gc = canvas.getGraphicsContext2D();
              gc.setFill(Color.BLACK);
              gc.setStroke(Color.BLACK);
              gc.setLineWidth(1.0);
              gc.fillRoundRect(6, 2, 128, 128, 8, 8);
              Text theText = new Text(text);
              double width = theText.getBoundsInLocal().getWidth();

              gc.setFill(Color.WHITE);
              gc.fillText(text, (132 - width) / 2, 30);

              Label datetime = new Label(RxTimeTools.formatDate(i.getImageDate()) + " " + RxTimeTools.formatTime(i.getImageTime()));
              datetime.setStyle("-fx-font-size:10;");
              datetime.setAlignment(Pos.BASELINE_CENTER);

              VBox shadow = new VBox(canvas);
              shadow.setStyle("-fx-background-insets:8 8 2 8;-fx-background-color:transparent; -fx-effect: dropshadow(two-pass-box , rgba(0,0,0,0.64), 6, 0.0 , 0, 1);");
              // The registered content is the shadow VBox, whose first child, the canvas, the
              // worker later replaces.
              m_ImageBoxes.put(i, new ImageBox(shadow));

              // Tile fixed at 150 by 164 by equal min, preferred and max sizes, so every grid cell
              // is the same size.
              VBox image = new VBox(0, shadow, datetime);
              image.setPrefHeight(164);
              image.setPrefWidth(150);
              image.setMaxHeight(164);
              image.setMaxWidth(150);
              image.setMinHeight(164);
              image.setMinWidth(150);
              image.setAlignment(Pos.BASELINE_CENTER);
              image.setPadding(new Insets(6));
              image.setOnMouseEntered(event -> _lambda$startImageLoading$90(image, (MouseEvent) event));
              image.setOnMouseExited(eve ->  _lambda$startImageLoading$91(image, (MouseEvent) eve));
              image.setOnMouseClicked(eve -> _lambda$startImageLoading$92(patient, i, (MouseEvent) eve));

              image.setStyle(" -fx-background-color: transparent;");

              pane.add(image, col, row);
              col++;

              // Four columns: col runs 0 to 3 and then wraps, so nine tiles fill rows 0 and 1 and
              // put one tile in row 2.
              if (col > 3) 
              {
                col = 0;
                row++;
              }
            }

            if (parent != null) 
            {
                ScrollPane scroll = new ScrollPane(pane);
                scroll.setStyle(" -fx-background-color: transparent;");
                pane.setStyle(" -fx-background-color: transparent;");
                pane.setPadding(new Insets(0, 0, 4, 0));
                
                // Added on the FX thread; workers may already reach tiles through m_ImageBoxes
                // before the scroll pane is attached.
                Platform.runLater(() -> parent.getChildren().add(scroll));
            }
          }
          
          if(m_cancelImageLoadingRequested)
          {
                cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
                m_ImagesLoading = false;
                return;          
          }
          
          // Started only after the grid is built and every tile registered, which is why worker
          // lookups normally succeed on the first try.
          thumbnailLoader.start();
          
          // Joins in 200 ms slices so a cancel request is seen while waiting. Once the flag is
          // set, cancelThumbnailLoaderThread is called on every pass until the loader dies, with
          // no pause between passes.
          while (thumbnailLoader.isAlive()) 
          {
              if(m_cancelImageLoadingRequested)
              {
                cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
              }
              else
              {
                try 
                {
                    thumbnailLoader.join(200);
                } catch (InterruptedException ex) 
                {
                    // do nothing
                }
              }
          }
          
          // Also set by the load phase itself; clearing it here covers a load that returned early
          // on cancellation.
          m_ImagesLoading = false;
      };
        
      // The returned thread lets callers check or join the whole run; a later call joins it the
      // same way.
      image_loader = new Thread(task);
      image_loader.start();

      return image_loader;
  }

 
  

}
