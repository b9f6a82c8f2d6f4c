/*
 * Reads a Canon CR2 raw file and turns its lossless JPEG sensor data into a three-band unsigned
 * short raster, while exposing TIFF, Exif and maker note metadata. open builds the file, image
 * stream and ordered reader chain. getDescription walks the TIFF directory chain into ifds and
 * must come before loadMetadata, which copies sensor size, slice table, white balance multipliers,
 * margins, color space and the raw stream offset into fields. decodeRaw then parses the JPEG
 * markers at that offset, Huffman-decodes each row, and scatters every sample into the one band
 * that the 2x2 CFA layout picks for its position. applyWhiteBalance and normalize multiply shared
 * gain fields, with normalize also estimating a black level from a border region. setImage,
 * setRaster, createRgbImage and computeCropArea work on the resulting raster, and release closes
 * the streams.
 */
package com.dalrivio.rawConversion;

import com.dalrivio.demosaic.DemosaicWorker;
import com.dalrivio.headers.TiffDirectory;
import com.dalrivio.io.HuffmanDecoder;
import com.dalrivio.io.OrderedRandomAccessReader;
import com.dalrivio.io.SeekableInputStream;
import com.dalrivio.io.TiffHeaders;
import com.dalrivio.tools.RasterImageFactory;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.stream.FileImageInputStream;

/**
 *This class opens Canon CR2 format files and decodes the 
 *lossless JPEG encoded raw sensor data into an interleaved raster. 
 *It also extracts metadata such as camera model, exposure time, 
 *f-number, lens name, color space, Bayer photosite pattern (cfa) 
 *and color matrix values. 
 *<p>
 *open(), getDescription() and loadMetadata() read the file headers; 
 *selectColorMatrix(), detectPattern() and decodeRaw() then prepare 
 *and decode the raw pixels. 
 */
public class CanonCr2Reader {
    
