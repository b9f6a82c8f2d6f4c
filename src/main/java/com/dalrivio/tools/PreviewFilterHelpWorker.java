/*
 * Builds the preview filter help page on a SwingWorker: it reads eleven JPEG resources from the
 * class path and hands them to an HTML text pane through Swing's image cache, so the page's img
 * tags show them without fetching their URLs. doInBackground reads each resource into a
 * BufferedImage. It then fills the panel's textPane, closeButton and scrollPane fields, sets a
 * Hashtable as the document's imageCache property, fills that table under the same URL strings the
 * img tags use, and lays the panel out in a two-row grid. done runs afterwards, shows any
 * exception from the background step in an error dialog, and then queues a ShowFrameTask built
 * from this worker.
 */
package com.dalrivio.tools;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.ConsolePanel;
import com.dalrivio.exceptionHandlers.ModuleErrorDialog;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

class PreviewFilterHelpWorker extends SwingWorker<Void, Void> {

    /**
     * Panel this worker fills in. Its textPane, closeButton and scrollPane fields are assigned
     * here on every run, it receives the close button's action events, and it gets the scroll pane
     * and button as its only added children in this code.
     */
    final FilterPreviewPanel window;

    /**
     * Stores the target panel only. Building the page waits until the worker is executed and
     * doInBackground runs.
     */
    PreviewFilterHelpWorker(FilterPreviewPanel previewFilterHelpPanel) {
        super();
        this.window = previewFilterHelpPanel;
    }

