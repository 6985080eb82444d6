/*
 * Holds the fixed tables a CAD/CAM order works from: (x, y) positions for each tooth keyed by its
 * FDI number, the bridge links between neighboring teeth, the tooth sequence of each jaw, the
 * default shade set and the FDI-to-ADA number mapping. Everything is built once in static
 * initializers, which run in source order when the class is first loaded, so the tables are filled
 * before any caller reads them. The teeth 11–18, 21–28, 31–38 and 41–48 are the keys that recur
 * across all tables. The bridge list's tooth pairs follow the same sequence as the two tooth-order
 * lists.
 */
package sellemex.cadcam;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * This class contains definitions concerning CAD/CAM-order
 */
public class CadCamOrderDefinitions implements Serializable {
    final long serialVersionUID = 1L;
    
    public static int TOOTH_TYPE_UPPER_JAW = 1;
    public static int TOOTH_TYPE_LOWER_JAW = 2;
    
    
    // Tooth locations (x, y) by FDI tooth number
    public static final HashMap<Integer,Integer[]> ToothLocationMap = new HashMap<Integer,Integer[]> ();     
    static {
        // Right side, upper jaw
        ToothLocationMap.put(11, new Integer[] {80,4}); // 8
        // Each value is a two-element array {x, y}. Upper-jaw teeth all sit at y 3–207 and
        // lower-jaw teeth at y 247–444, while right-side teeth (1x, 4x) have smaller x than
        // left-side teeth (2x, 3x). The arrays are shared mutable objects, so writing into one
        // changes the location every caller sees.
        ToothLocationMap.put(12, new Integer[] {53,15}); // 7
        ToothLocationMap.put(13, new Integer[] { 32,35}); // 6
        ToothLocationMap.put(14, new Integer[] { 21,62}); // 5
        ToothLocationMap.put(15, new Integer[] {16,92}); // 4
        ToothLocationMap.put(16, new Integer[] { 14,128}); // 3
        ToothLocationMap.put(17, new Integer[] { 12,170}); // 2
        ToothLocationMap.put(18, new Integer[] { 13,206}); // 1
        // Left side, upper jaw
        ToothLocationMap.put(21, new Integer[] {115,3}); // 9
        ToothLocationMap.put(22, new Integer[] {144,13}); // 10
        ToothLocationMap.put(23, new Integer[] { 164,34});  // 11
        ToothLocationMap.put(24, new Integer[] { 178,61}); // 12
        ToothLocationMap.put(25, new Integer[] { 187,90}); // 13
        ToothLocationMap.put(26, new Integer[] { 190,128}); // 14
        ToothLocationMap.put(27, new Integer[] { 194,170}); // 15
        ToothLocationMap.put(28, new Integer[] { 192,207}); // 16
        // Left side, lower jaw        
        ToothLocationMap.put(31, new Integer[] { 114,444}); // 24
        ToothLocationMap.put(32, new Integer[] { 136,444}); // 23
        ToothLocationMap.put(33, new Integer[] { 156,427}); // 22
        ToothLocationMap.put(34, new Integer[] { 170,406}); // 21
        ToothLocationMap.put(35, new Integer[] { 184,375}); // 20
        ToothLocationMap.put(36, new Integer[] { 188,335}); // 19
        ToothLocationMap.put(37, new Integer[] { 194,289}); // 18
        ToothLocationMap.put(38, new Integer[] { 193,247}); // 17
        // Right side, lower jaw        
        ToothLocationMap.put(41, new Integer[] { 91,444}); // 25
        ToothLocationMap.put(42, new Integer[] { 70,442}); // 26
        ToothLocationMap.put(43, new Integer[] { 50,427}); // 27
        ToothLocationMap.put(44, new Integer[] { 38,404}); // 28
        ToothLocationMap.put(45, new Integer[] { 23,373}); // 29
        ToothLocationMap.put(46, new Integer[] { 16,334}); // 30
        ToothLocationMap.put(47, new Integer[] { 13,288}); // 31
        ToothLocationMap.put(48, new Integer[] { 16,247}); // 32
    }    
    
