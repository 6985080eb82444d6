package belsatec.imodule;

/** 3D imaging module, should use FX instead Swing. */
public interface IRx3dImagingModule extends IRxImagingModule {

}