    /**
     * Works in a fixed order: decode every image, build and fill the HTML pane, register and fill
     * the image cache, create the close button and scroll pane, then install the GridBagLayout and
     * add the two components. The images are decoded before the cache exists, so a failed read
     * leaves a null local that is only noticed when the cache is filled. Returns null because the
     * worker's result type is Void.
     */
    @Override
    protected Void doInBackground() {
        // the images are loaded into a cache that is set into the document's properties
        BufferedImage linearImage = null;
        // Every image starts as null, so a resource that fails to decode stays null and reaches
        // the cache step as a null value.
        BufferedImage blackImage = null;
        BufferedImage ddpBlackImage = null;
        BufferedImage dppNoBlackImage = null;
        BufferedImage satNoProtImage = null;
        BufferedImage satProtImage = null;
        BufferedImage con20Image = null;
        BufferedImage hl30Image = null;
        BufferedImage sharpImage = null;
        BufferedImage previewZoomButtonsImage = null;
        BufferedImage summaryImage = null;
        // Each of these strings is used twice: as the src attribute in the HTML and, after
        // conversion through URI to URL, as the key in the image cache. The two must match
        // exactly, or the pane will not find the decoded image for that tag. The part after the
        // scheme is the same name passed to getResourceAsStream below.
        String linearUrl = "file://M42-crop-noStretch--0degCW-0.5x-MNC-NS.jpg";
        String blackUrl = "file://M42-crop-black--0degCW-0.5x-MNC-NS.jpg";
        String ddpBlackUrl = "file://M42-crop-DDP-black--0degCW-0.5x-MNC-NS.jpg";
        String dppNoBlackUrl = "file://M42-crop-DPP-noBlack--0degCW-0.5x-MNC-NS.jpg";
        String satNoProtUrl = "file://M42-crop-DDP-sat-noProt--0degCW-0.5x-MNC-NS.jpg";
        String satProtUrl = "file://M42-crop-DDP-sat-prot--0degCW-0.5x-MNC-NS.jpg";
        String con20Url = "file://M42-crop-DDP-sat-con20--0degCW-0.5x-MNC-NS.jpg";
        String hl30Url = "file://M42-crop-DDP-sat-con20-HL30--0degCW-0.5x-MNC-NS.jpg";
        String sharpUrl = "file://M42-crop-DDP-sat-con20-HL30-sharp10prot3--0degCW-0.5x-MNC-NS.jpg";
        String previewZoomButtonsUrl = "file://previewZoomButtons.jpg";
        String summaryUrl = "file://summaryPreview.jpg";
        // The context class loader resolves resource names from the class path root, which is why
        // the names passed to getResourceAsStream carry no leading slash.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Assigned only inside the putProperty call further down, so the table the document holds
        // and the table filled afterwards are the same object.
        Hashtable<URL, Image> imageCache;

        // image dimension customizing
        int B_W_ST_BA_CON_width = 541;
        // Width and height in pixels written into each two-image comparison row. Two images of 541
        // pixels sit side by side, each with 10 pixels of padding on every side, so one row is at
        // least 1122 pixels wide.
        int B_W_ST_BA_CON_height = 380;
        // The zoom buttons and summary images appear alone in their rows, so they get their own,
        // wider sizes: 1100 by 723 for the zoom image and 1100 by 774 for the summary.
        int zoom_width = 1100;
        int zoom_height = 723;
        int summary_width = 1100;
        int summary_height = 774;

        // read the images from the resources, the try-with block closes the streams

        try (InputStream stream = loader.getResourceAsStream("M42-crop-noStretch--0degCW-0.5x-MNC-NS.jpg")) {
            // ImageIO.read returns null when no installed reader recognises the data, so a null
            // image can come from that as well as from the IOException branch below.
            // try-with-resources closes the stream whether or not decoding succeeds.
            linearImage = ImageIO.read(stream);
        } catch (IOException e) {
            // A failed read is not reported here. The image simply stays null and the failure
            // shows up later, when the cache is filled.
            linearImage = null;
        }
        try (InputStream stream = loader.getResourceAsStream("M42-crop-black--0degCW-0.5x-MNC-NS.jpg")) {
            blackImage = ImageIO.read(stream);
        } catch (IOException e) {
            blackImage = null;
        }
        try (InputStream stream = loader.getResourceAsStream("M42-crop-DDP-black--0degCW-0.5x-MNC-NS.jpg")) {
            ddpBlackImage = ImageIO.read(stream);
        } catch (IOException e) {
            ddpBlackImage = null;
        }
        try (InputStream stream = loader.getResourceAsStream("M42-crop-DPP-noBlack--0degCW-0.5x-MNC-NS.jpg")) {
            dppNoBlackImage = ImageIO.read(stream);
        } catch (IOException e) {
            dppNoBlackImage = null;
        }
        try (InputStream stream = loader.getResourceAsStream("M42-crop-DDP-sat-noProt--0degCW-0.5x-MNC-NS.jpg")) {
            satNoProtImage = ImageIO.read(stream);
        } catch (IOException e) {
            satNoProtImage = null;
        }
        try (InputStream stream = loader.getResourceAsStream("M42-crop-DDP-sat-prot--0degCW-0.5x-MNC-NS.jpg")) {
            satProtImage = ImageIO.read(stream);
        } catch (IOException e) {
            satProtImage = null;
        }
        try (InputStream stream = loader.getResourceAsStream("M42-crop-DDP-sat-con20--0degCW-0.5x-MNC-NS.jpg")) {
            con20Image = ImageIO.read(stream);
        } catch (IOException e) {
            con20Image = null;
        }
        try (InputStream stream = loader.getResourceAsStream("M42-crop-DDP-sat-con20-HL30--0degCW-0.5x-MNC-NS.jpg")) {
            hl30Image = ImageIO.read(stream);
        } catch (IOException e) {
            hl30Image = null;
        }
        try (InputStream stream = loader.getResourceAsStream("M42-crop-DDP-sat-con20-HL30-sharp10prot3--0degCW-0.5x-MNC-NS.jpg")) {
            sharpImage = ImageIO.read(stream);
        } catch (IOException e) {
            sharpImage = null;
        }
        try (InputStream stream = loader.getResourceAsStream("previewZoomButtons.jpg")) {
            previewZoomButtonsImage = ImageIO.read(stream);
        } catch (IOException e) {
            previewZoomButtonsImage = null;
        }
        try (InputStream stream = loader.getResourceAsStream("summaryPreview.jpg")) {
            summaryImage = ImageIO.read(stream);
        } catch (IOException e) {
            summaryImage = null;
        }

        // A new JTextPane replaces any earlier one on the panel each time the worker runs. The
        // panel keeps the reference, and the scroll pane below uses it as its view.
        this.window.textPane = new JTextPane();
        // The content type must be set before setText so that the text is parsed as HTML by the
        // HTML editor kit rather than shown as plain text.
        this.window.textPane.setContentType("text/html");
        this.window.textPane.setMargin(new Insets(5, 5, 5, 5));
        // Read-only, because the pane only displays the help page.
        this.window.textPane.setEditable(false);
        this.window.textPane.setFont(AstroPixelProcessor.font);
        this.window.textPane.setBackground(Color.DARK_GRAY);
        // Light cyan foreground on the dark gray pane, the same colour that the HTML font tags
        // write as ccffff.
        this.window.textPane.setForeground(new Color(204, 255, 255));
        // The page repeats one pattern. Each topic is a table with a black background and 20
        // pixels of cell padding around a dark gray cell of text. Each comparison is a centred
        // table holding two img cells sized by the dimension variables. Several URLs appear in two
        // comparisons, as the "after" image of one pair and the "before" image of the next:
        // satProtUrl, con20Url and hl30Url each appear twice. The zoom and summary images sit
        // alone in their tables.
        this.window.textPane.setText(
                "<html>"
                        + "<body style=\"background-color:404040\">"
                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "Preview filter slider instructions:<br>"
                        + "<br>"
                        + "Why a preview filter?<br>"
                        + "<br>"
                        + "Ideally, we want to process linear data and only make the data non-linear in the final stages of data processing."
                        + " Linear data is the data that is recorded directly by the sensor of your camera without having applied any corrections"
                        + " to the data like a S-curve/log conversion. The purpose of applying such a conversion to the data is to match it"
                        + " to our eyes perception of the signal. A preview filter, enables us to keep working with linear data in a large part of"
                        + " our data processing, while having the possibility of previewing what the data looks like after such a conversion."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "Black (B) slider: adjust black point<br>"
                        + "<br>"
                        + "The black point plays a very important role in the stretching of the data. "
                        + "It can be really helpfull to see what kind of signal is in the data. "
                        + "The auto DDP stretch will set this for you to a suitable value, but you can easily fine tune the value using the zoom function of the slider. "
                        + "This setting is applied to the data before the DDP stretch."
                        + "<br>"
                        + "<br>"
                        + "Left image: the linear data without any adjustments."
                        + "<br>"
                        + "<br>"
                        + "Right image: the linear image with a modified black point. Notice that the image is darker now."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"
                        + "<center>" // start of center tag for center alignment of the images
                        + "<table style=\"background-color:#404040\" cellpadding=\"20\"><tr>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + linearUrl + "\" "
                        + "alt=\"linear image\" "
                        + "width=\"" + B_W_ST_BA_CON_width + "\" "
                        + "height=\"" + B_W_ST_BA_CON_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + blackUrl + "\" "
                        + "alt=\"image with adjusted black point\" "
                        + "width=\"" + B_W_ST_BA_CON_width + "\" "
                        + "height=\"" + B_W_ST_BA_CON_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "</td>"
                        + "</tr></table>"
                        + "</center>" // end of center tag for center alignment of the images

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "White (W) slider: adjust white point<br>"
                        + "<br>"
                        + "For light frames, you should always keep this at the maximum of the slider, otherwise you will compress the dynamic"
                        + " range of the data and most likely increase the amount of burnt out stars. This setting is applied to the data before the"
                        + " DDP stretch and can be usefull when investigating other frame types, like flat, dark and/or bias frames"
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "Gamma (G) slider: adjust gamma correction<br>"
                        + "<br>"
                        + "For stretching light frames with DDP, it's best to leave the gamma at 1. This setting is applied to the data before the DDP stretch."
                        + "The setting of 1 (default) will not alter the data. Adjusting the gamma can be usefull when investigating other frame types like flat "
                        + "(especially), dark, and/or bias frames. The reset button will reset the gamma value to 1.0."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "DDP selectbox, DDP = Digital Development Process<br>"
                        + "<br>"
                        + "All sliders below this checkbox are DDP sliders. The black, white and gamma sliders are not part of DDP and they are always applied as part "
                        + "of the image preview before the DDP stretch is applied to the data. Usually, only the black point is altered before the DDP stretch, so in that case the "
                        + "DDP sliders are applied to linear data that is only black point corrected to start with."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "auto DDP selectbox<br>"
                        + "<br>"
                        + "If you load a new frame by selecting one in the file list window or by using one of the image viewer modes, an auto DDP stretch "
                        + "will be applied on the frame. The auto DPP stretch will adjust the <br>"
                        + "<br>"
                        + "- black(B) point,<br>"
                        + "- DDP stretch(ST)<br>"
                        + "- DDP base(BA)<br>"
                        + "<br>"
                        + " values. The gamma(G) is set at 1 and the white(W) point is set at the maximum of the data range."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "saturation selectbox, for HSL color saturation<br>"
                        + "<br>"
                        + " If you enable saturation, you can adjust the amount of saturation with the"
                        + "< saturation(SAT) slider and you can protect the sky background with the"
                        + " sat. threshold(SAT. TH) slider"
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "Auto DDP modes<br>"
                        + "<br>"
                        + "The automatic DDP consists of 3 parameters:<br>"
                        + "<br>"
                        + "DDP Strength (ST):<br>"
                        + "-20% BG, targets background at 20% of the dynamic range<br>"
                        + "-15% BG, targets background at 15% of the dynamic range<br>"
                        + "-10% BG, targets background at 10% of the dynamic range<br>"
                        + "<br>"
                        + "DDP base (BA): use a base pedestal of 2,5% of the dynamic range or not.<br>"
                        + "<br>"
                        + "Black Point (B):<br>"
                        + "Together with the DDP strength, this determines the width of the histogram on the left hand side of the histogram peak<br>"
                        + "-3 sigma, gives a wider histogram and stronger stretch.<br>"
                        + "-5 sigma, gives a narrower histogram and weaker stretch."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "DDP Strength (ST): adjust DDP stretch<br>"
                        + "<br>"
                        + "The lower the value, the stronger the stretch. The auto DPP stretch will set this to a suitable value, but you can easily finetune this with the zoom function "
                        + "of the slider. <br>"
                        + "<br>"
                        + "Left image: the linear data stretched with DDP but without the black point corrected.<br>"
                        + "<br>"
                        + "Right image: the linear data stretched with DDP with the black point corrected using one of the auto DPP settings. Notice that we now have "
                        + "a good impression of the signal in the data, so the black point plays a vital role in stretching the data. Both images had the same ST & BA values "
                        + "applied for the DPP Strength and Base."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"
                        + "<center>" // start of center tag for center alignment of the images
                        + "<table style=\"background-color:#404040\" cellpadding=\"20\"><tr>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + dppNoBlackUrl + "\" "
                        + "alt=\"linear image\" "
                        + "width=\"" + B_W_ST_BA_CON_width + "\" "
                        + "height=\"" + B_W_ST_BA_CON_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + ddpBlackUrl + "\" "
                        + "alt=\"image with adjusted black point\" "
                        + "width=\"" + B_W_ST_BA_CON_width + "\" "
                        + "height=\"" + B_W_ST_BA_CON_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "</td>"
                        + "</tr></table>"
                        + "</center>" // end of center tag for center alignment of the images

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "DDP Base (BA): adjust DDP base level<br>"
                        + "<br>"
                        + "Setting a base level will help in showing faint signals. The downside, however, is a slight loss of contrast. Normal values are 1-5% of the"
                        + " data range. So for a data range of 65535 (16bits), 2,5% would be 1638."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "DDP Saturation (SAT): adjust DDP saturation<br>"
                        + "<br>"
                        + "This is a saturation percentage. Normal values are in the range of 10-30% depending on the initial colour saturation of the data. Star cores that "
                        + "already have very high saturation are protected automatically. Only applicable to colour data and if the saturation checkbox is enabled."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "DDP Saturation Threshold (SAT.TH): adjust DDP saturation background protection threshold<br>"
                        + "<br>"
                        + "This is a percentage of the data range. If your background (peak of the histogram) is at 15% of the histogram, you will protect the background by"
                        + " setting this value a bit higher than 15%, for instance at 20%. This slider is very usefull to apply saturation to nebula, galaxies and stars, while"
                        + " preventing the injection of unwanted chromatic noise into the background. Only applicable to colour data and if the saturation checkbox is enabled.<br>"
                        + "<br>"
                        + "Left image: the linear data stretched with auto DDP and saturation SAT at 20% and the threshold SAT.TH at 0%<br>"
                        + "<br>"
                        + "Right image: the linear data stretched with auto DDP and saturation SAT at 20% and the threshold SAT.TH at 25%, notice that the main object and the "
                        + "brights stars have the same color saturation, but that the background is more neutral by having prevented the injection of saturation in the low light "
                        + "areas of the image.</font>"
                        + "</td>"
                        + "</tr></table>"
                        + "<center>" // start of center tag for center alignment of the images
                        + "<table style=\"background-color:#404040\" cellpadding=\"20\"><tr>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + satNoProtUrl + "\" "
                        + "alt=\"linear image\" "
                        + "width=\"" + B_W_ST_BA_CON_width + "\" "
                        + "height=\"" + B_W_ST_BA_CON_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + satProtUrl + "\" "
                        + "alt=\"image with adjusted black point\" "
                        + "width=\"" + B_W_ST_BA_CON_width + "\" "
                        + "height=\"" + B_W_ST_BA_CON_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "</td>"
                        + "</tr></table>"
                        + "</center>" // end of center tag for center alignment of the images

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "DDP Contrast (CON): adjust DDP contrast<br>"
                        + "<br>"
                        + "This enhances contrast, with protection for the lowlights and highlights in the frame<br>"
                        + "<br>"
                        + "Normal values are around 10-25% of the data range. If you apply contrast, try to use the highlights HL slider as well to protect the highlights"
                        + " and reduce the star sizes. Usually you will need to adjust the black point as well, with increased contrast, the black point should be lowered"
                        + " to have the same background values.<br>"
                        + "<br>"
                        + "Left image: linear image with auto DPP and saturation with background protection.<br>"
                        + "<br>"
                        + "Right image, same image with increased contrast. Notice that illumination differences stand out more, but also that the core of M42 is more saturated"
                        + " and that the bright stars are bigger."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"
                        + "<center>" // start of center tag for center alignment of the images
                        + "<table style=\"background-color:#404040\" cellpadding=\"20\"><tr>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + satProtUrl + "\" "
                        + "alt=\"linear image\" "
                        + "width=\"" + B_W_ST_BA_CON_width + "\" "
                        + "height=\"" + B_W_ST_BA_CON_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + con20Url + "\" "
                        + "alt=\"image with adjusted black point\" "
                        + "width=\"" + B_W_ST_BA_CON_width + "\" "
                        + "height=\"" + B_W_ST_BA_CON_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "</td>"
                        + "</tr></table>"
                        + "</center>" // end of center tag for center alignment of the images

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "DDP HighLights (HL): protect DDP HighLights<br>"
                        + "<br>"
                        + "Setting a value higher than 0 will reduce the strength of the stretch in the highlights. The effects are that star cores and very bright nebula are"
                        + " less saturated and that bright stars are reduced significantly in size. Normal values are between 0 - 50. Higher values can be needed in case of "
                        + "very low ST values, meaning very strong stretches.<br>"
                        + "<br>"
                        + "Left image: linear image with auto DPP, saturation with background protection and increased contrast.<br>"
                        + "<br>"
                        + "Right image: same image but with a HL setting of 30. Notice that the core of M42 is much less saturated and that the bright stars"
                        + " are less saturated and significantly smaller in size."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"
                        + "<center>" // start of center tag for center alignment of the images
                        + "<table style=\"background-color:#404040\" cellpadding=\"20\"><tr>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + con20Url + "\" "
                        + "alt=\"linear image\" "
                        + "width=\"" + B_W_ST_BA_CON_width + "\" "
                        + "height=\"" + B_W_ST_BA_CON_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + hl30Url + "\" "
                        + "alt=\"image with adjusted black point\" "
                        + "width=\"" + B_W_ST_BA_CON_width + "\" "
                        + "height=\"" + B_W_ST_BA_CON_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "</td>"
                        + "</tr></table>"
                        + "</center>" // end of center tag for center alignment of the images

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "DDP sharpen (SHARP): increase DPP sharpness with edge emphasis<br>"
                        + "<br>"
                        + "The DDP sharpen algorithm is similar to unsharp masking using a gaussian blurred layer of the data. The value of the slider corresponds to the Full Width"
                        + " at Half Maximum (FWHM) radius in pixels of the gaussian convolution kernel that is used to blur the data. A good setting normally corresponds to the FWHM"
                        + " value of your stars, so in most cases, a value between 2-5 is fine. Use this slider in combination with the DDP PROTECT slider to prevent artefacts around the stars "
                        + "while sharpening."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "DDP star protect (PROTECT): adjust DDP sharpen star protection<br>"
                        + "<br>"
                        + "Normal values to protect stars with Full Width at Half Maximum (FWHM) values of 2-5 pixels are 2-5%, with higher percentages, you'll start to see artefacts"
                        + " around the stars. The star protection is very usefull to efficiently sharpen nebula and galaxy details, while preventing artefacts around the stars from increased"
                        + " sharpening.<br>"
                        + "<br>"
                        + "Left image: linear image with auto DPP, saturation with background protection, increased contrast and highlight protection.<br>"
                        + "<br>"
                        + "Right image: same image with 10 pixels sharpening (SHARP) and 3% star protection (PROTECT).Notice that stars don't have sharpening atrefacts"
                        + " while the nebula have increased sharpness and more visual details."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"

                        + "<center>" // start of center tag for center alignment of the images
                        + "<table style=\"background-color:#404040\" cellpadding=\"20\"><tr>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + hl30Url + "\" "
                        + "alt=\"linear image\" "
                        + "width=\"" + B_W_ST_BA_CON_width + "\" "
                        + "height=\"" + B_W_ST_BA_CON_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + sharpUrl + "\" "
                        + "alt=\"image with adjusted black point\" "
                        + "width=\"" + B_W_ST_BA_CON_width + "\" "
                        + "height=\"" + B_W_ST_BA_CON_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "</td>"
                        + "</tr></table>"
                        + "</center>" // end of center tag for center alignment of the images

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "Zoom in/out buttons<br>"
                        + "<br>"
                        + "5 sliders, (B, W, ST, BA & CON) act on the whole data range. To be able to adjust the sliders with high precision you can zoom-in (or zoom-out) on "
                        + "the data range. For 8 bits data this is probably not needed, but for 16bits data it becomes usefull, since we have 65536 values from 0 to 65535."
                        + " In the case of 32bits Float data, it becomes a must to be able to do this. Using the zoom-in function enables you to adjust the sliders position with a"
                        + " precision of 1/1,000,000. Each zoom step, zooms-in/out with a a factor of 2^4 = 16 and there are 4 steps at the most. Zooming stops if the visible range "
                        + "of the slider is 16 steps. So this means for 32 bits data, that you can zoom in 4 times with a factor of 16 (16^4 = 65536), that's a factor of 65536. "
                        + "This enables you to adjust the sliders with high precision in case of 32bits data like light frame integrations/stacks.<br>"
                        + "<br>"
                        + "The zoombuttons are the buttons to the left and right side of the 5 sliders and will have numbers of 1 to 4. By default the zooming is at step 2. So that's zoomed in "
                        + "with a factor of 16. If you click on the right side button, you will zoom-in. Clickin on the left side button will zoom-out."
                        + "If you click on the number 1, you will be totally zoomed-out. If you click on 4, you will be zoomed-in as far as you can."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"
                        + "<center>" // start of center tag for center alignment of the images
                        + "<table style=\"background-color:#404040\" cellpadding=\"20\"><tr>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + previewZoomButtonsUrl + "\" "
                        + "alt=\"linear image\" "
                        + "width=\"" + zoom_width + "\" "
                        + "height=\"" + zoom_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "</td>"
                        + "</tr></table>"
                        + "</center>" // end of center tag for center alignment of the images

                        + "<table style=\"background-color:#000000\" cellpadding=\"20\"><tr>"
                        + "<td bgcolor=\"#404040\">"
                        + "<font face=\"arial\"  color=\"ccffff\" size=\"5\">"
                        + "Image credits: data is courtesy of Alex Morgan, shot with a Nikon D810a and a William Optics Star 71 APO, 4,5 hours of total exposure time. "
                        + "All images shown in these instructions are either the linear data or a stretch of that linear data. So all images are created from one single linear "
                        + "integration frame, shown differently, using the preview filter.<br>"
                        + "<br>"
                        + "From the linear integration frame we can clearly see that the core of M42, The Orion Nebula, is overexposed in this data. This can't be corrected by"
                        + " the preview filter. A solution to this would be to add shorter exposures to the integration.<br>"
                        + "<br>"
                        + "Summary, from top left to bottom right: linear data, black point adjusted, DDP stretch without black point adjusted, DDP stretch with black point adjusted, "
                        + "same with saturation without background protection, same with background protection, same with added contrast, same with highlight protection, same "
                        + "with sharpening with star protection."
                        + "</font>"
                        + "</td>"
                        + "</tr></table>"

                        + "<center>" // start of center tag for center alignment of the images
                        + "<table style=\"background-color:#404040\" cellpadding=\"20\"><tr>"
                        + "<td style=\"padding: 10px 10px 10px 10px;\" bgcolor=\"#404040\"><img src=\""
                        + summaryUrl + "\" "
                        + "alt=\"linear image\" "
                        + "width=\"" + summary_width + "\" "
                        + "height=\"" + summary_height + "\" "
                        + "style=\"display: block;\" /></td>"
                        + "</td>"
                        + "</tr></table>"
                        + "</center>" // end of center tag for center alignment of the images

                        + "</body>"
                        + "</html>"
        );
        // Swing's HTML image view looks up the document property named imageCache as a map from
        // URL to Image. An img tag whose src URL is a key gets that Image instead of loading the
        // URL. The empty table is installed first and filled below through the same reference.
        this.window.textPane.getDocument().putProperty("imageCache", imageCache = new Hashtable<>());

        // All eleven puts share one try block, so the first failing put ends the block and the
        // entries after it are not stored.
        try {
            // A missing image gives a null pointer exception, which is reported below,
            // so we don't check it in an if statement.
            imageCache.put(new URI(linearUrl).toURL(), linearImage);
            // Each key is built as new URI(string).toURL() from the same string used in the img
            // src, so it matches the URL the HTML view builds for that tag. Hashtable refuses null
            // values with a NullPointerException, which is how a null image ends up in the general
            // catch below.
            imageCache.put(new URI(blackUrl).toURL(), blackImage);
            imageCache.put(new URI(dppNoBlackUrl).toURL(), dppNoBlackImage);
            imageCache.put(new URI(ddpBlackUrl).toURL(), ddpBlackImage);
            imageCache.put(new URI(satNoProtUrl).toURL(), satNoProtImage);
            imageCache.put(new URI(satProtUrl).toURL(), satProtImage);
            imageCache.put(new URI(con20Url).toURL(), con20Image);
            imageCache.put(new URI(hl30Url).toURL(), hl30Image);
            imageCache.put(new URI(sharpUrl).toURL(), sharpImage);
            imageCache.put(new URI(previewZoomButtonsUrl).toURL(), previewZoomButtonsImage);
            imageCache.put(new URI(summaryUrl).toURL(), summaryImage);
        } catch (MalformedURLException e) {
            // toURL throws this when the scheme has no URL protocol handler. The message goes to
            // the console panel and the page keeps working without images.
            ConsolePanel.writeLine("PreviewFilterHelpWindow: Malformed URL Exception, can not load images into cache...");
        } catch (URISyntaxException e) {
            // Thrown by the URI constructor when one of the strings is not valid URI syntax. Only
            // a console line is written, and the worker carries on.
            ConsolePanel.writeLine("PreviewFilterHelpWindow: URI Syntax Exception, can not load images into cache...");
        } catch (Exception e) {
            // Catches everything else, including the NullPointerException from putting a null
            // image. If the exception has no message, the text contains the word null.
            ConsolePanel.writeLine("PreviewFilterHelpWindow: encountered Exception: " + e.getMessage() + ": can not load images into cache...");
        }

        // Button under the page. Its action events carry the command string "close", which the
        // listener can read back with getActionCommand.
        this.window.closeButton = new JButton("close");
        this.window.closeButton.setActionCommand("close");
        this.window.closeButton.setFont(AstroPixelProcessor.font);

        // Scroll pane that wraps the text pane, since the page is taller and may be wider than the
        // panel.
        this.window.scrollPane = new JScrollPane();
        // scrollbars depend on the window size, since the screen may be smaller than the textPane
        this.window.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        this.window.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // Scrolls 16 pixels per unit step, so wheel and arrow scrolling move through the long page
        // in larger steps.
        this.window.scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        this.window.scrollPane.setBackground(Color.DARK_GRAY);
        // Sets the text pane as the view, so the pane scrolls inside the viewport instead of being
        // added to the panel directly.
        this.window.scrollPane.setViewportView(this.window.textPane);

        // The close button's clicks go to the help panel itself (the stretch panel's previewPanel). That same
        // object gets its layout and background reset below, on every run.
        this.window.closeButton.addActionListener(this.window);

        // setting panel properties
        this.window.setLayout(new GridBagLayout());
        // Background shown around the grid cells, matching the text pane and scroll pane.
        this.window.setBackground(Color.DARK_GRAY);

        // adding sub components to main content panel with appropriate constraints
        GridBagConstraints constraints = new GridBagConstraints();

        // Row 0 holds the scroll pane. Weights of 1 on both axes give it all the extra space when
        // the panel grows, and fill BOTH stretches it to its cell.
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 1;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.fill = GridBagConstraints.BOTH;

        // Adds the scroll pane with the row 0 constraints. The GridBagLayout keeps its own copy of
        // them, so the object can be dropped afterwards.
        window.add(this.window.scrollPane, constraints);
        constraints = null;
        // A fresh GridBagConstraints starts with weights of 0, so the button row does not share
        // the extra space given to the scroll pane.
        constraints = new GridBagConstraints();

        // Row 1 holds the close button. With zero weight it keeps its preferred height, and fill
        // BOTH stretches it across the full width of the column.
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.BOTH;

        // The button is added last, so it sits below the scroll pane in row 1.
        window.add(this.window.closeButton, constraints);
        constraints = null;

        // Void result. The work is done through the side effects on the panel.
        return null;
    }

    /**
     * SwingWorker runs this on the event dispatch thread after doInBackground ends or the worker
     * is cancelled. get() rethrows any exception from the background step wrapped in an
     * ExecutionException, which is shown in an error dialog. Interruption and cancellation are
     * ignored. The ShowFrameTask is queued in every case, including after an error.
     */
    @Override
    public void done() {
        // get() here does not block, because done runs only once the background step has finished.
        // It is called only to bring out any exception that step threw.
        try {
            get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
            // Shows the wrapped exception in the module error dialog, labelled with this help
            // window's name.
            ModuleErrorDialog.showModuleError(e, new String("PreviewFilterHelpWindow"));
        } catch (CancellationException e) {
        }
        // invokeLater queues the task to run after the current event, with this worker as its
        // argument, even though done already runs on the event thread.
        SwingUtilities.invokeLater(new ShowFrameTask(this));
    }

}