    /**
     * Thirty entries, one per gap between neighboring teeth of the same jaw. The first argument is
     * the order number 1–30, and the next two are the FDI numbers of the linked pair, taken as
     * consecutive items of UpperJawToothOrder (orders 1–15) or LowerJawToothOrder (orders 16–30).
     * Entries are appended in order-number order, so list index equals order number minus one.
     * Indication.getBridgeFullName takes the first tooth of the lowest-ordered selected entry and
     * the second tooth of the highest-ordered one, so each pair must keep the tooth that comes
     * earlier in the order list first.
     */
    public static final ArrayList<BridgeIndicator> BridgeIndicatorLocationMap;
    static {
        // First tooth is always first in order number
        BridgeIndicatorLocationMap = new ArrayList<BridgeIndicator>();
        // Right jaw
        BridgeIndicatorLocationMap.add(new BridgeIndicator(1,18,17,21,227));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(2,17,16,18,181));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(3,16,15,20,138));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(4,15,14,24,107));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(5,14,13,39,69));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(6,13,12,60,40));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(7,12,11,89,22));
        // Order 8 crosses the midline, joining the upper central incisors 11 and 21; order 23 does
        // the same for 41 and 31 in the lower jaw.
        BridgeIndicatorLocationMap.add(new BridgeIndicator(8,11,21,133,13));
        // Left jaw
        BridgeIndicatorLocationMap.add(new BridgeIndicator(9,21,22,176,24));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(10,22,23,206,39));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(11,23,24,229,69));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(12,24,25,246,104));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(13,25,26,253,137));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(14,26,27,258,180));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(15,27,28,256,228));
        // Right jaw, lower
        BridgeIndicatorLocationMap.add(new BridgeIndicator(16,48,47,21,299));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(17,47,46,24,349));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(18,46,45,31,401));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(19,45,44,42,431));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(20,44,43,59,463));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(21,43,42,86,493));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(22,42,41,113,503));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(23,41,31,137,507));
        // Left jaw, lower
        BridgeIndicatorLocationMap.add(new BridgeIndicator(24,31,32,164,505));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(25,32,33,192,492));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(26,33,34,217,469));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(27,34,35,235,436));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(28,35,36,247,403));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(29,36,37,253,353));
        BridgeIndicatorLocationMap.add(new BridgeIndicator(30,37,38,257,301));        
    }
    
    /**
     * Upper teeth run from 18 through 11, then from 21 through 28, so a tooth's bridge neighbors
     * are the items just before and after it here.
     */
    public static final List <Integer> UpperJawToothOrder;
    static {
        UpperJawToothOrder = new ArrayList <Integer> ();
        // The values are copied into an ArrayList, so the list is resizable, unlike the fixed-size
        // view that Arrays.asList returns; the final field fixes only the reference, not the
        // contents.
        UpperJawToothOrder.addAll(Arrays.asList(18,17,16,15,14,13,12,11,21,22,23,24,25,26,27,28));   
    }    
    /**
     * Lower teeth run from 48 through 41, then from 31 through 38, matching orders 16–30 of
     * BridgeIndicatorLocationMap pair by pair.
     */
    public static final List <Integer> LowerJawToothOrder;
    static {
        LowerJawToothOrder = new ArrayList <Integer> ();
        LowerJawToothOrder.addAll(Arrays.asList(48,47,46,45,44,43,42,41,31,32,33,34,35,36,37,38));        
    }    
    
    /**
     * Maps each default shade (a name and an RGB color) to a two-element Integer array. The first
     * element is shared within a name family: 0 for A, 0M and 1M, 1 for B and the 2x names, 2 for
     * C and the 3x names, 3 for D and the 4x names, and 4 for 5M. Lookups by Shade key depend on
     * Shade's equals and hashCode, as with any HashMap key.
     */
    public static HashMap <Shade, Integer []> defShades;
        static {
        defShades = new HashMap <Shade, Integer []> ();
        defShades.put(new Shade("A1",new Color(226,218,190)),new Integer []{0,0});
        defShades.put(new Shade("A2",new Color(223,206,170)),new Integer []{0,1});
        defShades.put(new Shade("A3",new Color(221,198,155)),new Integer []{0,2});
        defShades.put(new Shade("A3.5",new Color(216,188,140)),new Integer []{0,3});
        defShades.put(new Shade("A4",new Color(204,175,125)),new Integer []{0,4});

        defShades.put(new Shade("B1",new Color(221,214,191)),new Integer []{1,0});
        defShades.put(new Shade("B2",new Color(221,207,171)),new Integer []{1,1});
        defShades.put(new Shade("B3",new Color(214,191,145)),new Integer []{1,2});
        defShades.put(new Shade("B4",new Color(214,188,137)),new Integer []{1,3});

        defShades.put(new Shade("C1",new Color(210,198,167)),new Integer []{2,0});
        defShades.put(new Shade("C2",new Color(207,190,151)),new Integer []{2,1});
        defShades.put(new Shade("C3",new Color(199,180,142)),new Integer []{2,2});
        defShades.put(new Shade("C4",new Color(190,167,123)),new Integer []{2,3});
        
        defShades.put(new Shade("D2",new Color(207,195,165)),new Integer []{3,1});
        defShades.put(new Shade("D3",new Color(205,188,153)),new Integer []{3,2});
        defShades.put(new Shade("D4",new Color(207,189,148)),new Integer []{3,3});
        
        // The numbered shades use second elements from 6 upward, above the 0–4 used by the
        // lettered ones, so no two entries share the same pair. For example, 0M1 is {0,6} while A1
        // is {0,0}.
        defShades.put(new Shade("0M1",new Color(247,244,231)),new Integer []{0,6});
        defShades.put(new Shade("0M2",new Color(247,244,228)),new Integer []{0,7});
        defShades.put(new Shade("0M3",new Color(249,244,229)),new Integer []{0,8});
        
        defShades.put(new Shade("1M1",new Color(226,214,196)),new Integer []{0,10});
        defShades.put(new Shade("1M2",new Color(222,208,182)),new Integer []{0,11});
    
        defShades.put(new Shade("2L1.5",new Color(216,200,169)),new Integer []{1,6});
        defShades.put(new Shade("2L2.5",new Color(215,198,159)),new Integer []{1,7});

        defShades.put(new Shade("2M1",new Color(215,199,175)),new Integer []{1,8});
        defShades.put(new Shade("2M2",new Color(210,190,157)),new Integer []{1,9});
        defShades.put(new Shade("2M3",new Color(211,191,156)),new Integer []{1,10});

        defShades.put(new Shade("2R1.5",new Color(207,184,145)),new Integer []{1,11});
        defShades.put(new Shade("2R2.5",new Color(216,196,161)),new Integer []{1,12});       

        
        defShades.put(new Shade("3L1.5",new Color(206,187,153)),new Integer []{2,6});
        defShades.put(new Shade("3L2.5",new Color(204,180,138)),new Integer []{2,7});

        defShades.put(new Shade("3M1",new Color(204,182,153)),new Integer []{2,8});
        defShades.put(new Shade("3M2",new Color(201,176,136)),new Integer []{2,9});
        defShades.put(new Shade("3M3",new Color(209,182,135)),new Integer []{2,10});

        defShades.put(new Shade("3R1.5",new Color(209,184,149)),new Integer []{2,11});
        defShades.put(new Shade("3R2.5",new Color(209,181,135)),new Integer []{2,12});

        defShades.put(new Shade("4L1.5",new Color(196,167,125)),new Integer []{3,6});
        defShades.put(new Shade("4L2.5",new Color(195,163,112)),new Integer []{3,7});

        defShades.put(new Shade("4M1",new Color(196,168,135)),new Integer []{3,8});
        defShades.put(new Shade("4M2",new Color(195,161,116)),new Integer []{3,9});
        defShades.put(new Shade("4M3",new Color(200,165,111)),new Integer []{3,10});
        

        defShades.put(new Shade("4R1.5",new Color(194,162,124)),new Integer []{3,11});
        defShades.put(new Shade("4R2.5",new Color(199,164,118)),new Integer []{3,12});

        defShades.put(new Shade("5M1",new Color(186,152,117)),new Integer[]{4,8});
        defShades.put(new Shade("5M2",new Color(189,148,99)),new Integer []{4,9});
        defShades.put(new Shade("5M3",new Color(195,152,90)),new Integer[]{4,10});
        
    }    
    
    /**
     * Values are strings, not integers. Upper teeth map 18 to "1" through 11 to "8", and 21 to "9"
     * through 28 to "16". Lower teeth continue around the arch, from 38 as "17" back to 31 as
     * "24", then from 41 as "25" to 48 as "32". For example, FDI 36 gives "19". A key outside
     * these 32 makes get return null.
     */
    public static final HashMap <Integer,String> TOOTH_FDI2ADA;
    static {
        TOOTH_FDI2ADA = new HashMap<Integer,String>();        
        // FDI tooth number -> ADA tooth number
        TOOTH_FDI2ADA.put(11, "8"); //8
        TOOTH_FDI2ADA.put(12, "7"); //7
        TOOTH_FDI2ADA.put(13, "6"); //6
        TOOTH_FDI2ADA.put(14, "5"); //5
        TOOTH_FDI2ADA.put(15, "4"); //4
        TOOTH_FDI2ADA.put(16, "3"); //3
        TOOTH_FDI2ADA.put(17, "2"); //2
        TOOTH_FDI2ADA.put(18, "1"); //1
                
        TOOTH_FDI2ADA.put(21, "9"); //9
        TOOTH_FDI2ADA.put(22, "10"); //10
        TOOTH_FDI2ADA.put(23, "11"); //11
        TOOTH_FDI2ADA.put(24, "12"); //12
        TOOTH_FDI2ADA.put(25, "13"); //13
        TOOTH_FDI2ADA.put(26, "14"); //14
        TOOTH_FDI2ADA.put(27, "15"); //15
        TOOTH_FDI2ADA.put(28, "16"); //16
        
        TOOTH_FDI2ADA.put(31, "24");
        TOOTH_FDI2ADA.put(32, "23");
        TOOTH_FDI2ADA.put(33, "22");
        TOOTH_FDI2ADA.put(34, "21");
        TOOTH_FDI2ADA.put(35, "20");
        TOOTH_FDI2ADA.put(36, "19");
        TOOTH_FDI2ADA.put(37, "18");
        TOOTH_FDI2ADA.put(38, "17");
        
        TOOTH_FDI2ADA.put(41, "25");
        TOOTH_FDI2ADA.put(42, "26");
        TOOTH_FDI2ADA.put(43, "27");
        TOOTH_FDI2ADA.put(44, "28");
        TOOTH_FDI2ADA.put(45, "29");
        TOOTH_FDI2ADA.put(46, "30");
        TOOTH_FDI2ADA.put(47, "31");
        TOOTH_FDI2ADA.put(48, "32");
        
    }    
    
    
}
