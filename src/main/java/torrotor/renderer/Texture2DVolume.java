/*
 * Builds and refreshes Java 3D 2D textures for the stack of volume slices along one axis, for an
 * axis-aligned slice renderer. update asks the Volume to refresh and reads its shared static
 * change flag. On a change, reload clears the loaded flags, loads only the renderer's current axis
 * through loadTexture, and clears the flag. loadAxis keeps per-axis texture arrays, texture
 * coordinate generators, and the last seen slice count and texture size. It rebuilds textures only
 * when those or the pseudo-color setting change; otherwise it refreshes the existing image
 * components in place.
 */
package torrotor.renderer;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture2D;
import javax.vecmath.Vector4f;

import ralradex.tools.RxLogWriter;

public class Texture2DVolume implements ImageComponent2D.Updater {

  /**
   * Axis codes also index the per-axis arrays: the Volume's slice images and the cached s and t
   * sizes below.
   */
  static final int X_AXIS = 0;
  static final int Y_AXIS = 1;
  static final int Z_AXIS = 2;
  static final int FRONT = 0;
  static final int BACK = 1;
  protected Volume m_Volume;
  int volEditId = -1000;
  protected boolean m_Pseudo = false;
  Texture2D xTextures[];
  Texture2D yTextures[];
  Texture2D zTextures[];
  TexCoordGeneration texCoordGenX = new TexCoordGeneration();
  TexCoordGeneration texCoordGenY = new TexCoordGeneration();
  TexCoordGeneration texCoordGenZ = new TexCoordGeneration();
  boolean m_XTexLoaded = false;
  boolean m_YTexLoaded = false;
  boolean m_ZTexLoaded = false;
  ColorModel colorModel;
  WritableRaster raster;
  boolean timing = false;
  /**
   * Set by loadAxis to show whether the last load had to rebuild textures for a new size.
   */
  boolean reloadNeeded = false;
  Axis2DRenderer m_Renderer;

  public Texture2DVolume(
    Volume volume,
    Axis2DRenderer renderer
  ) {
    m_Volume = volume;
    m_Renderer = renderer;
  }

  // checks if the volume content changed... If so the texture is reloaded
  boolean update() {

    boolean textchanged;

    // Volume.update runs first because the static m_TextureDataChanged flag read next reflects its
    // result.
    m_Volume.update();
    textchanged = Volume.m_TextureDataChanged;
    // Moves the shared progress bar forward before any reload work starts.
    RendererPanel.m_Progress.setValue(85);

    if (textchanged) {
      reload();
    }

    return (textchanged);

  }

  void reload() {

    long start;
    long end;
    double elapsed;

    // Also requires hasData, so a raised change flag with no data leaves the flag set and loads
    // nothing.
    if (m_Volume.hasData() && Volume.m_TextureDataChanged) {

      start = 0;

      if (timing) {
        start = System.currentTimeMillis();
      }

      // The loaded flags are cleared for all three axes although only the current axis is
      // reloaded, so the other axes read as not loaded until they are loaded again.
      m_XTexLoaded = false;
      m_YTexLoaded = false;
      m_ZTexLoaded = false;

      loadTexture(m_Renderer.curAxis, false);

      // Clearing the static flag after loading makes the next update return false until the Volume
      // reports a new change.
      Volume.m_TextureDataChanged = false;

      if (timing) {
        end = System.currentTimeMillis();
        elapsed = (double) (end - start) / 1000.0;
        RxLogWriter.LOG.debug("Texture load took " + elapsed + " seconds");
      }
    }

  }

  boolean bugge = true;
  boolean m_ShowProgress = false;
  private double progress;
  private double progress_step;