    /**
     * Fills the shared static model table with one entry per camera model name, each {nine color
     * matrix coefficients, four CFA band indices, white level}. Because the map is static, every
     * constructor call rewrites the same keys with equal arrays, and a lookup made before any
     * instance exists finds an empty map. Keys are matched exactly against the upper-cased,
     * trimmed model string built in loadMetadata.
     */
    public CanonCr2Reader() {
        // toMatrix reads the coefficients as integers scaled by 10000, so 8197 becomes 0.8197. The
        // band pattern {0,1,1,2} is recognized as RGGB and {1,2,0,1} as GBRG, and a white level of
        // 0 makes decodeRaw use (1 << precision) - 1 instead.
        modelTable.put("CANON EOS", new int[][]{{8197, -2000, -1118, -6714, 14335, 2592, -2536, 3178, 8266}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS-1D C", new int[][]{{6847, -614, -1014, -4669, 12737, 2139, -1197, 2488, 6846}, {0, 1, 1, 2}, {15438}});
        modelTable.put("CANON EOS-1D X", new int[][]{{6847, -614, -1014, -4669, 12737, 2139, -1197, 2488, 6846}, {0, 1, 1, 2}, {15438}});
        modelTable.put("CANON EOS-1D X MARK II", new int[][]{{7596, -978, -967, -4808, 12571, 2503, -1398, 2567, 5752}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS-1D", new int[][]{{6806, -179, -1020, -8097, 16415, 1687, -3267, 4236, 7690}, {0, 1, 1, 2}, {3616}});
        modelTable.put("CANON EOS-1D MARK II", new int[][]{{6264, -582, -724, -8312, 15948, 2504, -1744, 1919, 8664}, {0, 1, 1, 2}, {3712}});
        modelTable.put("CANON EOS-1D MARK II N", new int[][]{{6240, -466, -822, -8180, 15825, 2500, -1801, 1938, 8042}, {0, 1, 1, 2}, {3712}});
        modelTable.put("CANON EOS-1D MARK III", new int[][]{{6291, -540, -976, -8350, 16145, 2311, -1714, 1858, 7326}, {0, 1, 1, 2}, {15280}});
        modelTable.put("CANON EOS-1D MARK IV", new int[][]{{6014, -220, -795, -4109, 12014, 2361, -561, 1824, 5787}, {1, 2, 0, 1}, {15280}});
        modelTable.put("CANON EOS-1DS", new int[][]{{4374, 3631, -1743, -7520, 15212, 2472, -2892, 3632, 8161}, {0, 1, 1, 2}, {3616}});
        modelTable.put("CANON EOS-1DS MARK II", new int[][]{{6517, -602, -867, -8180, 15926, 2378, -1618, 1771, 7633}, {0, 1, 1, 2}, {3712}});
        modelTable.put("CANON EOS-1DS MARK III", new int[][]{{5859, -211, -930, -8255, 16017, 2353, -1732, 1887, 7448}, {0, 1, 1, 2}, {15280}});
        modelTable.put("CANON EOS 100D", new int[][]{{6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {14342}});
        modelTable.put("CANON EOS REBEL SL1", new int[][]{{6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {14342}});
        modelTable.put("CANON EOS KISS X7", new int[][]{{6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {14342}});
        modelTable.put("CANON EOS 200D", new int[][]{{7377, -742, -998, -4235, 11981, 2549, -673, 1918, 5538}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS REBEL SL2", new int[][]{{7377, -742, -998, -4235, 11981, 2549, -673, 1918, 5538}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS KISS X9", new int[][]{{7377, -742, -998, -4235, 11981, 2549, -673, 1918, 5538}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS 20DA", new int[][]{{14155, -5065, -1382, -6550, 14633, 2039, -1623, 1824, 6561}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS 20D", new int[][]{{6599, -537, -891, -8071, 15783, 2424, -1983, 2234, 7462}, {0, 1, 1, 2}, {4095}});
        modelTable.put("CANON EOS 30D", new int[][]{{6257, -303, -1000, -7880, 15621, 2396, -1714, 1904, 7046}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS 350D DIGITAL", new int[][]{{6018, -617, -965, -8645, 15881, 2975, -1530, 1719, 7642}, {0, 1, 1, 2}, {4095}});
        modelTable.put("CANON EOS DIGITAL REBEL XT", new int[][]{{6018, -617, -965, -8645, 15881, 2975, -1530, 1719, 7642}, {0, 1, 1, 2}, {4095}});
        modelTable.put("CANON EOS KISS DIGITAL N", new int[][]{{6018, -617, -965, -8645, 15881, 2975, -1530, 1719, 7642}, {0, 1, 1, 2}, {4095}});
        modelTable.put("CANON EOS 40D", new int[][]{{6071, -747, -856, -7653, 15365, 2441, -2025, 2553, 7315}, {0, 1, 1, 2}, {16224}});
        modelTable.put("CANON EOS 400D DIGITAL", new int[][]{{7054, -1501, -990, -8156, 15544, 2812, -1278, 1414, 7796}, {0, 1, 1, 2}, {3726}});
        modelTable.put("CANON EOS DIGITAL REBEL XTI", new int[][]{{7054, -1501, -990, -8156, 15544, 2812, -1278, 1414, 7796}, {0, 1, 1, 2}, {3726}});
        modelTable.put("CANON EOS KISS DIGITAL X", new int[][]{{7054, -1501, -990, -8156, 15544, 2812, -1278, 1414, 7796}, {0, 1, 1, 2}, {3726}});
        modelTable.put("CANON EOS 450D", new int[][]{{5784, -262, -821, -7539, 15064, 2672, -1982, 2681, 7427}, {0, 1, 1, 2}, {14605}});
        modelTable.put("CANON EOS REBEL XSI", new int[][]{{5784, -262, -821, -7539, 15064, 2672, -1982, 2681, 7427}, {0, 1, 1, 2}, {14605}});
        modelTable.put("CANON EOS KISS X2", new int[][]{{5784, -262, -821, -7539, 15064, 2672, -1982, 2681, 7427}, {0, 1, 1, 2}, {14605}});
        modelTable.put("CANON EOS 5D", new int[][]{{6347, -479, -972, -8297, 15954, 2480, -1968, 2131, 7649}, {0, 1, 1, 2}, {3692}});
        modelTable.put("CANON EOS 5D MARK II", new int[][]{{4716, 603, -830, -7798, 15474, 2480, -1496, 1937, 6651}, {1, 2, 0, 1}, {15600}});
        modelTable.put("CANON EOS 5D MARK III", new int[][]{{6722, -635, -963, -4287, 12460, 2028, -908, 2162, 5668}, {0, 1, 1, 2}, {15488}});
        modelTable.put("CANON EOS 5D MARK IV", new int[][]{{6446, -366, -864, -4436, 12204, 2513, -952, 2496, 6348}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS 5DS", new int[][]{{6250, -711, -808, -5153, 12794, 2636, -1249, 2198, 5610}, {0, 1, 1, 2}, {15510}});
        modelTable.put("CANON EOS 5DS R", new int[][]{{6250, -711, -808, -5153, 12794, 2636, -1249, 2198, 5610}, {0, 1, 1, 2}, {15510}});
        modelTable.put("CANON EOS 50D", new int[][]{{4920, 616, -593, -6493, 13964, 2784, -1774, 3178, 7005}, {1, 2, 0, 1}, {15763}});
        modelTable.put("CANON EOS 500D", new int[][]{{4763, 712, -646, -6821, 14399, 2640, -1921, 3276, 6561}, {0, 1, 1, 2}, {13433}});
        modelTable.put("CANON EOS REBEL T1I", new int[][]{{4763, 712, -646, -6821, 14399, 2640, -1921, 3276, 6561}, {0, 1, 1, 2}, {13433}});
        modelTable.put("CANON EOS KISS X3", new int[][]{{4763, 712, -646, -6821, 14399, 2640, -1921, 3276, 6561}, {0, 1, 1, 2}, {13433}});
        modelTable.put("CANON EOS 550D", new int[][]{{6941, -1164, -857, -3825, 11597, 2534, -416, 1540, 6039}, {1, 2, 0, 1}, {15831}});
        modelTable.put("CANON EOS REBEL T2I", new int[][]{{6941, -1164, -857, -3825, 11597, 2534, -416, 1540, 6039}, {1, 2, 0, 1}, {15831}});
        modelTable.put("CANON EOS KISS X4", new int[][]{{6941, -1164, -857, -3825, 11597, 2534, -416, 1540, 6039}, {1, 2, 0, 1}, {15831}});
        modelTable.put("CANON EOS 6D", new int[][]{{7034, -804, -1014, -4420, 12564, 2058, -851, 1994, 5758}, {0, 1, 1, 2}, {15490}});
        modelTable.put("CANON EOS 6D Mark II", new int[][]{{6875, -970, -932, -4691, 12459, 2501, -874, 1953, 5809}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS 60D", new int[][]{{6719, -994, -925, -4408, 12426, 2211, -887, 2129, 6051}, {1, 2, 0, 1}, {12279}});
        modelTable.put("CANON EOS 60DA", new int[][]{{6719, -994, -925, -4408, 12426, 2211, -887, 2129, 6051}, {1, 2, 0, 1}, {12279}});
        modelTable.put("CANON EOS 600D", new int[][]{{6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931}, {1, 2, 0, 1}, {13584}});
        modelTable.put("CANON EOS REBEL T3I", new int[][]{{6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931}, {1, 2, 0, 1}, {13584}});
        modelTable.put("CANON EOS KISS X5", new int[][]{{6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931}, {1, 2, 0, 1}, {13584}});
        modelTable.put("CANON EOS 650D", new int[][]{{6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {13645}});
        modelTable.put("CANON EOS REBEL T4I", new int[][]{{6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {13645}});
        modelTable.put("CANON EOS KISS X6I", new int[][]{{6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {13645}});
        modelTable.put("CANON EOS 7D", new int[][]{{6844, -996, -856, -3876, 11761, 2396, -593, 1772, 6198}, {1, 2, 0, 1}, {13584}});
        modelTable.put("CANON EOS 70D", new int[][]{{7034, -804, -1014, -4420, 12564, 2058, -851, 1994, 5758}, {0, 1, 1, 2}, {15303}});
        modelTable.put("CANON EOS 77D", new int[][]{{7034, -804, -1014, -4420, 12564, 2058, -851, 1994, 5758}, {0, 1, 1, 2}, {15303}});
        modelTable.put("CANON EOS 7D MARK II", new int[][]{{7268, -1082, -969, -4186, 11839, 2663, -825, 2029, 5839}, {0, 1, 1, 2}, {13584}});
        modelTable.put("CANON EOS 700D", new int[][]{{6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {15360}});
        modelTable.put("CANON EOS REBEL T5I", new int[][]{{6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {15360}});
        modelTable.put("CANON EOS KISS X7I", new int[][]{{6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {15360}});
        modelTable.put("CANON EOS 750D", new int[][]{{6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {13966}});
        modelTable.put("CANON EOS REBEL T6I", new int[][]{{6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {13966}});
        modelTable.put("CANON EOS KISS X8I", new int[][]{{6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {13966}});
        modelTable.put("CANON EOS 760D", new int[][]{{6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {13583}});
        modelTable.put("CANON EOS REBEL T6S", new int[][]{{6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {13583}});
        modelTable.put("CANON EOS 8000D", new int[][]{{6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {13583}});
        modelTable.put("CANON EOS 80D", new int[][]{{7457, -671, -937, -4849, 12495, 2643, -1213, 2354, 5492}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS 800D", new int[][]{{6970, -512, -968, -4425, 12161, 2553, -739, 1982, 5601}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS REBEL T7I", new int[][]{{6970, -512, -968, -4425, 12161, 2553, -739, 1982, 5601}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS KISS X9I", new int[][]{{6970, -512, -968, -4425, 12161, 2553, -739, 1982, 5601}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS 1000D", new int[][]{{6771, -1139, -977, -7818, 15123, 2928, -1244, 1437, 7533}, {0, 1, 1, 2}, {3651}});
        modelTable.put("CANON EOS REBEL XS", new int[][]{{6771, -1139, -977, -7818, 15123, 2928, -1244, 1437, 7533}, {0, 1, 1, 2}, {3651}});
        modelTable.put("CANON EOS KISS F", new int[][]{{6771, -1139, -977, -7818, 15123, 2928, -1244, 1437, 7533}, {0, 1, 1, 2}, {3651}});
        modelTable.put("CANON EOS 1100D", new int[][]{{6444, -904, -893, -4563, 12308, 2535, -903, 2016, 6728}, {0, 1, 1, 2}, {13584}});
        modelTable.put("CANON EOS REBEL T3", new int[][]{{6444, -904, -893, -4563, 12308, 2535, -903, 2016, 6728}, {0, 1, 1, 2}, {13584}});
        modelTable.put("CANON EOS KISS X50", new int[][]{{6444, -904, -893, -4563, 12308, 2535, -903, 2016, 6728}, {0, 1, 1, 2}, {13584}});
        modelTable.put("CANON EOS 1200D", new int[][]{{6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931}, {1, 2, 0, 1}, {14274}});
        modelTable.put("CANON EOS REBEL T5", new int[][]{{6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931}, {1, 2, 0, 1}, {14274}});
        modelTable.put("CANON EOS KISS X70", new int[][]{{6461, -907, -882, -4300, 12184, 2378, -819, 1944, 5931}, {1, 2, 0, 1}, {14274}});
        modelTable.put("CANON EOS 1300D", new int[][]{{6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162}, {1, 2, 0, 1}, {13584}});
        modelTable.put("CANON EOS REBEL T6", new int[][]{{6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162}, {1, 2, 0, 1}, {13584}});
        modelTable.put("CANON EOS KISS X80", new int[][]{{6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162}, {1, 2, 0, 1}, {13584}});
        modelTable.put("CANON EOS 1500D", new int[][]{{8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS REBEL T7", new int[][]{{8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS KISS X90", new int[][]{{8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS 2000D", new int[][]{{8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS 3000D", new int[][]{{6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162}, {1, 2, 0, 1}, {0}});
        modelTable.put("CANON EOS 4000D", new int[][]{{6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162}, {1, 2, 0, 1}, {0}});
        modelTable.put("CANON EOS REBEL T100", new int[][]{{6939, -1016, -866, -4428, 12473, 2177, -1175, 2178, 6162}, {1, 2, 0, 1}, {0}});
        modelTable.put("CANON EOS M", new int[][]{{6602, -841, -939, -4472, 12458, 2247, -975, 2039, 6148}, {0, 1, 1, 2}, {13645}});
        modelTable.put("CANON EOS M3", new int[][]{{6362, -823, -847, -4426, 12109, 2616, -743, 1857, 5635}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS M5", new int[][]{{8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS M6", new int[][]{{8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS M10", new int[][]{{6400, -480, -888, -5294, 13416, 2047, -1296, 2203, 6137}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS M100", new int[][]{{8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
        modelTable.put("CANON EOS M50", new int[][]{{8532, -701, -1167, -4095, 11879, 2508, -797, 2424, 7010}, {0, 1, 1, 2}, {0}});
    }
    
    //Camera model to {color matrix, cfa index pattern, white level (0 = derive from precision)}
    public static final Map <String, int[][]> modelTable = new ConcurrentHashMap<>();
    
    //Pixel masks
    private static final int BYTE_MASK = 0xFF;
    /**
     * Turns a signed short into its unsigned 16-bit value, so a marker read as -40 prints as ffd8.
     */
    private static final int SHORT_MASK = 0xFFFF;
    /**
     * Full unsigned 16-bit output level; normalize divides it by the usable input range to get the
     * scale.
     */
    private static final int SHORT_LEVEL = 0xffff;
    
    
    //Xyz color matrixes
    private static final double[][] sRGBMatrix = {{0.4124564,0.3575761,0.1804375},{0.2126729,0.7151522,0.0721750},{0.0193339,0.1191920,0.9503041}};
    /**
     * Each row gives X, Y or Z as a weighted sum of linear red, green and blue; selectColorMatrix
     * picks one of the two matrices by the maker note color space code.
     */
    private static final double[][] adobeRgbMatrix = {{0.5767309,0.1855540,0.1881852},{0.2973769,0.6273491,0.0752741},{0.0270343,0.0706872,0.9911085}};
    
    
    private static final float NORMALIZED_FLOAT_LEVEL = 1.0f;
    //R-G-G-B
    private static final int[] rggbPattern = {0,1,1,2};
    //G-B-R-G
    private static final int[] gbrgPattern = {1,2,0,1};
    
    
    /**
     * Converts the maker note white balance integers to gains, so a stored 1024 becomes 1.0 and
     * 2048 becomes 2.0.
     */
    private static final double canonWBScale = 1.0/1024.0;
    
    /**
     * Opened by open() and closed by release() in reader, stream, file order; reader wraps
     * imageStream, which wraps file.
     */
    public RandomAccessFile file;
    public FileImageInputStream imageStream;
    public SeekableInputStream reader;
    /**
     * Byte order code read from the TIFF header by getDescription and handed to each directory
     * parse.
     */
    public short headerValue;
    /**
     * Five directory slots filled in chain order by getDescription. Slot 0 carries the Exif, maker
     * note and GPS links and slot 3 the raw stream offset and slice table; a sixth directory is
     * not stored.
     */
    private TiffDirectory ifds[] = new TiffDirectory[5];
    
    //Metadata
    private int width;
    /**
     * Sensor size in photosites from the maker note; setRaster replaces both with the current
     * raster's size.
     */
    private int height;
    private int iso;
    /**
     * Slice table from directory 3. decodeRaw uses element 1 as the column width of each repeated
     * left slice and element 2 as the width of the last slice, then sets this field to null.
     */
    private int sliceInfo[];
    /**
     * Four maker note multipliers, read by applyWhiteBalance in red, green, green, blue order and
     * scaled by canonWBScale.
     */
    private double whiteBalanceMultipliers[];
    /**
     * Maker note sensor info as used here: 1 full width, 2 full height, 5 left border, 6 top
     * border, 7 last active column, 8 last active row.
     */
    private int sensorMargins[];
    /**
     * Maker note color space code: 1 selects sRGB, 2 selects Adobe RGB, and any other value falls
     * back to sRGB.
     */
    private int colorSpace;
    /**
     * File position of the lossless JPEG stream, taken from directory 3's strip offset.
     */
    private long imageOffset;
    private String cameraModel;
    
    //Temporary counting variables
    private int sliceIndex;
    /**
     * Loop positions are kept as fields rather than locals. decodeRaw, normalize and the Huffman
     * table parse all overwrite them, so two of these must never run at the same time on one
     * reader object.
     */
    private int row;
    private int column;
    private int component;
    private int outIndex;
    private int sampleIndex;
    
    
    //RGB variables
    private double redGain = 1.0D;
    /**
     * Per-channel gains start at 1.0 and are only ever multiplied, by applyWhiteBalance and
     * normalize. Calling either method twice therefore compounds its factor.
     */
    private double greenGain = 1.0D;
    private double greenGain2 = 1.0D;
    private double blueGain = 1.0D;
    /**
     * 16-bit output scale computed by normalize.
     */
    private double scale;
    /**
     * White level set in decodeRaw. It is the table value only in calibration mode and only when
     * that value is nonzero; otherwise it is (1 << precision) - 1.
     */
    private int maxValue;
    /**
     * Black level used for the scale; normalize sets it to 0 when not calibrating, while
     * measuredBlackLevel keeps the estimate.
     */
    private int blackLevel;
    private int measuredBlackLevel;
    
    //Normalization
    private WritableRaster raster;
    /**
     * Points at the raster's own unsigned short array, so writes go straight into the raster;
     * decodeRaw, setImage and setRaster set it.
     */
    private short[] rawPixels;
    /**
     * Set true when a float raster is attached; in this class only open() sets it back to false.
     */
    private boolean isFloat;
    private float[] floatPixels;
    /**
     * Name of the CFA layout last chosen; it stays empty until detectPattern or decodeRaw sets it.
     */
    private String pattern = "";
    
    //Used for loop calculations
    private int numChannels;
    /**
     * Shorts per raster row, width times numChannels; a sample's index is row * rowStride +
     * numChannels * column + band.
     */
    private int rowStride;
    
    //Possibly unknown until find pattern
    private int[] colorMatrixValues = null;
    /**
     * RGB to XYZ matrix picked by selectColorMatrix; it refers to sRGBMatrix or adobeRgbMatrix
     * itself, not a copy.
     */
    private double colorMatrix[][];
    private String colorSpaceName = "";
    private BufferedImage image = null;
    /**
     * Band written for each position of a 2x2 block, indexed by (row % 2) * 2 + column % 2; band 0
     * is red, 1 green and 2 blue.
     */
    private int cfaIndex[];
    /**
     * Passed as the data type argument of createInterleavedRaster, where 1 equals
     * DataBuffer.TYPE_USHORT.
     */
    private int numBands;
    /**
     * Band offsets 0, 1 and 2 within each interleaved pixel.
     */
    private int bandIndices[];
    private int bandCount;

      
    /**
    Open the file. 
    @param file the image file to open
    @throws FileNotFoundException the image file was not found
    */
    public void open(File file) throws FileNotFoundException {
        //Clear float data flag
        isFloat = false;
        
        // Opens the file read-only; a missing file raises FileNotFoundException here, before any
        // stream is built.
        this.file = new RandomAccessFile(file, "r");
        imageStream = new FileImageInputStream(this.file);
        
        // Every later read goes through this reader, whose byte order the parsing steps switch;
        // getDescription is the call that must follow.
        reader = new OrderedRandomAccessReader(imageStream);
    }
    
    
    /**
    Return metadata in a readable string. 
    @return a string description of metadata contained in the file
    @throws IOException an io exception occurred
    */
    public String getDescription() throws IOException {

        
        // Header base offset passed to every directory; it is 0 because the TIFF header starts the
        // file.
        int offset = 0;
        int ifdCount = 0;
        int ifdIndex = 0;

        reader.seek(offset);
        // Reads the byte order mark at the start of the file and keeps it for every directory
        // parse.
        headerValue = TiffHeaders.readByteOrder(reader);

        // Under the TIFF layout, offset 4 holds the first directory offset, right after the byte
        // order mark and the magic number.
        reader.seek(4);
        
        //Loop through the tiff headers
        while ((ifdCount = TiffHeaders.readIfdOffset(reader,headerValue)) != 0) {
            try {
                 // The slot index is taken before the directory is built, so ifdIndex - 1 names
                 // that same slot. Once five slots are full, storing a sixth throws
                 // ArrayIndexOutOfBoundsException, which ends the walk. The walk also ends when
                 // readIfdOffset returns 0.
                 ifds[ifdIndex++] = new TiffDirectory(reader, headerValue, offset, ifdCount, ifdIndex - 1,"IFD");        
            }
            //Stop reading directories on an out of range index
            catch(IndexOutOfBoundsException e) {
                break;
            }
        }
        
        // Directory 0 is required: if none was read, ifds[0] is null and this throws
        // NullPointerException.
        String description = "Canon CR2 IFDs, Exif, MakerNote" + "\n" + ifds[0].report;
        
        
        // Maker note text is appended only inside this branch, because the maker note is reached
        // through the Exif directory.
        if (ifds[0].exifDirectory != null) {
            description +=  "\n" + ifds[0].exifDirectory.description;
            if (ifds[0].exifDirectory.canonMakerNote != null &&
                ifds[0].exifDirectory.canonMakerNote.description != null) {
                    description += "\n" + ifds[0].exifDirectory.canonMakerNote.description;
            }
        }
        
        if (ifds[0].gpsDirectory != null) {
            description +=  "\n" + ifds[0].gpsDirectory.description;
        }
        // Directories after the first are optional and are appended in chain order when present
        // and reported.
        if (ifds[1] != null && ifds[1].report != null) {
            description +=  "\n" + ifds[1].report;
        }
        if (ifds[2] != null && ifds[2].report != null) {
            description +=  "\n" + ifds[2].report;
        }
        if (ifds[3] != null && ifds[3].report != null) {
            description +=  "\n" + ifds[3].report;
        }
        if (ifds[4] != null && ifds[4].report != null) {
            description +=  "\n" + ifds[4].report;
        }    

        
        return description;
    }
     
    
    /**
    Load the metadata from the IFD tiff headers. 
    */
    public void loadMetadata() {
        // Must run after getDescription, and needs directory 0 with its Exif and maker note links
        // plus directory 3; any missing link throws NullPointerException.
        width = ifds[0].exifDirectory.canonMakerNote.sensorInfo[1];
        height = ifds[0].exifDirectory.canonMakerNote.sensorInfo[2];

        // Null when directory 3 has no slice table; decodeRaw then maps samples row by row.
        sliceInfo = ifds[3].cr2Slices;
        whiteBalanceMultipliers = ifds[0].exifDirectory.canonMakerNote.colorData;
        sensorMargins = ifds[0].exifDirectory.canonMakerNote.sensorInfo;

        colorSpace = ifds[0].exifDirectory.canonMakerNote.colorSpace;

        // Start of the JPEG stream that readPrecision and decodeRaw seek to.
        imageOffset = ifds[3].stripOffset;
        
        iso = ifds[0].exifDirectory.isoSpeed;
        // Upper-cased and trimmed so it can be matched against modelTable keys.
        cameraModel = ifds[0].model.toUpperCase().trim();
    }
    
    
    /**
    Select the RGB to XYZ matrix for the color space. 
    */
    public void selectColorMatrix() {
        // Codes 1 and 2 choose sRGB and Adobe RGB; every other code, including 0, uses sRGB.
        if (colorSpace == 1) {
            colorSpaceName = "sRGB";
            colorMatrix = sRGBMatrix;
        } else if (colorSpace == 2) {
            colorSpaceName = "Adobe RGB";
            colorMatrix = adobeRgbMatrix;
        } else {
            colorSpaceName = "sRGB";
            colorMatrix = sRGBMatrix;
        }
    }
    
    /**
    Detects the cfa pattern from the camera model table. 
    *@return the pattern string
    */
    public String detectPattern() {
         //Pixels arrangement pattern
         
         if (modelTable.get(cameraModel) != null) {
             //XYZ color matrix values
             
             int[][] matrices = modelTable.get(cameraModel);
             // Needs loadMetadata first; with cameraModel null, ConcurrentHashMap.get throws
             // NullPointerException.
             colorMatrixValues = matrices[0];
             cfaIndex = matrices[1];
             
             // Only the two table layouts are recognized. A table entry matching neither still
             // sets cfaIndex but leaves pattern at its previous value.
             if (cfaIndex[0] ==  rggbPattern[0] && 
                 cfaIndex[1] ==  rggbPattern[1] &&
                 cfaIndex[2] ==  rggbPattern[2] &&
                 cfaIndex[3] ==  rggbPattern[3]){
                
                 pattern = "RGGB";
             }
             else if (cfaIndex[0] ==  gbrgPattern[0] && 
                      cfaIndex[1] ==  gbrgPattern[1] &&
                      cfaIndex[2] ==  gbrgPattern[2] &&
                     cfaIndex[3] ==  gbrgPattern[3]) {
                 pattern = "GBRG";
             }
         } else {
            //Unknown camera model. Guess values
            cfaIndex = new int[]{0,1,1,2};
            // Unlisted models get the RGGB layout, and colorMatrixValues keeps whatever it held.
            pattern = "RGGB";
         
         }
        // decodeRaw repeats this lookup and may override the result, so after decoding getPattern
        // can differ from what was returned here.
        return pattern;
     }
    
    /**
    Returns the camera model string. 
    *@return the camera model
    */
    public String getCameraModel() {
        return cameraModel;
    }
    
    /**
    Returns the iso gain. 
    *@return the iso gain used during file capture
    */
     public int getIso() {
        return iso;
    }
    
    /**
    Returns the exposure time 
    *@return the exposure time
    */
    public double getExposureTime() {
       // Read from the Exif directory; needs getDescription and an Exif link in directory 0, and
       // the same holds for the two getters below.
       return ifds[0].exifDirectory.exposureTime;
    }
    
    /**
     * Returns the f-stop
     *@return the f-stop of the camera
     */
    public double getFNumber(){
        return ifds[0].exifDirectory.fNumber;
    }

    /**
     * Returns the lens name
     *@return the lens name string
     */
    public String getLensName(){
        return ifds[0].exifDirectory.lensModel;
    }    
    
    /**
     * Computes the active area with margins subtracted out
     *@return the active area
     */
    public int[] getActiveArea(){
        // Returns {active width, active height, full width, full height}; needs loadMetadata.
        int[] activeArea = new int[4];
                
        int cropLeft = sensorMargins[5];
        // Right and bottom borders are counted from the last active column and row: a full width
        // of 100 with last active column 89 gives 100 - 1 - 89 = 10.
        int cropRight = sensorMargins[1]-1-sensorMargins[7];
        int cropTop = sensorMargins[6];
        int cropBottom =sensorMargins[2]-1-sensorMargins[8];
        
        
        
        // For example, width 100 with left and right borders of 10 gives 80 active columns.
        activeArea[0] = sensorMargins[1]-cropLeft-cropRight;
        activeArea[1] = sensorMargins[2]-cropTop-cropBottom;
        activeArea[2] = sensorMargins[1];
        activeArea[3] = sensorMargins[2];
        
        return activeArea;
    }
    
    
    
    /**
     * Reads the sample precision from the lossless JPEG SOF3 marker. 
     * @return the precision, or 0 if no SOF3 marker was found 
     * among the first tags
     * @throws IOException an io exception occurred
     */
    public int readPrecision() throws IOException {
        // JPEG markers and lengths are big-endian whatever the TIFF byte order, and the reader
        // stays big-endian after return.
        reader.setByteOrder(ByteOrder.BIG_ENDIAN);

        reader.seek(imageOffset);

        // The JPEG start-of-image marker 0xFFD8, read as a signed short, is -0x28; any other value
        // aborts with an exception.
        short magic = reader.readShort();
        if (magic != -0x28) {
            throw new RuntimeException("Bad magic: "
                    + Integer.toHexString(magic & SHORT_MASK));
        }            
        int maxOffsetCycles = 4;
        
        // Skips 64 bytes past the start marker before looking for the frame header.
        reader.seek(reader.getStreamPosition() + 64);
        int tagCheckIterations = 0;
         //Read the SOF marker
        do {
            //Tag type
            short tag = reader.readShort();
            //Tag length
            reader.readShort();
    
            // Each pass reads one tag and length pair in 4-byte steps without skipping segment
            // bodies, so five positions are checked (counts 1 to 5) before giving up.
            tagCheckIterations++;

            // 0xFFC3 is the lossless Start Of Frame marker, and the byte after its length is the
            // sample precision in bits.
            if (tag == (short) 0xFFC3) {
                //SOF precision
                return reader.readByte() & BYTE_MASK;
            }

        } while (tagCheckIterations <= maxOffsetCycles);

        // Returns 0 when none of the checked positions held the SOF3 marker.
        return 0;
    }
      

      public String getColorSpaceName() {
          String colorSpaceName = "";
         // Recomputes the name from colorSpace instead of reading the field set by
         // selectColorMatrix, so it works without that call; the local variable hides the field.
         if (colorSpace == 1) {
            colorSpaceName = "sRGB";
        } else if (colorSpace == 2) {
            colorSpaceName = "Adobe RGB";
        } else {
            colorSpaceName = "sRGB";
        }
        
        return colorSpaceName;
      }

      /**
       * Decodes the stream at imageOffset into a new raster, one band per photosite, and needs
       * loadMetadata first. A requestedCfaPattern of RGGB, GBRG, BGGR or GRBG overrides the
       * layout, while any other string keeps the table or guessed one. calibrationMode keeps the
       * table white level.
       */
      public void decodeRaw(String requestedCfaPattern,
                            boolean calibrationMode) throws IOException {
        reader.setByteOrder(ByteOrder.BIG_ENDIAN);

        reader.seek(imageOffset);

        short magic = reader.readShort();
        if (magic != -0x28) {
            throw new RuntimeException("Bad magic: "
                    + Integer.toHexString(magic & SHORT_MASK));
        }

        // Huffman tables by id 0 to 3, filled from DHT segments; scan components pick their table
        // from here.
        HuffmanDecoder decoders[] = new HuffmanDecoder[4];

        
        //The segment length
        int offsetLength;
        
        //Tag type
        short tag;
        
        //Precision and row length
        int precision = 16;
        int rowLength = 0;
        int cols = 0;
        int rows = 0;

        int components = 0; 
        short decoderBuffer[] = null;

        //Predictor array of initial values for Huffman decompression
        int predictor[] = null;
        
        //Decoder and its array
        HuffmanDecoder decoder;
        HuffmanDecoder[] xInfo;

        int table; 

        int x, y;

        // Reads markers in order until a Start Of Scan decodes the image and returns. DHT and SOF3
        // must come first, because the scan needs their tables and sizes.
        do {
            //Tag type
            tag = reader.readShort();
            //Tag length
            offsetLength = reader.readShort();  
            // The stored length counts its own two bytes, so subtracting 2 gives the payload size.
            offsetLength -= 2;
            
            // Rejects words at or below 0xFF00, which are not markers, and payloads outside 0 to
            // 255 bytes (stored lengths 2 to 257).
            if ((tag & SHORT_MASK) <= 0xff00 || offsetLength < 0 || offsetLength > 255) {
                throw new RuntimeException("Bad tag:"
                        + Integer.toHexString(tag & SHORT_MASK));
            }

            switch (tag) {
            case (short) 0xFFC4:

                // DHT payload, which may hold several tables back to back.
                byte[] bits = new byte[offsetLength];

                reader.readFully(bits);

                this.outIndex = 0;

                // Each table starts with a byte whose value, if below 4, is used as the table id;
                // a byte of 4 or more ends the loop.
                while (this.outIndex < offsetLength && bits[this.outIndex] < 4) {
                    table = bits[this.outIndex++];
                    if (table < 0 || this.outIndex + 16 > offsetLength) {
                        throw new RuntimeException("Bad Huffman table");
                    }
                    // The sum starts at 16 to cover the 16 code-length counts, so adding the
                    // counts gives the bytes for counts plus symbols: counts totalling 12 give 28.
                    int sum = 16;
                    for (sampleIndex=this.outIndex; sampleIndex<this.outIndex + 16; sampleIndex++) {
                        sum += bits[sampleIndex];
                    }
                    // Rejects a table that would run past the segment; counts above 127 read as
                    // negative bytes and can push the sum below 16.
                    if (sum < 16 || this.outIndex + sum > offsetLength) {
                        throw new RuntimeException("Bad Huffman table");
                    }
                    byte[] data = new byte[sum];
                    System.arraycopy(bits, this.outIndex, data, 0, data.length);
                    // Built from the counts followed by the symbols; a later table with the same
                    // id replaces the earlier one.
                    decoders[table] = new HuffmanDecoder().build(data, 0);
                    this.outIndex += sum;
                }

                break;

            case (short) 0xFFC3:

                // SOF3 body: precision byte, row count, column count, component count, then
                // per-component specs that are skipped.
                precision = reader.readByte() & BYTE_MASK;
                rows = reader.readShort();
                cols = reader.readShort();
                // Masked so column counts above 32767 stay positive.
                cols &= SHORT_MASK;
                components = reader.readByte() & BYTE_MASK;
                
                // One decoded row holds cols * components samples; 2 components over 2592 columns
                // give 5184.
                rowLength = cols * components;
                // Six bytes have been read, so the rest are component specs.
                reader.skipBytes(offsetLength - 6);

                decoderBuffer = new short[rowLength];

                predictor = new int[components];
                for (sliceIndex=0; sliceIndex<components; sliceIndex++) {
                    // Each component's first predictor is half the range: precision 14 gives 1 <<
                    // 13 = 8192.
                    predictor[sliceIndex] = 1 << (precision - 1);
                }

                break;

            case (short) 0xFFDA:

        int val;

                //Starts at FFDA tag
                
                
                int skip = reader.readUnsignedByte();
                // Scan component count; each following pair gives a 1-based component id and a
                // byte whose high nibble is the Huffman table id.
                xInfo = new HuffmanDecoder[skip];
                for (int c = 0; c < skip; c++) {
                    int componentId = reader.readUnsignedByte() - 1;
                    int tableId = reader.readUnsignedByte() >> 4;
                    if (componentId < 0 || componentId >= skip
                            || tableId >= decoders.length) {
                        throw new RuntimeException("Bad scan component");
                    }
                    // Indexed by component so the decode loop can fetch each sample's table
                    // directly.
                    xInfo[componentId] = decoders[tableId];

                }
                // Skips the three bytes that close the scan header.
                reader.skipBytes(3);
                // The scan needs an earlier SOF3, which is what set decoderBuffer, and at least as
                // many scan components as frame components, each with a table.
                if (decoderBuffer == null || components > xInfo.length) {
                    throw new RuntimeException("Bad scan header");
                }
                for (int c = 0; c < components; c++) {
                    if (xInfo[c] == null) {
                        throw new RuntimeException("Bad scan header");
                    }
                }
                decoder = null;
                val = 0;

                // Repeats detectPattern's model lookup and also takes the white level from the
                // entry's third array.
                if (modelTable.get(cameraModel) != null) {
                    //Canon color matrix XYZ
                    
                     
                    int[][] matrices = modelTable.get(cameraModel);
                    colorMatrixValues = matrices[0];
                    cfaIndex = matrices[1];
                    // A listed value such as 15280 is kept, while 0 with precision 14 gives 16383.
                    if (matrices[2][0] == 0) {
                        maxValue = (1 << precision)-1;
                    } else {
                        maxValue = matrices[2][0];
                    }
                    
                    if (cfaIndex[0] ==  rggbPattern[0] && 
                             cfaIndex[1] ==  rggbPattern[1] &&
                             cfaIndex[2] ==  rggbPattern[2] &&
                             cfaIndex[3] ==  rggbPattern[3]){
                        
                         pattern = "RGGB";
                     }
                     else if (cfaIndex[0] ==  gbrgPattern[0] && 
                              cfaIndex[1] ==  gbrgPattern[1] &&
                              cfaIndex[2] ==  gbrgPattern[2] &&
                              cfaIndex[3] ==  gbrgPattern[3]) {
                         pattern = "GBRG";
                     } 
                } else {
                    //Unknown camera model. Guess values
                    maxValue = (1 << precision)-1;
                    cfaIndex = new int[]{0,1,1,2};
                    pattern = "RGGB";
                }
                
                // Outside calibration the table white level is discarded in favour of the full
                // range of the precision.
                if (calibrationMode == false) {
                    maxValue = (1 << precision)-1;
                }
                
                // A requested pattern replaces the table or guessed layout; other strings,
                // including the empty string, leave it unchanged.
                if (requestedCfaPattern.equals("RGGB")) {
                    cfaIndex = new int[]{0,1,1,2};
                    pattern = "RGGB";
                } else if(requestedCfaPattern.equals("GBRG")) {
                    cfaIndex = new int[]{1,2,0,1};
                    pattern = "GBRG";
                } else if(requestedCfaPattern.equals("BGGR")) {
                    cfaIndex = new int[]{2,1,1,0};
                    pattern = "BGGR";
                } else if(requestedCfaPattern.equals("GRBG")) {
                    cfaIndex = new int[]{1,0,2,1};
                    pattern = "GRBG";
                }
                
                int sliceWidth = 0;
                int sliceCount = 0;
                
                // Switches the reader into its JPEG mode before entropy-coded data is read.
                reader.setJpegMode(true);
                
                //Canon CR2 stores the image data in vertical slices
                //described by the slice tag of the fourth IFD.
                //Unsliced images are unaffected by these statements
                if (sliceInfo != null) {
                    // Needs elements 1 and 2; a value of 0 in element 1 turns slicing off. The
                    // product with height is checked so the offset arithmetic stays within int
                    // range.
                    if (sliceInfo.length < 3) {
                        throw new RuntimeException("Bad slice info");
                    }
                    sliceCount = sliceInfo[1];
                    sliceWidth = sliceInfo[2];
                    if (sliceCount < 0 || (sliceCount != 0 && (sliceWidth <= 0
                            || (long) sliceCount * height > Integer.MAX_VALUE))) {
                        throw new RuntimeException("Bad slice info");
                    }
                }
                
                
                //Destructure,sliceInfo no longer needed
                sliceInfo = null;
                
                //Create the interleaved 3 band raster
                numBands = 1;
                // Three interleaved bands per photosite: only the band chosen by cfaIndex is
                // written, and the other two stay 0.
                bandIndices = new int[]{0,1,2};
                
                bandCount = bandIndices.length;
                numChannels = bandCount;
                // Width 5184 gives 15552 shorts per row.
                this.rowStride = numChannels*width;
                // The first argument is the data type (1 = DataBuffer.TYPE_USHORT), which is why
                // the buffer can be cast to DataBufferUShort below.
                raster = Raster.createInterleavedRaster
                ( numBands,width, height,this.rowStride , numChannels, 
                bandIndices, null);
                
                //Direct access to the output data buffer
                rawPixels = ((DataBufferUShort) raster.getDataBuffer()).getData();
                
                
                int sliceBoundary = 0;
                if (sliceCount != 0) {
                    // Number of left slices, each sliceCount columns wide; the remaining
                    // sliceWidth columns form the last slice. Width 10, sliceCount 3 and
                    // sliceWidth 4 give (10 - 4) / 3 = 2 left slices.
                    sliceBoundary = (width-sliceWidth) / sliceCount;
                }
                
                int offset;
                int imageRow;
                
                //Odd heights skip the first decoded row
                x = height%2;
                
                // y holds the samples per decoded row, and x holds 1 for odd heights, so decoded
                // row 0 maps to image row -1 and is dropped.
                y = decoderBuffer.length;
                this.outIndex = 0;
                // Decodes each JPEG row into decoderBuffer, then scatters it into the raster
                // before the next row overwrites the buffer.
                for (row = 0; row < rows; row++) {
                    outIndex = 0;
                    for (column = 0; column < cols; column++) {
                            for (component = 0; component < components; component++) {

                                decoder = xInfo[component];
                                // Reads the Huffman-coded length category, then the extra bits
                                // that turn it into a signed difference.
                                val = decoder.decodeSymbol(this.reader);                        
                                val = decoder.readDifference(this.reader, val);
                                        
                                // The first sample of a row adds the difference to a running
                                // predictor carried over from the previous row's first sample;
                                // every other sample adds it to the sample one component back in
                                // the same row. outIndex and this.outIndex are the same field.
                                // Stored as a short, so values above 32767 turn negative but keep
                                // their 16-bit pattern.
                                decoderBuffer[outIndex] = (short) (column == 0 ? predictor[component] += val
                                                : decoderBuffer[this.outIndex
                                                        - components] + val);
                                outIndex++;
                            }
                    }
                    //Unpacks sliced data from decoder buffer to 
                    //correct rows and columns in raster.
                    for (sampleIndex=0; sampleIndex<y; sampleIndex++) {
                        
                        // The decoded rows form one continuous sample stream, and each sample's
                        // position in that stream decides its slice, column and row.
                        short decodedValue = decoderBuffer[sampleIndex];
                        //Row and column values by default are just 
                        //normal row iteration
                        int columnIndex = sampleIndex;
                        int rowIndex = row;
                        
                        //If sliced, identify output locations
                        if (sliceCount != 0) {
                            //Offset depends on decoderBuffer iteration
                            offset = row * y + sampleIndex;

                            //Identify slice
                            int imageSlice = offset/(sliceCount*
                                    height);
                            //In the left region
                            if (imageSlice < sliceBoundary) {
                                // Each left slice fills sliceCount * height samples, column by
                                // column within each row. With height 4 and sliceCount 3, offset
                                // 13 lies in slice 1, column 3 + 13 % 3 = 4, row (13 / 3) % 4 = 0.
                                columnIndex = imageSlice*sliceCount  + 
                                    offset%sliceCount;
                                rowIndex = (offset/sliceCount) % height;
                            } 
                            //In the right region
                            else {
                            
                            // Removes the samples of all left slices so the last slice is indexed
                            // from 0 with sliceWidth columns. In the example above with sliceWidth
                            // 4, offset 25 becomes 1, giving column 6 + 1 = 7 and row 0.
                            offset -= sliceBoundary*sliceCount*height;
                            columnIndex = sliceBoundary*sliceCount + 
                                    offset%sliceWidth;
                            rowIndex = offset/sliceWidth;
                            }
                        }

                        // Applies the odd-height shift; the bounds check below drops samples that
                        // land outside the raster.
                        imageRow = rowIndex-x;
                        
                        //Index in pixel array of raster
                        if (columnIndex >= 0 && columnIndex < width &&
                            imageRow >=0        && imageRow < height) {                                    
                            // Position in the 2x2 block: imageRow 1 and column 0 give 2, and
                            // RGGB's cfaIndex[2] = 1 writes the green band.
                            val = (imageRow % 2) * 2 + (columnIndex % 2);
                            rawPixels[imageRow*rowStride + numChannels*columnIndex + 
                            cfaIndex[val]] = decodedValue;

                        }

                    }
                }
                
                // Returns after the first scan, so any markers after it are not read.
                return;
            }
        } while (true);
      }
       
      /**
       * Multiplies the four gains by the requested balance. With calibrationCanon the camera
       * multipliers scaled by 1/1024 are folded in too, so a stored 2048 with redWB 1.0 doubles
       * the red gain; that path needs loadMetadata.
       */
      public void applyWhiteBalance(double redWB, double greenWB, 
                                double blueWB, boolean calibrationCanon) {
        if (calibrationCanon) {
            redGain *= canonWBScale*whiteBalanceMultipliers[0]*redWB;
            greenGain *= canonWBScale*whiteBalanceMultipliers[1]*greenWB;
            // Both greens use greenWB but keep their own camera multipliers.
            greenGain2 *= canonWBScale*whiteBalanceMultipliers[2]*greenWB;
            blueGain *= canonWBScale*whiteBalanceMultipliers[3]*blueWB;
        } else if (calibrationCanon == false) {
            redGain *= redWB;
            greenGain *= greenWB;
            greenGain2 *= greenWB;
            blueGain *= blueWB;
        }
      }
      
     
      /**
       * Estimates the black level from a border region of the decoded raster, then turns the
       * white-to-black range into a 16-bit scale that every gain takes on. Needs decodeRaw for the
       * raster and maxValue, and loadMetadata for sensorMargins.
       */
      public void normalize(boolean calibrate) {
          
         // Rows run from 5 above the top border to 5 below the last active row, capped at the last
         // sensor row; columns run from 2 to 13 before the left border.
         int marginTop = sensorMargins[6]-5;
         int marginBottom = Math.min(sensorMargins[2]-1,sensorMargins[8]+5);
         int marginLeft = 2;
         //Raw canon margin
         int marginRight = sensorMargins[5]-13;
         // Sums for even and odd columns, kept apart in the two slots.
         double tally[] = new double[2];
         int count;
         //Cycle through the bayer pattern
         
         for (row=marginTop; row<=marginBottom; row++) {
            for (column=marginLeft; column<=marginRight; column++) {
                int red = raster.getSample(column, row, 0);
                int green = raster.getSample(column, row, 1);
                int blue = raster.getSample(column, row, 2);
                // Each decoded pixel has only one nonzero band, so the band sum is the photosite
                // value.
                tally[column & 1] += red + green + blue;
            }
         }
          
         // count is half the rectangle area, so dividing the total by 2 * count averages over
         // every pixel. 10 rows by 40 columns give count 200, and a total of 80000 gives 80000 /
         // 400 = 200.
         count =
                    ((marginBottom - marginTop + 1)
                            * (marginRight - marginLeft + 1) / 2);
            blackLevel = (int) ((tally[0] + tally[1])
                    / (2 * count));
            measuredBlackLevel = blackLevel;
            // Without calibration the scale runs from 0, while measuredBlackLevel still reports
            // the estimate.
            if (calibrate == false) {
                blackLevel = 0;
            }
            
            // maxValue 16383 with black level 2047 gives 65535 / 14336, about 4.571.
            scale = SHORT_LEVEL / (double)(maxValue - blackLevel);
            
            redGain *= scale;
            greenGain *= scale;
            greenGain2 *= scale;
            blueGain *= scale;
      }
      
      
      public double[] getNormalizationScales() {
          double[] scales = new double[3];
          scales[0] = scale;
          // The middle entry is fixed at 16 rather than taken from the measured scale.
          scales[1] = 1<<4;
          scales[2] = scale;
          
          return scales;
      }
      
      
      public String getPattern() {
          return pattern;
      }
      
      
      
      public int getMeasuredBlackLevel() {
          return measuredBlackLevel;
      }
      
      
      public int getBlackLevel() {
          return blackLevel;
      }
      
      
      /**
       * Returns a new array each call, in red, green, second green, blue order.
       */
      public double[] getGains() {
          double[] gains = new double[4];
          gains[0] = redGain;
          gains[1] = greenGain;
          gains[2] = greenGain2;
          gains[3] = blueGain;
          
          return gains;
      }
      
      /**
       * Adopts the image's raster and reaches its buffer by type: unsigned short fills rawPixels,
       * float fills floatPixels and sets isFloat, and any other type leaves rawPixels null. Unlike
       * setRaster, this does not update width, height or rowStride.
       */
      public void setImage(BufferedImage incomingImage) {
          rawPixels = null;
          raster = null;
          
          //Adds the loaded image. Raster will be set
          raster = incomingImage.getRaster();
          if (raster.getDataBuffer().getDataType()
                            == DataBuffer.TYPE_USHORT) {
                rawPixels = ((DataBufferUShort) 
                raster.getDataBuffer()).getData();        
          }
          else if (raster.getDataBuffer().getDataType()
                                == DataBuffer.TYPE_FLOAT) {
                isFloat = true;
                floatPixels = ((DataBufferFloat) 
                raster.getDataBuffer()).getData();        
          }
      }
      
      /**
       * Creates the image from the current raster. 
      */
      public void createRgbImage() {
          // Built from the current raster, whichever of decodeRaw, setImage or setRaster last set
          // it; computeCropArea with extract needs this image.
          image = RasterImageFactory.createSRGBImage(raster);
      }
  
      public BufferedImage getImage() {
         return image;
      }
      
      public WritableRaster getRaster() {
        return raster;
      }
      

      
      /**
       * Like setImage, chooses rawPixels or floatPixels by buffer type, but it also updates the
       * size fields.
       */
      public void setRaster(WritableRaster raster) {
        this.raster = raster;
        if (raster.getDataBuffer().getDataType()
                            == DataBuffer.TYPE_USHORT) {
            rawPixels = ((DataBufferUShort)
            raster.getDataBuffer()).getData();        
        }
        else if (raster.getDataBuffer().getDataType()
                            == DataBuffer.TYPE_FLOAT) {
            isFloat = true;
            floatPixels = ((DataBufferFloat)
            raster.getDataBuffer()).getData();        
        }
        // Takes its size from the raster, while rowStride uses numChannels from the last
        // decodeRaw, which is 0 if decodeRaw never ran.
        width = this.raster.getWidth();
        height = this.raster.getHeight();
        rowStride = width*numChannels;
      }
      
      
      /**
       * Returns {left, right, top, bottom} margins to remove; with extract it also replaces the
       * image field with the cropped view.
       */
      public int[] computeCropArea(String algorithm, boolean extract) {
          
          
        int ret[] = new int[4];
        
        //Left
        int topOffset;
        int rightOffset;
        int leftOffset;
        int bottomOffset;
        
        //This demosaic mode halves the margins
        if (algorithm.equals(DemosaicWorker.demosaicModes[4])) {
            // For the mode at index 4 of DemosaicWorker.demosaicModes every margin is halved, so a
            // left border of 10 becomes 5.
            ret[0] = leftOffset = sensorMargins[5]/2;
            ret[1] = rightOffset = (sensorMargins[1]-1-sensorMargins[7])/2;
            ret[2] = topOffset = sensorMargins[6]/2;
            ret[3] = bottomOffset = (sensorMargins[2]-1-sensorMargins[8])/2;
        } else {
            ret[0] = leftOffset = sensorMargins[5];
            ret[1] = rightOffset = sensorMargins[1]-1-sensorMargins[7];
            ret[2] = topOffset = sensorMargins[6];
            ret[3] = bottomOffset = sensorMargins[2]-1-sensorMargins[8];
            
        }
        
        //Round the left and top offsets down to multiples of 4
              int leftRemainder = leftOffset%4;
              // Left and top are rounded down to a multiple of 4, and the removed amount moves to
              // the opposite side so the kept size does not change: left 10 and right 10 become 8
              // and 12.
              if (leftRemainder != 0) {
                  ret[0] = leftOffset -= leftRemainder;
                  ret[1] = rightOffset += leftRemainder;
              }
              int topRemainder = topOffset%4;
              if (topRemainder != 0) {
                  ret[2] = topOffset -= topRemainder;
                  ret[3] = bottomOffset += topRemainder;
              }
              if (extract) {
                   int subWidth;
                   int subHeight;
                   // getSubimage shares the parent's data; a non-positive size or a region outside
                   // the image throws RasterFormatException.
                   subWidth = image.getWidth()-leftOffset-rightOffset;
                   subHeight = image.getHeight()-topOffset-bottomOffset;
                   image = image.getSubimage(leftOffset, topOffset, subWidth, subHeight);
              }
           
           return ret;
      }
      
      public void release() throws IOException {
          // Closes the reader, stream and file in that order; if one close throws, the later ones
          // stay open and the fields stay set.
          reader.close();
        imageStream.close();
        file.close();
        reader = null;
        imageStream = null;
        file = null;
        // ifds is no longer allocated after this, so getDescription and the metadata steps need a
        // new reader object even if open is called again.
        ifds = null;        
          
          
          
          sliceInfo = null;
          whiteBalanceMultipliers = null;
          sensorMargins = null;
          cameraModel = null;
          
          
          raster = null;
          rawPixels = null;
          floatPixels = null;
          pattern = null;
          colorMatrixValues = null;
          colorMatrix = null;
          colorSpaceName = null;
          image = null;
          bandIndices = null;
        
      }

      /**
       * Turns nine row-major integer coefficients into a 3x3 matrix by dividing each by 10000: a
       * row starting 6602, -841 gives 0.6602, -0.0841. Needs at least nine values.
       */
      public static final double[][] toMatrix(int[] coefficients) {
		double[][] values = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				values[i][j] = (double) coefficients[j + (i * 3)] / 10000.0D;
			}
		}
		return values;
	}
      
}
