/*
 * Describes the options document that JAXB writes as pmii_initialize_options. It holds general
 * settings plus optional per-device sections, and each section inherits a captureui block from
 * DeviceOptions.
 */
package com.taltalor.pmiiwrapper.xml.options;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "pmii_initialize_options")
public class InitializeOptions extends Options {
    /**
     * Preset so the element is written even when a caller sets nothing; callers may overwrite it.
     */
    @XmlElement(name = "supported_api_version")
    public String supportedApiVersion = "1.7.0";
    
    @XmlElement(name = "init_mode")
    public String initMode;
    
    /**
     * Boxed types let a field stay null, and JAXB leaves a null field out of the XML instead of
     * writing zero or false.
     */
    @XmlElement(name = "domain")
    public Integer domain;
    
    @XmlElement(name = "parent_window_title")
    public String parentWindowTitle;
    
    @XmlElement(name = "parent_window_handle")
    public Long parentWindowHandle;
    
    @XmlElement(name = "application_info")
    public String applicationInfo;
    
    @XmlElement(name = "viso")
    public VisoOptions visoOptions;
    
    @XmlElement(name = "proscanner2")
    public Proscanner2Options proscanner2Options;
    
    public static final class VisoOptions extends DeviceOptions {}
    
    public static final class Proscanner2Options extends DeviceOptions {
        @XmlElement(name = "enabled")
        public Boolean enabled;
        
        @XmlElement(name = "dds_partition_bridge")
        public String bridgePartition;
    }
    
    public static class DeviceOptions {
        @XmlElement(name = "captureui")
        public CaptureUi captureUiConfig;
    }
    
    /**
     * The string constants are ready-made values for callers to put into these fields; nothing in
     * this class assigns them.
     */
    public static final class CaptureUi {
        public static final String FLOATING_WINDOW_MODE = "floating";
        
        public static final String ROMEXIS_5 = "romexis5";
        public static final String ROMEXIS_6 = "romexis6";

        @XmlElement(name = "start_hidden")
        public Boolean startHidden;
        
        @XmlElement(name = "window_mode")
        public String windowMode;
        
        @XmlElement(name = "language")
        public String language;
        
        @XmlElement(name = "theme")
        public String theme;
    }
}