  void loadTexture(int axis, boolean showProgress) {

    // A zero xTexSize stops loading before any texture array is created or touched.
    if (m_Volume.xTexSize == 0) {
      return;
    }

    try {
      long start = 0;
      start = System.nanoTime();
      loadtime = 0;
      settime = 0;
      progress = 0;
      m_ShowProgress = showProgress;

      // progress_step spreads 100 units over the slice count; for example, 200 Z slices give 0.5
      // per slice.
      if (axis == Z_AXIS) {
          progress_step = 100.0 / m_Volume.zDim;
          loadAxis(Z_AXIS);
      }
      if (axis == Y_AXIS) {
          progress_step = 100.0 / m_Volume.yDim;
          loadAxis(Y_AXIS);
      }
      if (axis == X_AXIS) {
          progress_step = 100.0 / m_Volume.xDim;
          loadAxis(X_AXIS);
      }
      double totaltimes = (System.nanoTime() - start) / 1000000.0;
      double loadtimes = (loadtime) / 1000000.0;
      double settimes = (settime) / 1000000.0;


    } catch (Throwable e) {
      // Any Throwable is logged and swallowed, so the caller sees no failure.
      RxLogWriter.LOG.catching(e);

    }
  }
  private byte[][] m_OldByte4Data = new byte[3][];
  private byte[][] m_OldByteData = new byte[3][];
  private int m_OldBufSize = -1;
  private int[] m_OldsSize = {-1, -1, -1};
  private int[] m_OldtSize = {-1, -1, -1};
  private BufferedImage[][] bufferedImage = new BufferedImage[3][];
  private Texture2D[] m_OldxTextures;
  private Texture2D[] m_OldyTextures;
  private Texture2D[] m_OldzTextures;
  private int m_OldxDim = -1;
  private int m_OldyDim = -1;
  private int m_OldzDim = -1;
  long loadtime = 0;
  long settime = 0;

  /**
   * Marks all axes unloaded but keeps the texture arrays and cached sizes, so the next load can
   * still reuse them.
   */
  public void reset() {
    this.m_XTexLoaded = false;
    this.m_YTexLoaded = false;
    this.m_ZTexLoaded = false;
  }
  private boolean m_OldPseudo=false;

  protected void loadAxis(int axis) {

    // Load one axis of texture data into the texures
    Texture2D texture2D;
    int rSize = 0;
    int sSize = 0;
    int tSize = 0;
    Texture2D[] textures = null;
    ImageComponent2D imageComp2D;

    boolean dopseudo = m_Volume.context.getFalseColor();
    // Switching between pseudo-color and gray changes the texture format between RGBA and
    // INTENSITY. All cached dimensions and sizes are reset to -1, forcing new arrays and new
    // textures on every axis.
    if (dopseudo != this.m_OldPseudo) {
      // You changed the pseudocolor settings -> reset
      this.m_OldzDim = -1;
      this.m_OldyDim = -1;
      this.m_OldxDim = -1;
      this.m_OldsSize[X_AXIS] = -1;
      this.m_OldtSize[X_AXIS] = -1;
      this.m_OldsSize[Y_AXIS] = -1;
      this.m_OldtSize[Y_AXIS] = -1;
      this.m_OldsSize[Z_AXIS] = -1;
      this.m_OldtSize[Z_AXIS] = -1;
      this.m_OldPseudo = dopseudo;
    }

    long timer = System.nanoTime();
    switch (axis) {
      case X_AXIS:
        // For the X axis each slice is a Y-by-Z image: rSize counts slices, while sSize and tSize
        // are the texture width and height.
        rSize = m_Volume.xDim;

        sSize = m_Volume.yTexSize;
        tSize = m_Volume.zTexSize;
        // A new array and coordinate generator are built only on first use or when the slice count
        // changed; otherwise the cached array is reused.
        if (xTextures == null || m_Volume.xDim != m_OldxDim) {
          textures = xTextures = new Texture2D[2 * rSize];
          m_OldxTextures = textures;
          m_OldxDim = m_Volume.xDim;

          texCoordGenX = new TexCoordGeneration();
          // S comes from object Y scaled by yTexGenScale and T from Z scaled by zTexGenScale,
          // which maps slice geometry onto texture coordinates.
          texCoordGenX.setPlaneS(new Vector4f(0.0f, m_Volume.yTexGenScale, 0.0f, 0.0f));
          texCoordGenX.setPlaneT(new Vector4f(0.0f, 0.0f, m_Volume.zTexGenScale, 0.0f));
        } else {
          textures = m_OldxTextures;
        }

        m_XTexLoaded = true;
        break;

      case Y_AXIS:
        rSize = m_Volume.yDim;

        sSize = m_Volume.xTexSize;
        tSize = m_Volume.zTexSize;
        if (yTextures == null || m_Volume.yDim != m_OldyDim) {
          textures = yTextures = new Texture2D[2 * rSize];
          m_OldyTextures = textures;
          m_OldyDim = m_Volume.yDim;

          texCoordGenY = new TexCoordGeneration();
          texCoordGenY.setPlaneS(new Vector4f(m_Volume.xTexGenScale, 0.0f, 0.0f, -0.0f));
          // The T plane for Y slices also applies zBumb2 as a negative offset, unlike the X and Z
          // generators.
          texCoordGenY.setPlaneT(new Vector4f(0.0f, 0.0f, m_Volume.zTexGenScale, -(float) m_Volume.zBumb2));
        } else {
          textures = m_OldyTextures;
        }

        m_YTexLoaded = true;
        break;

      case Z_AXIS:
        rSize = m_Volume.zDim;

        sSize = m_Volume.xTexSize;
        tSize = m_Volume.yTexSize;
        if (zTextures == null || m_Volume.zDim != m_OldzDim) {
          textures = zTextures = new Texture2D[2 * rSize];
          m_OldzTextures = textures;
          m_OldzDim = m_Volume.zDim;

          texCoordGenZ = new TexCoordGeneration();
          texCoordGenZ.setPlaneS(new Vector4f(m_Volume.xTexGenScale, 0.0f, 0.0f, 0.0f));
          texCoordGenZ.setPlaneT(new Vector4f(0.0f, m_Volume.yTexGenScale, 0.0f, 0.0f));
        } else {
          textures = m_OldzTextures;
        }
        m_ZTexLoaded = true;
        break;
    }

    RxLogWriter.LOG.debug("Texture2DVolume:loadTexture:" + axis + ":" + sSize + ":" + tSize);
    boolean sizechanged = false;

    // A new s or t size for this axis forces every slice texture to be recreated, since an
    // existing ImageComponent2D keeps the size it was built with.
    if (sSize != m_OldsSize[axis] || tSize != m_OldtSize[axis]) {
      m_OldsSize[axis] = sSize;
      m_OldtSize[axis] = tSize;
      sizechanged = true;
      reloadNeeded = true;
    } else {
      reloadNeeded = false;
    }
    int misses = 0,  step = 1;
    // Above 256 texels on either side only every second slice is loaded. For example, 400 slices
    // of 512 by 300 load slices 0, 2, …, 398, and on a fresh array the odd entries stay null.
    if (sSize > 256 || tSize > 256) {
      step = 2;      // skip every 2nd
    }

    for (int i = 0; i < rSize; i += step) {
      if (m_ShowProgress) {
      }
      try {
        long timer1 = System.nanoTime();
        loadtime = loadtime + (System.nanoTime() - timer1);
        timer1 = System.nanoTime();
        texture2D = textures[i];
        // New textures are built for empty slots or after a size change; otherwise the existing
        // image is refreshed.
        if (texture2D == null || sizechanged) {
          if (dopseudo) {
              texture2D = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGBA, sSize, tSize);
          } else {
              texture2D = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.INTENSITY, sSize, tSize);
          }
          texture2D.setCapability(7);
          if (dopseudo) {
              imageComp2D = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, sSize, tSize, true, true);
              imageComp2D.setCapability(3);
              // Pseudo-color reads the Volume's RGBA slice images and gray reads the 8-bit channel
              // images, both indexed by axis and slice.
              imageComp2D.set(m_Volume.bufferedImageRGBA[axis][i]);
          } else {
              imageComp2D = new ImageComponent2D(ImageComponent2D.FORMAT_CHANNEL8, sSize, tSize, true, true);
              imageComp2D.setCapability(3);
              imageComp2D.set(m_Volume.bufferedImage[axis][i]);
          }


          texture2D.setImage(0, imageComp2D);

          // Linear base-level filtering is used for both minification and magnification, with no
          // mipmaps.
          texture2D.setMinFilter(Texture2D.BASE_LEVEL_LINEAR);
          texture2D.setMagFilter(Texture2D.BASE_LEVEL_LINEAR);
          texture2D.setEnable(true);
          textures[i] = texture2D;
        } else {
          // Reuses the existing image component and asks Java 3D to run this object's updateData
          // over the whole slice area instead of building a new texture.
          imageComp2D = (ImageComponent2D) texture2D.getImage(0);
          imageComp2D.updateData(this, 0, 0, sSize, tSize);

        }
        settime = settime + (System.nanoTime() - timer1);


      } catch (Exception e) {
        // The first failing slice is logged and ends the whole axis load, so later slices keep
        // their previous textures.
        RxLogWriter.LOG.catching(e);
        misses++;
        return;
      }
    }
    timer = System.nanoTime() - timer;
    if (misses > 0) {
      RxLogWriter.LOG.debug("Texture2DVolume:load Axis:exceptions:" + misses);
    }
  }

  @Override
  public void updateData(ImageComponent2D imageComponent,
    int x,
    int y,
    int width,
    int height) {

  }
}
