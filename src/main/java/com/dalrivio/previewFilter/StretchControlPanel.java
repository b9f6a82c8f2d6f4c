/*
 * Builds the Swing panel of stretch settings for a preview image and turns its slider positions
 * into the numbers the preview code reads through the getters. The constructor creates every
 * slider first, then lays out one of two control sets: the adaptive layout when useDDP is true,
 * otherwise a general layout with black, white and gamma levels. Each slider it shows is paired
 * with a text field whose Enter handler parses, clamps and writes the value back to the slider,
 * and each slider also gets a change listener built with its field. The static instance, imageFile
 * and settingsLocked fields are shared with startPreviewTask, which copies range limits and
 * resubmits a PreviewFilter to the primary executor.
 */
package com.dalrivio.previewFilter;

import com.dalrivio.applicationStartup.ApplicationStartupWorker;
import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.deepSky.MainWindow;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * A {@code StretchControlPanel} holds the stretch settings: several {@code JSlider}s,
 * each paired with a {@code JTextField}, as well as labels.
 * 
 * The text fields and slider positions are synchronized whenever one changes.
 *
 * @see #settingsLocked
 */

public class StretchControlPanel extends JPanel {

	public static ProcessActionListener deepSkyStretcher;
	
	/** While {@code true}, {@link #startPreviewTask()} does nothing. */
	public static boolean settingsLocked = true;
	
	/** The most recently constructed StretchControlPanel instance */
	public static StretchControlPanel instance;

	/** The preview filter instructions window, opened by the help button */
	public com.dalrivio.tools.FilterPreviewPanel previewPanel;
	
	public static final double noStretchAped = 1000000000.0;

	/** The default background level slider value, 
	 * default is {@value}
	 */
	public static final int defaultBackgroundValue = 200;
	
	/** The default signal width slider value,
	 *	default is {@value}
	 */
	public static final int defaultSignalWidthValue = 30;
	
	/** The default highlight protection value 
	 * default is {@value}
	 */
	public static final int defaultHighlightProtection = 0;
	
	/** The default contrast enhancement value 
	 * default is {@value}
	 */
	public static final int defaultContrast = 0;
	
	/** The default color saturation value 
	 * default is {@value}
	 */
	public static final int defaultColorSaturation = 0;
	
	/** The default color saturation threshold (cutoff) value  
	 * default is {@value}
	 */
	public static final int defaultColorSaturationThreshold = 200;
	
	/** The default value for the detail scale slider, 
	 * default is {@value}
	 */
	public static final int defaultDetailScale = 0;
	
	/** The default value for the StarProtection scale 
	 * default is {@value}
	 */
	public static final int defaultStarProtection = 1000;
	
	/** The default value for the ColorPreservingFactor scale, = {@value}  */
	public static final int defaultColorPreservingFactor = 250;
	
	/** The default background level value for special frames, = {@value} */
	public static final int defaultBackgroundValueSpecialFrame = 200;
	
	/** The default signal width value for special frames, = {@value} */
	public static final int defaultSignalWidthValueSpecialFrame = 30;
	
	/** The default highlight protection value for special frames, = {@value} */
	public static final int defaultHighlightProtectionSpecialFrame = 0;
	
	/** The default contrast value for special frames, = {@value} */
	public static final int defaultContrastSpecialFrame = 0;
	
	/** The default color saturation value for special frames, = {@value} */
	public static final int defaultColorSaturationSpecialFrame = 0;
	
	/** The default color saturation threshold (cutoff) value for special frames, = {@value} */
	public static final int defaultColorSaturationThresholdSpecialFrame = 0;
	
	/** The default detail scale value for special frames, = {@value} */
	public static final int defaultDetailScaleSpecialFrame = 0;
	
	/** The default value for the StarProtection scale 
	 * default is {@value}
	 */
	public static final int defaultStarProtectionSpecialFrame = 1000;
	
	/** The default value for the ColorPreservingFactor scale, = {@value}  */
	public static final int defaultColorPreservingFactorSpecialFrame = 1000;
	
	
	
	/** the gamma slider position giving the lowest gamma (0.1)
	 * <br>
	 * default is {@value}
	 */
	private static final int gammaMin = 3000;
	
	/** the gamma slider position giving the highest gamma (10.0)
	 * <br>
	 * default is {@value}
	 */
	private static final int gammaMax = 1000;

	
	/**
	 * By getGamma's formula this position gives 10 to the power (4000 - 2000) / 1000 = 2, divided
	 * by 100, a gamma of exactly 1.0. Positions below it give gammas above 1.0 and positions above
	 * it give gammas below 1.0, down to 0.1 at 3000.
	 */
	public static final int GammaSliderBase = 2000;
	
	/** The image file being stretched */
	public static File imageFile;
	/** the slider for modifying the gamma-correction (middle-tone stretch)
	 * value of the preview image <br>
	 * <br>
	 * The gamma is 10 raised to a power given by the slider position, divided by 100.*/
	public JSlider gammaSlider;
	
	/** scaling for float precision for custom slider intervals */
	public static final double floatCorrector = 10000.0;
	
	/** the UI slider for the black level of the preview image*/
	public JSlider blackSlider;
	
	/** the level corresponding to one step of the blackSlider */
	public double blackScale;
	
	/** the UI slider for the white level of the preview image*/
	public JSlider whiteSlider;
	
	/** the level corresponding to one step of the whiteSlider */
	public double whiteScale;
	
	/**
	 * Range 10..750, set in the constructor. Its text field shows position / 10 as a percent,
	 * while getBackgroundLevel returns position / 1000, so position 200 reads 20.0 in the field
	 * and 0.2 from the getter. The slider is added to the panel only in the adaptive layout,
	 * though it exists in both.
	 */
	public JSlider backgroundSlider;
	
	/**
	 * Range 10..100. Both the field and getSignalWidth divide the position by 10, so position 30
	 * reads 3.0 in each. Added to the panel only in the adaptive layout.
	 */
	public JSlider signalWidthSlider;
	
	/**
	 * Range 0..750. The field shows position / 10 as a percent, but getContrast returns the raw
	 * position, so position 250 reads 25.0 in the field and 250.0 from the getter. Shown in both
	 * layouts, on different grid rows.
	 */
	public JSlider contrastSlider;
	
	/**
	 * Range 0..1000, so the field spans 0.0 to 100.0 percent and getHighlightProtection returns
	 * position / 1000, from 0.0 to 1.0. The slider is placed on the panel only in the adaptive
	 * layout.
	 */
	public JSlider highlightProtectionSlider;
	
	/**
	 * Range 0..1000. The field shows position / 10 and getColorPreservation returns position /
	 * 1000, so position 250 reads 25.0 in the field and 0.25 from the getter. Shown in both
	 * layouts.
	 */
	public JSlider colorPreservationSlider;
	
	/**
	 * Range 0..750, which caps the field at 75.0 percent and getSaturation at 0.75. Shown in both
	 * layouts.
	 */
	public JSlider saturationSlider;
	
	/**
	 * Range 0..750 like saturation, and getBackgroundThreshold returns position / 1000. The
	 * adaptive layout labels it background threshold and the general layout lowlight protection,
	 * with a different change listener class in each.
	 */
	public JSlider backgroundThresholdSlider;

	/**
	 * Range 0..1000. The field and getDetailScale both divide by 10, so the value runs from 0.0 to
	 * 100.0 in steps of 0.1. Shown in both layouts.
	 */
	public JSlider detailScaleSlider;
	
	/**
	 * Range 0..1000, and getStarProtection returns position / 1000, so the default constant of
	 * 1000 gives 1.0. Shown in both layouts.
	 */
	public JSlider starProtectionSlider;
	/** Generic padding insets for components of the sub-menu
	 * 
	 */
	private static final Insets paddingInsets = new Insets(4, 4, 4, 4);
	
	private static final long serialVersionUID = 1L;
	
	
	/** Number format with one decimal */
	private final NumberFormat oneDecimalFormat = new DecimalFormat("00.0");
	
	/** Number format with two decimals, used for the gamma field */
	final NumberFormat twoDecimalFormat =  new DecimalFormat("00.00");
	
	/** Three digit number format, used for levels in mode 0 */
	final NumberFormat threeDigitFormat =  new DecimalFormat("000");
	
	/** Five digit number format, used for levels in modes 1 and 2 */
	final NumberFormat fiveDigitFormat =  new DecimalFormat("00000");
	
	/** Base value used for scaling the black and white sliders.
	 * In modes 0, 1 and 2 it is the slider maximum, in mode 4
	 * the slider range 0..10000 is scaled to it.
	 */
	private final double baseValue;
	
	/** the minimum value of the {blackSlider} */
	double blackMinimum;
	
	/** the maximum value of the {blackSlider} */
	double blackMaximum;
	
	/** the minimum value of the {whiteSlider} */
	double whiteMinimum;
	
	/** the maximum value of the {whiteSlider} */
	double whiteMaximum;
	
	/** Label showing the black level in the adaptive stretch layout */
	protected static JLabel backgroundLevelLabel = new JLabel("0");
		
	/** Stretching mode; modes 0, 1, 2 and 4 select how the black and
	 * white sliders are scaled and formatted
	 */
	private final int stretchMode;
	
	/** Toggle button selecting the adaptive deep sky stretch */
	public JToggleButton adaptiveDeepSkyButton;
	
	/**
	 * Created near the end of the constructor and shared by both stretch toggle buttons. It is
	 * kept in a field so release can pass the same instance to removeActionListener.
	 */
	private DDPToggleListener stretchModeListener;


	
	/** Builds the stretch settings panel
	 * 
	 * @param aperValue the value for the baseValue field
	 * @param blackValue the initial value of the black level
	 * @param whiteValue the initial value of the white level
	 * @param mode the stretch mode
	 * @param fitsHeaderUnit the text of the unit label
	 */
	public StretchControlPanel(File fitsFile, boolean useDDP, double aperValue, double gammaValue,
		double blackNormal, double whiteNormal, int backgroundValue, int signalWidthValue,
		double highlightProtectionValue, int colorPreservationValue, int saturationValue,
		int backgroundThreshold, int detailScaleValue, int starProtectionValue, double contrastValue, 
		int mode, String fitsHeaderUnit)	{
			
		// The static instance is assigned before anything else because the initial black and
		// white field text below reads levels through instance rather than this.
		instance = this;
		
		// Static, so all panels share one image file and each construction replaces it.
		// startPreviewTask reads it on every call, and the toggle listener created at the end of
		// this constructor is given its value at that point.
		StretchControlPanel.imageFile = fitsFile;
		
		// Fixed for the panel's lifetime. The constructor and the black and white field handlers
		// branch on it to pick slider scaling and number format; modes 1 and 2 are always treated
		// alike.
		stretchMode = mode;
		
		// In modes 0, 1 and 2 this becomes the black and white slider maximum after truncation to
		// int, and in mode 4 it is the level reached at slider position 10000.
		baseValue = aperValue;
		// All twelve fields are created before the layout branch. The Enter handlers below capture
		// them as effectively final locals, and only the fields that belong to the chosen layout
		// are added to the panel.
		JTextField backgroundField = new JTextField();
		JTextField signalWidthField = new JTextField();
		JTextField highlightProtectionField = new JTextField();
		JTextField contrastField = new JTextField();
		JTextField saturationField = new JTextField();
		JTextField colorPreservationField = new JTextField();
		JTextField backgroundThresholdField = new JTextField();
		JTextField detailScaleField = new JTextField();
		JTextField starProtectionField = new JTextField();
		JTextField blackTextField = new JTextField();
		JTextField whiteTextField = new JTextField();
		JTextField gammaField = new JTextField();

		// Modes 0, 1 and 2 map one slider step to one level, so the slider spans 0 to baseValue
		// truncated to int. Mode 4 instead fixes the slider at 0..10000 and scales each step by
		// blackScale. Any other mode value creates no black slider here and no white slider below.
		if (stretchMode == 0)	{
			/* one slider step per level */
			blackScale = 1;
			blackMinimum = 0;
			blackMaximum = (int) aperValue;

			// The JSlider constructor rejects an initial value outside its range with
			// IllegalArgumentException, so blackNormal must lie within 0..(int) aperValue. It is
			// truncated first, so 12.9 starts the slider at 12.
			blackSlider = new JSlider(JSlider.HORIZONTAL, (int) blackMinimum,
					(int) blackMaximum, (int)blackNormal);
			
			// The pattern pads to at least three digits, so level 7 shows as 007; levels above 999
			// keep all their digits.
			blackTextField.setText(threeDigitFormat.format(blackSlider.getValue()));
		} else if (stretchMode == 1 | stretchMode == 2) {
			/* 	same scaling as mode 0 
			 */
			blackScale = 1;
			blackMinimum = 0;
			blackMaximum = (int) aperValue;
			
			blackSlider= new JSlider(JSlider.HORIZONTAL, (int) blackMinimum,
					(int) blackMaximum, (int)blackNormal);
			
			// Modes 1 and 2 differ from mode 0 only in padding to five digits, so level 1234 shows
			// as 01234 and level 7 as 00007.
			blackTextField.setText(fiveDigitFormat.format(blackSlider.getValue()));
			
		} else if (stretchMode == 4) {
			// Example: baseValue 1.0 gives a step of 0.0001, and blackNormal 0.05 divides to
			// position 500. The division is rounded to the nearest step rather than truncated,
			// unlike the other modes.
			blackScale = aperValue / 10000.0;
			blackMinimum = 0;
			blackMaximum = 10000;
			blackSlider= new JSlider(JSlider.HORIZONTAL, (int) blackMinimum,
					(int) blackMaximum, (int)(Math.round(blackNormal / blackScale)));
			
			// The field shows the level, position times blackScale, rather than the slider
			// position; position 500 with step 0.0001 hands 0.05 to levelFormat.
			blackTextField.setText(AstroPixelProcessor.levelFormat.format(blackSlider.getValue() 
					* blackScale));
		}

		/* Set white slider */
		if (stretchMode == 0)	{
			/* one slider step per level */
			whiteScale = 1;
			whiteMinimum = 0;
			whiteMaximum = (int) aperValue;

			// Same scaling as the black slider in mode 0: one level per step over 0..(int)
			// aperValue, and whiteNormal must fall in that range for the JSlider constructor to
			// accept it.
			whiteSlider = new JSlider(JSlider.HORIZONTAL, (int) whiteMinimum,
					(int) whiteMaximum, (int)whiteNormal);
			
			whiteTextField.setText(threeDigitFormat.format(whiteSlider.getValue()));
		} else if (stretchMode == 1 | stretchMode == 2) {
			/* 	same scaling as mode 0 
			 */
			whiteScale = 1;
			whiteMinimum = 0;
			whiteMaximum = (int) aperValue;
			
			whiteSlider= new JSlider(JSlider.HORIZONTAL, (int) whiteMinimum,
					(int) whiteMaximum, (int)whiteNormal);
			
			whiteTextField.setText(fiveDigitFormat.format(whiteSlider.getValue()));
			
		} else if (stretchMode == 4) {
			// Mode 4 uses the same step as the black slider, so both sliders share one level
			// scale. With baseValue 65535 a step is 6.5535, and whiteNormal 65535 lands on
			// position 10000, the slider maximum.
			whiteScale = aperValue / 10000.0;
			whiteMinimum = 0;
			whiteMaximum = 10000;
			whiteSlider= new JSlider(JSlider.HORIZONTAL, (int) whiteMinimum,
					(int) whiteMaximum, (int)(Math.round(whiteNormal / whiteScale)));
			
			whiteTextField.setText(AstroPixelProcessor.levelFormat.format(whiteSlider.getValue() 
					* whiteScale));
		}

		
		
		
		/* Reset Button */
		JButton button = new JButton("RESET");
		/* Gamma Parameter Slider */
		gammaSlider = new JSlider(JSlider.HORIZONTAL, 1000, 3000, (int) gammaValue);
		
		adaptiveDeepSkyButton = new JToggleButton("Adaptive Deep Sky Stretch");
		JToggleButton generalButton = new JToggleButton("General Levels Stretch");
		// The group keeps the two toggles mutually exclusive, so selecting one deselects the
		// other.
		ButtonGroup genericRadioButtonGroup = new ButtonGroup();	
		
		genericRadioButtonGroup.add(adaptiveDeepSkyButton);	
		genericRadioButtonGroup.add(generalButton);	
		
		// Both toggles start with the same colors; the one left unselected is given a partly
		// transparent foreground at the end of the constructor.
		adaptiveDeepSkyButton.setForeground(new Color(204, 255, 255));
		adaptiveDeepSkyButton.setFont(AstroPixelProcessor.toggleFont);
		adaptiveDeepSkyButton.setBackground(Color.black);
		
		generalButton.setForeground(new Color(204, 255, 255));
		generalButton.setFont(AstroPixelProcessor.toggleFont);
		generalButton.setBackground(Color.black);
		
		
		/* initialize background slider */
		int backgroundSliderMinimum = 10;
		// These bounds are effectively final locals so the Enter handlers can clamp typed text
		// against the same range the slider was built with. backgroundValue must lie within
		// 10..750, and each slider below likewise needs its initial value inside its own range, or
		// its constructor throws IllegalArgumentException.
		int backgroundSliderMaximum = 750;
		backgroundSlider = new JSlider(JSlider.HORIZONTAL, backgroundSliderMinimum , 
				backgroundSliderMaximum ,
				backgroundValue);
		
		int	signalWidthSliderMinimum = 10;
		int signalWidthSliderMaximum = 100;
		signalWidthSlider = new JSlider(JSlider.HORIZONTAL, signalWidthSliderMinimum , 
				signalWidthSliderMaximum,
				signalWidthValue);
		
		int highlightProtectionMinimum = 0;
		int highlightProtectionMaximum = 1000;
		// The double value is truncated toward zero, so 12.9 starts the slider at 12;
		// contrastValue below is cast the same way.
		highlightProtectionSlider = new JSlider(JSlider.HORIZONTAL, highlightProtectionMinimum, 
				highlightProtectionMaximum,
				(int)highlightProtectionValue);
	
		int contrastMinimum = 0;
		int contrastMaximum = 750;
		this.contrastSlider = new JSlider(JSlider.HORIZONTAL, contrastMinimum, 
				contrastMaximum,
				(int)contrastValue);
		
		int colorPreservationMinimum = 0;
		int colorPreservationMaximum = 1000;
		colorPreservationSlider = new JSlider(JSlider.HORIZONTAL, colorPreservationMinimum, 
				colorPreservationMaximum,
				colorPreservationValue);
	
		int saturationMininum = 0;
		int saturationMaximum = 750;
		this.saturationSlider = new JSlider(JSlider.HORIZONTAL, saturationMininum, 
				saturationMaximum,
				saturationValue);
	
		int backgroundThresholdMinimum = 0;
		int backgroundThresholdMaximum = 750;
		
		this.backgroundThresholdSlider = new JSlider(JSlider.HORIZONTAL, 
				backgroundThresholdMinimum, backgroundThresholdMaximum, backgroundThreshold);
	
		int detailScaleMinimum = 0;
		int detailScaleMaximum = 1000;
		
		this.detailScaleSlider = new JSlider(JSlider.HORIZONTAL, detailScaleMinimum, 
				detailScaleMaximum, detailScaleValue);

		int starProtectiveMinimum = 0;
		int starProtectiveMaximum = 1000;
	
		starProtectionSlider = new JSlider(JSlider.HORIZONTAL, starProtectiveMinimum, 
				starProtectiveMaximum, starProtectionValue);
	
		
		
		// Six columns of equal weight. The widths are minimums, and each slider spans all six
		// columns while its text field takes the last column on the row above.
		GridBagLayout layout = new GridBagLayout();
        layout.columnWidths = new int[] {30, 30, 30, 30, 50, 70};
        
        layout.columnWeights = new double[] {1.0, 1.0, 1.0, 1.0, 1.0, 1.0 };
        // The two height tables mirror the two layouts. The rows of height 10 are the empty spacer
        // rows between groups, rows 11, 17 and 25 in the adaptive layout and 12, 16 and 24 in the
        // general one, and row 3 holds the separator in both. The adaptive table has 31 entries
        // and the general one 30.
        if (useDDP) {
        	layout.rowHeights = new int[] {0, 40, 40, 10, 40, 20, 20,
        							   20, 20, 20, 20, 10, 20,
        							   20, 20, 20, 20, 10, 20,
        							   20, 20, 20, 20, 20, 20, 
        							   10, 20, 20, 20, 20, 20};
        } else {
        	layout.rowHeights = new int[] {0, 40, 40, 10, 40, 20, 20,
					   		20, 20, 20, 20, 20, 10, 20,
					   		20, 20, 10, 20, 20, 20, 20, 
					   		20, 20, 20, 10, 20, 20, 20, 20, 20};
        }

        // Thirty equal weights spread spare vertical space over the rows. Rows past the table,
        // such as the help button's row 31, take the weighty of their components, which stays at
        // its default 0 here.
        layout.rowWeights = new double[]{1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0,
   				 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 
   				 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 
   				 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0 };
        
        
        setLayout(layout);
		setBackground(Color.black);
	
		
		// Rows 1 and 2 hold the two stretch toggles at full width, filling their cells both ways.
		GridBagConstraints buttonLeft2		= new GridBagConstraints();
		buttonLeft2.gridx = 0;	
		buttonLeft2.gridy = 1;
		buttonLeft2.gridwidth = 6;
		buttonLeft2.anchor = GridBagConstraints.CENTER;
		buttonLeft2.fill = GridBagConstraints.BOTH;
		buttonLeft2.insets = paddingInsets;
	
		
        add(adaptiveDeepSkyButton, buttonLeft2);
        
		GridBagConstraints buttonLeft3		= new GridBagConstraints();
		buttonLeft3.gridx = 0;	
		buttonLeft3.gridy = 2;
		buttonLeft3.gridwidth = 6;
		buttonLeft3.anchor = GridBagConstraints.CENTER;
		buttonLeft3.fill = GridBagConstraints.BOTH;
		buttonLeft3.insets = paddingInsets;
		
        add(generalButton, buttonLeft3);

        
        // Row 3 separates the toggles from the reset button in row 4; both layouts start below it
        // at row 5.
        JSeparator separator1 = new JSeparator();
        separator1.setOrientation(SwingConstants.HORIZONTAL);
        GridBagConstraints separatorLeft1 = new GridBagConstraints();
        separatorLeft1.gridx = 0;
        separatorLeft1.gridy = 3;
        separatorLeft1.gridwidth = 6;
        separatorLeft1.fill = GridBagConstraints.BOTH;
        separatorLeft1.anchor = GridBagConstraints.CENTER;
        separatorLeft1.insets = new Insets(4, 4, 4, 4);
        add(separator1, separatorLeft1);
        
        /* Reset Levels Button */
		button.setActionCommand("resetLevels");
		button.setForeground(new Color(204, 255, 255));
		button.setBackground(Color.black);
		button.setFont(AstroPixelProcessor.labelFont);
		
		GridBagConstraints buttonLeft		= new GridBagConstraints();
		buttonLeft.fill = GridBagConstraints.HORIZONTAL;
		buttonLeft.gridx = 0;	
		buttonLeft.gridy = 4;
		buttonLeft.gridwidth = 6;

		buttonLeft.fill = GridBagConstraints.BOTH;
		buttonLeft.anchor = GridBagConstraints.CENTER;
		buttonLeft.insets = paddingInsets;
		add(button, buttonLeft);
		
		
		// The adaptive layout adds the background, signal width, highlight protection, contrast,
		// color and detail controls. The black, white and gamma sliders still exist but are not
		// added, and they get no mouse listeners in this branch.
		if (useDDP) {

			// Each layout wires the reset button to its own listener class, ResetLevelsListener2
			// here and ResetLevelsListener in the general layout, both built with this panel.
			button.addActionListener(new ResetLevelsListener2(this));
			
			/*	Tonal range label */
			JLabel masterLevelsLabel = new JLabel("Tonal Range");
			masterLevelsLabel.setFont(AstroPixelProcessor.labelFont);
			masterLevelsLabel.setForeground(new Color(204, 255, 255));
			
			GridBagConstraints masterLeftConstraints1 =new GridBagConstraints();
			masterLeftConstraints1.gridx =	0;
			masterLeftConstraints1.gridy =	5;
			masterLeftConstraints1.gridwidth = 4;
			masterLeftConstraints1.anchor = GridBagConstraints.WEST;
			masterLeftConstraints1.insets = new Insets(4, 4, 4, 4);
			add(masterLevelsLabel, 	masterLeftConstraints1);

			
			
		    /*	Unit label */
			JLabel unitsLabel = new JLabel(fitsHeaderUnit);
			unitsLabel.setFont(AstroPixelProcessor.labelFont);
			unitsLabel.setForeground(new Color(200, 200, 200));
			
			GridBagConstraints gammaConstraint = new GridBagConstraints();	
			gammaConstraint.gridx = 4;
			gammaConstraint.gridy = 5;
			gammaConstraint.gridwidth = 2;
			gammaConstraint.anchor = GridBagConstraints.EAST;
			gammaConstraint.insets = new Insets(4, 4, 4, 4);
			add(unitsLabel, gammaConstraint);
			
			
			/*	Black level label */
			final JLabel backgroundLabel = new JLabel("black level");
			backgroundLabel.setFont(AstroPixelProcessor.labelFont);
			backgroundLabel.setForeground(new Color(200, 200, 200));

			GridBagConstraints backgroundInfo = new GridBagConstraints();	
			backgroundInfo.gridx = 0;
			backgroundInfo.gridy = 6;
			backgroundInfo.gridwidth = 5;
			backgroundInfo.anchor = GridBagConstraints.WEST;
			backgroundInfo.insets = new Insets(4, 4, 0, 4);
			add(backgroundLabel, backgroundInfo);


			
			// backgroundLevelLabel is static and created once, so every panel in the adaptive
			// layout reuses the same JLabel. Adding it here removes it from any earlier panel,
			// since a Swing component has only one parent.
			backgroundLevelLabel.setFont(AstroPixelProcessor.labelFont);
			backgroundLevelLabel.setForeground(new Color(200, 200, 200));

			GridBagConstraints backgroundPercentLabel = new GridBagConstraints();	
			backgroundPercentLabel.gridx = 5;
			backgroundPercentLabel.gridy = 6;
			backgroundPercentLabel.gridwidth = 1;
			backgroundPercentLabel.anchor = GridBagConstraints.EAST;
			backgroundPercentLabel.insets = new Insets(4, 4, 0, 8);
			add(backgroundLevelLabel, backgroundPercentLabel);
					

			
			
			/*	Background level slider label */
			final JLabel backgroundHeaderLabel = new JLabel("background level (%)");
			backgroundHeaderLabel.setFont(AstroPixelProcessor.labelFont);
			backgroundHeaderLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints backgroundHeader = new GridBagConstraints();	
			backgroundHeader.gridx = 0;
			backgroundHeader.gridy = 7;
			backgroundHeader.gridwidth = 5;
			backgroundHeader.anchor = GridBagConstraints.WEST;
			backgroundHeader.insets = new Insets(4, 4, 0, 4);
			add(backgroundHeaderLabel, backgroundHeader);
			
			backgroundField.setForeground(new Color(0,0,0));
			backgroundField.setFont(AstroPixelProcessor.labelFont);
			backgroundField.setHorizontalAlignment(JTextField.RIGHT);
			backgroundField.setColumns(7);
			
			/* 	Typed values are clamped to the slider's range */
			backgroundField.addActionListener(e -> {
				// Example: typed 80 is clamped to 75.0, moves the slider to 750 and is rewritten
				// through percentFormat; typed 12.34 moves the slider to 123 because the cast
				// truncates, while the field shows the clamped typed value. Unparsable text
				// restores position / 10. setValue notifies the slider's change listeners only
				// when the position actually changes.
				try {
					double backgroundFieldValue =  Math.max((double)backgroundSliderMinimum / 10.0,
						Math.min((double)backgroundSliderMaximum / 10.0, Double.parseDouble(
						backgroundField.getText())));
					backgroundSlider.setValue((int)(backgroundFieldValue * 10.0));
					backgroundField.setText(AstroPixelProcessor.percentFormat.format(
						backgroundFieldValue));
				} catch (NumberFormatException e1)	{
					backgroundField.setText(AstroPixelProcessor.percentFormat.format(
						(double)backgroundSlider.getValue() / 10.0));
				}
			});
			GridBagConstraints backgroundLeft = new GridBagConstraints();	
			backgroundLeft.gridx = 5;
			backgroundLeft.gridy = 7;
			backgroundLeft.gridwidth = 1;
			backgroundLeft.fill = GridBagConstraints.BOTH;
			backgroundLeft.anchor = GridBagConstraints.SOUTH;
			backgroundLeft.insets = new Insets(4, 4, 0, 4);
			add(backgroundField, backgroundLeft);
			
		    // Fills the field from the slider before its change listener is attached, so the
		    // initial text comes from the starting position: 200 shows 20.0.
		    backgroundField.setText(AstroPixelProcessor.percentFormat.format(
		    		backgroundSlider.getValue() / 10.0));

			
			backgroundSlider.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			backgroundSlider.setPaintLabels(true);

			
			backgroundSlider.addChangeListener(new DarkLabelListener(this, backgroundField));
			backgroundSlider.addMouseListener(new BackgroundSliderMouseListener(this));
			
			GridBagConstraints backgroundLeft2 = new GridBagConstraints();	
			backgroundLeft2.gridx = 0;
			backgroundLeft2.gridy = 8;
			backgroundLeft2.gridwidth = 6;
			backgroundLeft2.fill = GridBagConstraints.BOTH;
			backgroundLeft2.anchor = GridBagConstraints.NORTH;
			backgroundLeft2.insets = new Insets(0, 4, 4, 4);
			add(backgroundSlider, backgroundLeft2);
			

			
			
			/*	Signal width slider label */
			final JLabel signalWidthHeaderLabel = new JLabel("signal width (\u03C3)");
			signalWidthHeaderLabel.setFont(AstroPixelProcessor.labelFont);
			signalWidthHeaderLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints signalWidthHeader = new GridBagConstraints();	
			signalWidthHeader.gridx = 0;
			signalWidthHeader.gridy = 9;
			signalWidthHeader.gridwidth = 5;
			signalWidthHeader.anchor = GridBagConstraints.WEST;
			signalWidthHeader.insets = new Insets(4, 4, 0, 4);
			add(signalWidthHeaderLabel, signalWidthHeader);
			
			signalWidthField.setForeground(new Color(0,0,0));
			signalWidthField.setFont(AstroPixelProcessor.labelFont);
			signalWidthField.setHorizontalAlignment(JTextField.RIGHT);
			signalWidthField.setColumns(7);
			
			signalWidthField.addActionListener(e -> {
				// Clamped to 1.0..10.0: typed 0.5 becomes 1.0 and moves the slider to its minimum
				// 10, and a non-number restores position / 10, such as 3.0 for position 30.
				try {
					double signalWidthFieldValue =  Math.max((double)signalWidthSliderMinimum / 10.0,
							Math.min((double)signalWidthSliderMaximum / 10.0, Double.parseDouble(
							signalWidthField.getText())));
					signalWidthSlider.setValue((int)(signalWidthFieldValue * 10.0));
					signalWidthField.setText(AstroPixelProcessor.percentFormat.format(
							signalWidthFieldValue));
					
				} catch (NumberFormatException e1)	{
					signalWidthField.setText(AstroPixelProcessor.percentFormat.format(
							(double)signalWidthSlider.getValue() / 10.0));
				}
			});
			
			// Written from the slider's starting position, so the field matches it before any user
			// input.
			signalWidthField.setText(AstroPixelProcessor.percentFormat.format(
					signalWidthSlider.getValue() / 10.0));
			GridBagConstraints signalWidthRight = new GridBagConstraints();	
			signalWidthRight.gridx = 5;
			signalWidthRight.gridy = 9;
			signalWidthRight.gridwidth = 1;
			signalWidthRight.fill = GridBagConstraints.BOTH;
			signalWidthRight.anchor = GridBagConstraints.WEST;
			signalWidthRight.insets = new Insets(4, 4, 0, 4);
			add(signalWidthField, signalWidthRight);
			
		    backgroundField.setText(oneDecimalFormat.format(
		    		backgroundSlider.getValue() / 10.0));

			
			signalWidthSlider.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			signalWidthSlider.setPaintLabels(true);

			
			signalWidthSlider.addChangeListener(new EdgeLabelListener(this, signalWidthField));
			signalWidthSlider.addMouseListener(new SignalWidthSliderMouseListener(this));
			
			GridBagConstraints signalWidthLeft = new GridBagConstraints();	
			signalWidthLeft.gridx = 0;
			signalWidthLeft.gridy = 10;
			signalWidthLeft.gridwidth = 6;
			signalWidthLeft.fill = GridBagConstraints.BOTH;
			signalWidthLeft.anchor = GridBagConstraints.CENTER;
			signalWidthLeft.insets = new Insets(0, 4, 4, 4);
			add(signalWidthSlider, signalWidthLeft);
			
			
			/*	Contrast header label */
			JLabel contrastHeaderLabel = new JLabel("Highlights & Contrast");
			contrastHeaderLabel.setFont(AstroPixelProcessor.labelFont);
			contrastHeaderLabel.setForeground(new Color(204, 255, 255));
			
			GridBagConstraints contrastHeaderConstraints =new GridBagConstraints();
			contrastHeaderConstraints.gridx =	0;
			contrastHeaderConstraints.gridy =	12;
			contrastHeaderConstraints.gridwidth = 6;
			contrastHeaderConstraints.fill = GridBagConstraints.BOTH;	
			contrastHeaderConstraints.anchor = GridBagConstraints.SOUTH;
			contrastHeaderConstraints.insets = new Insets(4, 4, 4, 4);
			add(contrastHeaderLabel, contrastHeaderConstraints);

			
			/*	Highlight protection slider label */
			final JLabel highlightLabel = new JLabel("highlight protection (%)");
			highlightLabel.setFont(AstroPixelProcessor.labelFont);
			highlightLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints highlightHeader = new GridBagConstraints();	
			highlightHeader.gridx = 0;
			highlightHeader.gridy = 13;
			highlightHeader.gridwidth = 5;
			highlightHeader.anchor = GridBagConstraints.WEST;
			highlightHeader.insets = new Insets(4, 4, 0, 4);
			add(highlightLabel, highlightHeader);
			
			highlightProtectionField.setForeground(new Color(0,0,0));
			highlightProtectionField.setFont(AstroPixelProcessor.labelFont);
			highlightProtectionField.setHorizontalAlignment(JTextField.RIGHT);
			highlightProtectionField.setColumns(7);
			
			highlightProtectionField.addActionListener(e -> {
				// Clamped to 0.0..100.0, the slider's 0..1000 range divided by 10. Typed 12.5
				// gives position 125, which getHighlightProtection reports as 0.125.
				try {
					double highlightProtectionFieldValue =  
							Math.max((double)highlightProtectionMinimum / 10.0,
							Math.min((double)highlightProtectionMaximum / 10.0, Double.parseDouble(
							highlightProtectionField.getText())));
					highlightProtectionSlider.setValue((int)(highlightProtectionFieldValue * 10.0));
					highlightProtectionField.setText(AstroPixelProcessor.percentFormat.format(
							highlightProtectionFieldValue));
					
				} catch (NumberFormatException e1)	{
					highlightProtectionField.setText(AstroPixelProcessor.percentFormat.format(
							(double)highlightProtectionSlider .getValue() / 10.0));
				}
			});
			
			GridBagConstraints highlightRight = new GridBagConstraints();	
			highlightRight.gridx = 5;
			highlightRight.gridy = 13;
			highlightRight.gridwidth = 1;
			highlightRight.fill = GridBagConstraints.BOTH;
			highlightRight.anchor = GridBagConstraints.WEST;
			highlightRight.insets = new Insets(4, 4, 0, 4);
			add(highlightProtectionField, highlightRight);
			
		    highlightProtectionField.setText(AstroPixelProcessor.percentFormat.format(
		    		highlightProtectionSlider.getValue() / 10.0));

			highlightProtectionSlider.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			highlightProtectionSlider.setPaintLabels(true);

			
			highlightProtectionSlider.addChangeListener(new SaturationLabelListener(this, 
					highlightProtectionField));
			highlightProtectionSlider.addMouseListener(new HighlightProtectionSliderMouseListener(
					this));
			
			GridBagConstraints highlightLeft = new GridBagConstraints();	
			highlightLeft.gridx = 0;
			highlightLeft.gridy = 14;
			highlightLeft.gridwidth = 6;
			highlightLeft.fill = GridBagConstraints.BOTH;
			highlightLeft.anchor = GridBagConstraints.CENTER;
			highlightLeft.insets = new Insets(0, 4, 4, 4);
			add(highlightProtectionSlider, highlightLeft);
			
			
			/*	Contrast slider label */
			final JLabel contrastHeader = new JLabel("contrast (%)");
			contrastHeader.setFont(AstroPixelProcessor.labelFont);
			contrastHeader.setForeground(new Color(255, 255, 255));

			GridBagConstraints contrastLeft2 = new GridBagConstraints();	
			contrastLeft2.gridx = 0;
			contrastLeft2.gridy = 15;
			contrastLeft2.gridwidth = 5;
			contrastLeft2.anchor = GridBagConstraints.WEST;
			contrastLeft2.insets = new Insets(4, 4, 0, 4);
			add(contrastHeader, contrastLeft2);
			
			
			contrastField.setForeground(new Color(0,0,0));
			contrastField.setFont(AstroPixelProcessor.labelFont);
			contrastField.setHorizontalAlignment(JTextField.RIGHT);
			contrastField.setColumns(7);
			
			contrastField.addActionListener(e -> {
				// Clamped to 0.0..75.0. Typed 37.5 gives position 375, which getContrast returns
				// unscaled as 375.0.
				try {
					double contrastFieldValue =  
							Math.max((double)contrastMinimum / 10.0,
							Math.min((double)contrastMaximum / 10.0, Double.parseDouble(
							contrastField.getText())));
					contrastSlider.setValue((int)(contrastFieldValue * 10.0));
					contrastField.setText(AstroPixelProcessor.percentFormat.format(
							contrastFieldValue));
				} catch (NumberFormatException e1)	{
					contrastField.setText(AstroPixelProcessor.percentFormat.format(
							(double)contrastSlider.getValue() / 10.0));
				}
			});
			
			GridBagConstraints contrastRight2 = new GridBagConstraints();	
			contrastRight2.gridx = 5;
			contrastRight2.gridy = 15;
			contrastRight2.gridwidth = 1;
			contrastRight2.fill = GridBagConstraints.BOTH;
			contrastRight2.anchor = GridBagConstraints.WEST;
			contrastRight2.insets = new Insets(4, 4, 0, 4);
			add(contrastField, contrastRight2);
			
		    contrastField.setText(AstroPixelProcessor.percentFormat.format(contrastSlider.getValue() / 10.0));

			
			contrastSlider.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			contrastSlider.setPaintLabels(true);

			GridBagConstraints contrastLeft3 = new GridBagConstraints();	
			contrastLeft3.gridx = 0;
			contrastLeft3.gridy = 16;
			contrastLeft3.gridwidth = 6;
			contrastLeft3.insets = paddingInsets;
			contrastLeft3.fill = GridBagConstraints.BOTH;
			contrastLeft3.anchor = GridBagConstraints.CENTER;
			contrastLeft3.insets = new Insets(0, 4, 4, 4);
			add(contrastSlider, contrastLeft3);
		
			contrastSlider.addChangeListener(new MidtoneLabelUpdater(this,
					contrastField));
			contrastSlider.addMouseListener(new ContrastSliderMouseListener(this));

			
			/*	Color header label */
			final JLabel colorAdjustmentLabel = new JLabel("Color");
			colorAdjustmentLabel.setFont(AstroPixelProcessor.labelFont);
			colorAdjustmentLabel.setForeground(new Color(204, 255, 255));
			
			GridBagConstraints colorHeaderConstraints =new GridBagConstraints();
			colorHeaderConstraints.gridx =	0;
			colorHeaderConstraints.gridy =	18;
			colorHeaderConstraints.gridwidth = 6;
			colorHeaderConstraints.anchor = GridBagConstraints.WEST;
			colorHeaderConstraints.insets = new Insets(6, 4, 2, 4);
			add(colorAdjustmentLabel, colorHeaderConstraints);
			
			
			/*	Color preservation slider label */
			final JLabel colorPreservationFactorLabel = new JLabel("color preservation (%)");
			colorPreservationFactorLabel.setFont(AstroPixelProcessor.labelFont);
			colorPreservationFactorLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints colorPreservationLabel2 = new GridBagConstraints();
			colorPreservationLabel2.gridx = 0;
			colorPreservationLabel2.gridy = 19;
			colorPreservationLabel2.gridwidth = 6;
			colorPreservationLabel2.anchor = GridBagConstraints.WEST;
			colorPreservationLabel2.insets = new Insets(6, 4, 2, 4);
			add(colorPreservationFactorLabel, colorPreservationLabel2);
			
			
			colorPreservationField.setForeground(new Color(0,0,0));
			colorPreservationField.setFont(AstroPixelProcessor.labelFont);
			colorPreservationField.setHorizontalAlignment(JTextField.RIGHT);
			colorPreservationField.setColumns(7);
			
			colorPreservationField.addActionListener(e -> {
				// Clamped to 0.0..100.0. Typed 62.5 gives position 625 and getColorPreservation
				// 0.625; a non-number puts back the current position / 10.
				try {
					double colorPreservingFactorFieldValue =  
							Math.max((double)colorPreservationMinimum / 10.0,
							Math.min((double)colorPreservationMaximum / 10.0, Double.parseDouble(
							colorPreservationField.getText())));
					colorPreservationSlider.setValue((int)(colorPreservingFactorFieldValue * 10.0));
					colorPreservationField.setText(AstroPixelProcessor.percentFormat.format(
							colorPreservingFactorFieldValue));
					
				} catch (NumberFormatException e1)	{
					colorPreservationField.setText(AstroPixelProcessor.percentFormat.format(
							(double)colorPreservationSlider.getValue() / 10.0));
				}
			});
			
			GridBagConstraints preserveColorRight = new GridBagConstraints();	
			preserveColorRight.gridx = 5;
			preserveColorRight.gridy = 19;
			preserveColorRight.gridwidth = 1;
			preserveColorRight.fill = GridBagConstraints.BOTH;
			preserveColorRight.anchor = GridBagConstraints.WEST;
			preserveColorRight.insets = new Insets(4, 4, 0, 4);
			add(colorPreservationField, preserveColorRight);
			
		    colorPreservationField.setText(AstroPixelProcessor.percentFormat.format(
		    		colorPreservationSlider.getValue() / 10.0));

				
			colorPreservationSlider.addChangeListener(new HighlightLabelListener(
					this, colorPreservationField));
			colorPreservationSlider.addMouseListener(new ColorPreservationSliderMouseListener(this));
			colorPreservationSlider.setPaintLabels(true);
			
			GridBagConstraints preserveColorRight2 = new GridBagConstraints();	
			preserveColorRight2.gridx = 0;
			preserveColorRight2.gridy = 20;
			preserveColorRight2.gridwidth = 6;
			preserveColorRight2.fill = GridBagConstraints.BOTH;
			preserveColorRight2.anchor = GridBagConstraints.CENTER;
			preserveColorRight2.insets = new Insets(0, 4, 4, 4);
			add(colorPreservationSlider, preserveColorRight2);
			
			
			/*	Color saturation slider label */
			final JLabel colorSaturationLabel = new JLabel("saturation (%)");
			colorSaturationLabel.setFont(AstroPixelProcessor.labelFont);
			colorSaturationLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints colorSaturationLabel4 = new GridBagConstraints();	
			colorSaturationLabel4.gridx = 0;
			colorSaturationLabel4.gridy = 21;
			colorSaturationLabel4.gridwidth = 5;
			colorSaturationLabel4.anchor = GridBagConstraints.WEST;
			colorSaturationLabel4.insets = new Insets(4, 4, 0, 4);
			add(colorSaturationLabel, colorSaturationLabel4);
			
			
			saturationField.setForeground(new Color(0,0,0));
			saturationField.setFont(AstroPixelProcessor.labelFont);
			saturationField.setHorizontalAlignment(JTextField.RIGHT);
			saturationField.setColumns(7);
			
			saturationField.addActionListener(e -> {
				// Clamped to 0.0..75.0, so typed 100 becomes 75.0 and position 750, the slider
				// maximum.
				try {
					double saturationSliderValue =  
							Math.max((double)saturationMininum / 10.0,
							Math.min((double)saturationMaximum / 10.0, Double.parseDouble(
							saturationField.getText())));
					saturationSlider.setValue((int)(saturationSliderValue * 10.0));
					saturationField.setText(AstroPixelProcessor.percentFormat.format(
							saturationSliderValue));
				} catch (NumberFormatException e1)	{
					saturationField.setText(AstroPixelProcessor.percentFormat.format(
							(double)saturationSlider.getValue() / 10.0));
				}
			});
			
			GridBagConstraints saturationRight = new GridBagConstraints();	
			saturationRight.gridx = 5;
			saturationRight.gridy = 21;
			saturationRight.gridwidth = 1;
			saturationRight.fill = GridBagConstraints.BOTH;
			saturationRight.anchor = GridBagConstraints.WEST;
			saturationRight.insets = new Insets(4, 4, 0, 4);
			add(saturationField, saturationRight);
			
		    saturationField.setText(AstroPixelProcessor.percentFormat.format(
		    		saturationSlider.getValue() / 10.0));

			saturationSlider.addChangeListener(new ShadowLabelListener(this, saturationField));
			saturationSlider.addMouseListener(new SaturationSliderMouseListener(this));
			saturationSlider.setPaintLabels(true);
			
			GridBagConstraints saturationLeft2 = new GridBagConstraints();	
			saturationLeft2.gridx = 0;
			saturationLeft2.gridy = 22;
			saturationLeft2.gridwidth = 6;
			saturationLeft2.fill = GridBagConstraints.BOTH;
			saturationLeft2.anchor = GridBagConstraints.CENTER;
			saturationLeft2.insets = new Insets(0, 4, 4, 4);
			add(saturationSlider, saturationLeft2);
			
			
			/*	Background threshold slider label */
			final JLabel backgroundThresholdHeaderLabel = new JLabel("background threshold (%)");
			backgroundThresholdHeaderLabel.setFont(AstroPixelProcessor.labelFont);
			backgroundThresholdHeaderLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints backgroundThresholdHeader = new GridBagConstraints();	
			backgroundThresholdHeader.gridx = 0;
			backgroundThresholdHeader.gridy = 23;
			backgroundThresholdHeader.gridwidth = 5;
			backgroundThresholdHeader.anchor = GridBagConstraints.WEST;
			backgroundThresholdHeader.insets = new Insets(4, 4, 0, 4);
			add(backgroundThresholdHeaderLabel, backgroundThresholdHeader);
			
			backgroundThresholdField.setForeground(new Color(0,0,0));
			backgroundThresholdField.setFont(AstroPixelProcessor.labelFont);
			backgroundThresholdField.setHorizontalAlignment(JTextField.RIGHT);
			backgroundThresholdField.setColumns(7);
			
			backgroundThresholdField.addActionListener(e -> {
				// Same clamp as saturation, 0.0..75.0; typed -5 becomes 0.0 and moves the slider
				// to position 0.
				try {
					double backgroundThresholdFieldValue =  Math.max((double)backgroundThresholdMinimum / 
							10.0, Math.min((double)backgroundThresholdMaximum / 
							10.0, Double.parseDouble(backgroundThresholdField.getText())));
					backgroundThresholdSlider.setValue((int)(backgroundThresholdFieldValue * 10.0));
					backgroundThresholdField.setText(AstroPixelProcessor.percentFormat.format(
							backgroundThresholdFieldValue));
				} catch (NumberFormatException e1)	{
					backgroundThresholdField.setText(AstroPixelProcessor.percentFormat.format(
							(double)backgroundThresholdSlider.getValue() / 10.0));
				}
			});
			
			GridBagConstraints backgroundThresholdRight = new GridBagConstraints();	
			backgroundThresholdRight.gridx = 5;
			backgroundThresholdRight.gridy = 23;
			backgroundThresholdRight.gridwidth = 1;
			backgroundThresholdRight.fill = GridBagConstraints.BOTH;
			backgroundThresholdRight.anchor = GridBagConstraints.WEST;
			backgroundThresholdRight.insets = new Insets(4, 4, 0, 4);
			add(backgroundThresholdField, backgroundThresholdRight);
			
		    backgroundThresholdField.setText(AstroPixelProcessor.percentFormat.format(
		    		backgroundThresholdSlider.getValue() / 10.0));

			backgroundThresholdSlider.setPaintLabels(true);

			backgroundThresholdSlider.addChangeListener(new GammaLabelListener(this, 
					backgroundThresholdField));			
			backgroundThresholdSlider.addMouseListener(new BackgroundThresholdSliderMouseListener(
					this));

			GridBagConstraints backgroundThresholdLeft2 = new GridBagConstraints();	
			backgroundThresholdLeft2.gridx = 0;
			backgroundThresholdLeft2.gridy = 24;
			backgroundThresholdLeft2.gridwidth = 6;
			backgroundThresholdLeft2.fill = GridBagConstraints.BOTH;
			backgroundThresholdLeft2.anchor = GridBagConstraints.CENTER;
			backgroundThresholdLeft2.insets = new Insets(0, 4, 4, 4);
			add(backgroundThresholdSlider, backgroundThresholdLeft2);
			
			/*	Detail enhancement header label */
			JLabel detailEnhancementMasterLabel = new JLabel("Detail Enhancement");
			detailEnhancementMasterLabel.setFont(AstroPixelProcessor.labelFont);
			detailEnhancementMasterLabel.setForeground(new Color(204, 255, 255));
			
			GridBagConstraints detailScaleMasterLabelConstraints =new GridBagConstraints();
			detailScaleMasterLabelConstraints.gridx =	0;
			detailScaleMasterLabelConstraints.gridy =	26;
			detailScaleMasterLabelConstraints.gridwidth = 6;
			detailScaleMasterLabelConstraints.anchor = GridBagConstraints.WEST;
			detailScaleMasterLabelConstraints.insets = new Insets(6, 4, 2, 4);
			add(detailEnhancementMasterLabel, detailScaleMasterLabelConstraints);
			
			
			/*	Detail scale slider label */
			final JLabel detailHeaderLabel = new JLabel("detail scale (px)");
			detailHeaderLabel.setFont(AstroPixelProcessor.labelFont);
			detailHeaderLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints detailHeader = new GridBagConstraints();	
			detailHeader.gridx = 0;
			detailHeader.gridy = 27;
			detailHeader.gridwidth = 5;
			detailHeader.anchor = GridBagConstraints.WEST;
			detailHeader.insets = new Insets(4, 4, 0, 4);
			add(detailHeaderLabel, detailHeader);
			
			detailScaleField.setForeground(new Color(0,0,0));
			detailScaleField.setFont(AstroPixelProcessor.labelFont);
			detailScaleField.setHorizontalAlignment(JTextField.RIGHT);
			detailScaleField.setColumns(7);
			
			/* 	Typed values are clamped to the slider's range */
			detailScaleField.addActionListener(e -> {
				// Clamped to 0.0..100.0. Typed 2.5 gives position 25 and getDetailScale 2.5, since
				// both the field and the getter divide by 10.
				try {
					double detailScaleFieldValue =  Math.max((double)detailScaleMinimum / 10.0,
							Math.min((double)detailScaleMaximum / 10.0, Double.parseDouble(
							detailScaleField.getText())));
					detailScaleSlider.setValue((int)(detailScaleFieldValue * 10.0));
					detailScaleField.setText(AstroPixelProcessor.percentFormat.format(
							detailScaleFieldValue));
					
				} catch (NumberFormatException e1)	{
					detailScaleField.setText(AstroPixelProcessor.percentFormat.format(
							(double)detailScaleSlider.getValue() / 10.0));
				}
			});
			
			GridBagConstraints detailRight = new GridBagConstraints();	
			detailRight.gridx = 5;
			detailRight.gridy = 27;
			detailRight.gridwidth = 1;
			detailRight.fill = GridBagConstraints.BOTH;
			detailRight.anchor = GridBagConstraints.WEST;
			detailRight.insets = new Insets(4, 4, 0, 4);
			add(detailScaleField, detailRight);
		    detailScaleField.setText(AstroPixelProcessor.percentFormat.format(
		    		detailScaleSlider .getValue() / 10.0));

			detailScaleSlider.setPaintLabels(true);
			
			detailScaleSlider.addChangeListener(new ContrastLabelListener(this, detailScaleField));
			detailScaleSlider.addMouseListener(new DetailScaleSliderMouseListener(this));
			
			GridBagConstraints detailScaleLeft2 = new GridBagConstraints();	
			detailScaleLeft2.gridx = 0;
			detailScaleLeft2.gridy = 28;
			detailScaleLeft2.gridwidth = 6;
			detailScaleLeft2.fill = GridBagConstraints.BOTH;
			detailScaleLeft2.anchor = GridBagConstraints.CENTER;
			detailScaleLeft2.insets = new Insets(0, 4, 4, 4);
			add(detailScaleSlider, detailScaleLeft2);
			
			
			
			/*	star protection slider label */
			final JLabel starProtectionLabel = new JLabel("star protection (%)");
			starProtectionLabel.setFont(AstroPixelProcessor.labelFont);
			starProtectionLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints starProtectionLabel2 = new GridBagConstraints();
			starProtectionLabel2.gridx = 0;
			starProtectionLabel2.gridy = 29;
			starProtectionLabel2.gridwidth = 5;
			starProtectionLabel2.anchor = GridBagConstraints.WEST;
			starProtectionLabel2.insets = new Insets(4, 4, 0, 4);
			add(starProtectionLabel, starProtectionLabel2);
			
			starProtectionField.setForeground(new Color(0,0,0));
			starProtectionField.setFont(AstroPixelProcessor.labelFont);
			starProtectionField.setHorizontalAlignment(JTextField.RIGHT);
			starProtectionField.setColumns(7);
			
			starProtectionField.addActionListener(e -> {
				// Clamped to 0.0..100.0. Typed 50 gives position 500, which getStarProtection
				// reports as 0.5.
				try {
					double starProtectionFieldValue =  
							Math.max((double)starProtectiveMinimum / 10.0,
							Math.min((double)starProtectiveMaximum / 10.0, Double.parseDouble(
							starProtectionField.getText())));
					
					starProtectionSlider.setValue((int)(starProtectionFieldValue * 10.0));
					starProtectionField.setText(AstroPixelProcessor.percentFormat.format(
							starProtectionFieldValue));
					
				} catch (NumberFormatException e1)	{
					starProtectionField.setText(AstroPixelProcessor.percentFormat.format(
							(double)starProtectionSlider.getValue() / 10.0));
				}
			});
			
			GridBagConstraints starProtectionRight = new GridBagConstraints();	
			starProtectionRight.gridx = 5;
			starProtectionRight.gridy = 29;
			starProtectionRight.gridwidth = 1;
			starProtectionRight.fill = GridBagConstraints.BOTH;
			starProtectionRight.anchor = GridBagConstraints.WEST;
			starProtectionRight.insets = new Insets(4, 4, 0, 4);
			add(starProtectionField, starProtectionRight);
			
			starProtectionField.setText(AstroPixelProcessor.percentFormat.format(
					starProtectionSlider.getValue() / 10.0));
			starProtectionSlider.setPaintLabels(true);
					
			starProtectionSlider.addChangeListener(new LevelLabelListener(
					this, starProtectionField));
			starProtectionSlider.addMouseListener(new StarProtectionSliderMouseListener(this));
			
			GridBagConstraints colorPreservationLeft2 = new GridBagConstraints();	
			colorPreservationLeft2.gridx = 0;
			colorPreservationLeft2.gridy = 30;
			colorPreservationLeft2.gridwidth = 6;
			colorPreservationLeft2.fill = GridBagConstraints.BOTH;
			colorPreservationLeft2.anchor = GridBagConstraints.CENTER;
			colorPreservationLeft2.insets = new Insets(0, 4, 4, 4);
			add(starProtectionSlider, colorPreservationLeft2);
		} else {
			
			
			
			// The general layout shows black, white and gamma levels plus contrast, color, detail
			// and star protection controls. The background, signal width and highlight protection
			// sliders exist but are not added, and the static backgroundLevelLabel is not placed.
			button.addActionListener(new ResetLevelsListener(this));
			
			// Only this layout gives the gamma, black and white sliders mouse listeners, and it is
			// the only layout that shows them.
			gammaSlider.addMouseListener(new GammaSliderMouseListener(this));
			blackSlider.addMouseListener(new BlackSliderMouseListener(this));
			whiteSlider.addMouseListener(new WhiteSliderMouseListener(this));
		
			/*	Levels label */
			JLabel masterLevelsLabel = new JLabel("Levels");
			masterLevelsLabel.setFont(AstroPixelProcessor.labelFont);
			masterLevelsLabel.setForeground(new Color(204, 255, 255));
			
			GridBagConstraints masterLeftConstraints1 =new GridBagConstraints();
			masterLeftConstraints1.gridx =	0;
			masterLeftConstraints1.gridy =	5;
			masterLeftConstraints1.gridwidth = 4;
			masterLeftConstraints1.anchor = GridBagConstraints.WEST;
			masterLeftConstraints1.fill = GridBagConstraints.BOTH;
			masterLeftConstraints1.insets = new Insets(6, 4, 2, 4);
			add(masterLevelsLabel, 	masterLeftConstraints1);

			
			
		    /*	Unit label */
			JLabel unitsLabel = new JLabel(fitsHeaderUnit);
			unitsLabel.setFont(AstroPixelProcessor.labelFont);
			unitsLabel.setForeground(new Color(200, 200, 200));
			
			GridBagConstraints gammaConstraint = new GridBagConstraints();	
			gammaConstraint.gridx = 4;
			gammaConstraint.gridy = 5;
			gammaConstraint.gridwidth = 2;
			gammaConstraint.anchor = GridBagConstraints.EAST;
			gammaConstraint.insets = new Insets(4, 4, 4, 4);
			add(unitsLabel, gammaConstraint);
			
			
			/*	Black level slider label */
			final JLabel backgroundHeaderLabel = new JLabel("black");
			backgroundHeaderLabel.setFont(AstroPixelProcessor.labelFont);
			backgroundHeaderLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints backgroundHeader = new GridBagConstraints();	
			backgroundHeader.gridx = 0;
			backgroundHeader.gridy = 6;
			backgroundHeader.gridwidth = 5;
			backgroundHeader.anchor = GridBagConstraints.WEST;
			backgroundHeader.insets = new Insets(4, 4, 0, 4);
			add(backgroundHeaderLabel, backgroundHeader);
			
			blackTextField.setForeground(new Color(0,0,0));
			blackTextField.setFont(AstroPixelProcessor.labelFont);
			blackTextField.setHorizontalAlignment(JTextField.RIGHT);
			blackTextField.setColumns(7);
			
			/* 	Typed values are clamped to the slider's range */
			blackTextField.addActionListener(e -> {
				try {
					// Parsing comes before the mode check, so any unparsable text jumps straight
					// to the catch block, which rewrites the field from the slider's current
					// level.
					double blackLevel = Double.parseDouble(blackTextField.getText());
					// Modes 0, 1 and 2 clamp to 0..blackMaximum and truncate to a position; with
					// baseValue 255, typed 300 becomes 255 and typed -4 becomes 0. The field then
					// shows the clamped typed value rather than a value read back from the slider.
					if (stretchMode == 0
						| stretchMode == 1
							| stretchMode == 2) {
						/* 	same scaling as mode 0 */
						blackLevel = Math.max(0d, Math.min(blackMaximum, blackLevel ));
						blackSlider.setValue((int)blackLevel);
					}
					else {	
						blackLevel = Math.max(0d, Math.min(blackMaximum * blackScale, blackLevel ));
						// Typed levels are clamped to 0..baseValue and divided by blackScale, the
						// inverse of getBlackLevel. The field then shows the level the rounded
						// position holds. Example: baseValue 1.0 and typed 0.25 give position 2500.
						blackSlider.setValue((int)Math.round(blackLevel / blackScale));
						blackLevel = getBlackLevel();
					}
					// The field is rewritten in the same format its initial text used, so mode 0
					// shows 255 as 255 and mode 2 shows it as 00255.
					if (stretchMode == 0) {
						blackTextField.setText(threeDigitFormat.format(blackLevel));
					}
					else if (stretchMode == 1
							| stretchMode == 2)		{
						blackTextField.setText(fiveDigitFormat.format(blackLevel));
					}
					else if (stretchMode == 4)	{
						blackTextField.setText(AstroPixelProcessor.levelFormat.format(blackLevel));
					}
						
				} catch (NumberFormatException e1)	{
					// On bad input the field falls back to the slider's current level, so the last
					// accepted value reappears.
					if (stretchMode == 0) {
						blackTextField.setText(threeDigitFormat.format(getBlackLevel()));
					}
					else if (stretchMode == 1
							| stretchMode == 2)		{
						blackTextField.setText(fiveDigitFormat.format(getBlackLevel()));
					}
					else if (stretchMode == 4)	{
						blackTextField.setText(AstroPixelProcessor.levelFormat.format(getBlackLevel()));
					}
				} 
			});
			
			GridBagConstraints blackRight  = new GridBagConstraints();	
			blackRight.gridx = 5;
			blackRight.gridy = 6;
			blackRight.gridwidth = 1;
			blackRight.fill = GridBagConstraints.BOTH;
			blackRight.anchor = GridBagConstraints.WEST;
			blackRight.insets = new Insets(4, 4, 0, 4);
			add(blackTextField, blackRight);
	
			/*	Set the initial value of the text field */

			if (stretchMode == 0) {
				// Replaces the text set when the slider was created. In modes 0, 1 and 2
				// getBlackLevel equals the position, since blackScale is 1.
				blackTextField.setText(threeDigitFormat.format(instance.getBlackLevel()));
			}
			else if (stretchMode == 1
					| stretchMode == 2)		{
				blackTextField.setText(fiveDigitFormat.format(instance.getBlackLevel()));
			}
			else if (stretchMode == 4)	{
				blackTextField.setText(AstroPixelProcessor.levelFormat.format(instance.getBlackLevel()));
			}
		
				
			blackSlider.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

			
			GridBagConstraints backgroundInfo = new GridBagConstraints();	
			backgroundInfo.gridx = 0;
			backgroundInfo.gridy = 7;
			backgroundInfo.gridwidth = 6;
			backgroundInfo.fill = GridBagConstraints.BOTH;
			backgroundInfo.anchor = GridBagConstraints.CENTER;
			backgroundInfo.insets = new Insets(0, 4, 4, 4);
			add(blackSlider, backgroundInfo);
					
			// The listener is given the stretch mode as well as the field, the same two inputs the
			// black field's Enter handler uses to scale and format a level.
			blackSlider.addChangeListener(new LevelRangeListener(this, 
					stretchMode, blackTextField));
						
			/*	White slider label */
			final JLabel whiteHeaderLabel = new JLabel("white");
			whiteHeaderLabel.setFont(AstroPixelProcessor.labelFont);
			whiteHeaderLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints whiteHeader = new GridBagConstraints();	
			whiteHeader.gridx = 0;
			whiteHeader.gridy = 8;
			whiteHeader.gridwidth = 5;
			whiteHeader.anchor = GridBagConstraints.WEST;
			whiteHeader.insets = new Insets(4, 4, 0, 4);
			add(whiteHeaderLabel, whiteHeader);
			
			whiteTextField.setForeground(new Color(0,0,0));
			whiteTextField.setFont(AstroPixelProcessor.labelFont);
			whiteTextField.setHorizontalAlignment(JTextField.RIGHT);
			whiteTextField.setColumns(7);
			
			/* 	Typed values are clamped to the slider's range */
			whiteTextField.addActionListener(e -> {
				try {
					// Parsed first for the same reason as the black field: unparsable text goes
					// straight to the catch block.
					double whiteLevel = Double.parseDouble(whiteTextField.getText());
					if (stretchMode == 0
						| stretchMode == 1
							| stretchMode == 2) {
						/* 	same scaling as mode 0 */
						whiteLevel = Math.max(0d, Math.min(whiteMaximum, whiteLevel ));
						// Example with baseValue 255: typed 128.9 is inside the range, and the
						// cast moves the slider to 128.
						whiteSlider.setValue((int)whiteLevel);
					}
					else {	
						whiteLevel = Math.max(0d, Math.min(whiteMaximum * whiteScale, whiteLevel ));
						// Same mapping as the black field: the level is clamped to 0..baseValue
						// and divided by whiteScale, the inverse of getWhiteLevel, and the field
						// shows the level the rounded position holds.
						whiteSlider.setValue((int)Math.round(whiteLevel / whiteScale));
						whiteLevel = getWhiteLevel();
					}
					if (stretchMode == 0) {
						whiteTextField.setText(threeDigitFormat.format(whiteLevel));
					}
					else if (stretchMode == 1
							| stretchMode == 2)		{
						whiteTextField.setText(fiveDigitFormat.format(whiteLevel));
					}
					else if (stretchMode == 4)	{
						whiteTextField.setText(AstroPixelProcessor.levelFormat.format(whiteLevel));
					}
						
				} catch (NumberFormatException e1)	{
					if (stretchMode == 0) {
						whiteTextField.setText(threeDigitFormat.format(getWhiteLevel()));
					}
					else if (stretchMode == 1
							| stretchMode == 2)		{
						whiteTextField.setText(fiveDigitFormat.format(getWhiteLevel()));
					}
					else if (stretchMode == 4)	{
						whiteTextField.setText(AstroPixelProcessor.levelFormat.format(getWhiteLevel()));
					}
				} 
			});
			
			GridBagConstraints whiteRight  = new GridBagConstraints();	
			whiteRight.gridx = 5;
			whiteRight.gridy = 8;
			whiteRight.gridwidth = 1;
			whiteRight.fill = GridBagConstraints.BOTH;
			whiteRight.anchor = GridBagConstraints.WEST;
			whiteRight.insets = new Insets(4, 4, 0, 4);
			add(whiteTextField, whiteRight);
			
			// Replaces the creation-time text; in modes 0, 1 and 2 getWhiteLevel equals the slider
			// position.
			if (stretchMode == 0) {
				whiteTextField.setText(threeDigitFormat.format(instance.getWhiteLevel()));
			}
			else if (stretchMode == 1
					| stretchMode == 2)		{
				whiteTextField.setText(fiveDigitFormat.format(instance.getWhiteLevel()));
			}
			else if (stretchMode == 4)	{
				whiteTextField.setText(AstroPixelProcessor.levelFormat.format(instance.getWhiteLevel()));
			}

			
			whiteSlider.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			whiteSlider.setPaintLabels(true);
			
			
			GridBagConstraints backgroundInfo2 = new GridBagConstraints();	
			backgroundInfo2.gridx = 0;
			backgroundInfo2.gridy = 9;
			backgroundInfo2.gridwidth = 6;
			backgroundInfo2.fill = GridBagConstraints.BOTH;
			backgroundInfo2.anchor = GridBagConstraints.CENTER;
			backgroundInfo2.insets = new Insets(0, 4, 4, 4);
			add(whiteSlider, backgroundInfo2);

			
			whiteSlider.addChangeListener(new ClipRangeListener(this, 
					stretchMode, whiteTextField));
		

			
			/*	Gamma label */
			final JLabel	gammaLabel = new JLabel("gamma");
			gammaLabel.setFont(AstroPixelProcessor.labelFont);
			gammaLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints gammaLabel2 = new GridBagConstraints();
			gammaLabel2.gridx = 0;
			gammaLabel2.gridy = 10;
			gammaLabel2.gridwidth = 5;
			gammaLabel2.anchor = GridBagConstraints.WEST;
			gammaLabel2.insets = new Insets(4, 4, 0, 4);
			add(gammaLabel, gammaLabel2);
			
			
			gammaField.setForeground(new Color(0,0,0));
			gammaField.setFont(AstroPixelProcessor.labelFont);
			gammaField.setHorizontalAlignment(JTextField.RIGHT);
			gammaField.setColumns(7);
			
			gammaField.addActionListener(e -> {
				try {
					// Clamping to 0.1..10.0 matches the gamma range of positions 3000..1000, so
					// the position computed below stays within the slider.
					double gammaFieldValue =  Math.max(0.1,
							Math.min(10.0, Double.parseDouble(gammaField.getText())));
					/* slider position = 4000 - 1000 * log10(100 * gamma) */
					int sliderPosition = (int)(-(1000.0 * Math.log10(100.0 * 
							gammaFieldValue)) + 4000.0);
					// Example: typed 2 gives 4000 - 1000 * log10(200), about 1698.97, truncated to
					// 1698, where getGamma reads about 2.004. Typed 1 gives exactly 2000, and the
					// field shows the typed gamma, not the read-back one.
					gammaSlider.setValue(sliderPosition);
					gammaField.setText(twoDecimalFormat.format(gammaFieldValue));
					
				} catch (NumberFormatException e1)	{
					// Unparsable text restores the gamma of the current slider position in the
					// two-decimal format.
					gammaField.setText(twoDecimalFormat.format(getGamma()));
				}
			});
			
			
			GridBagConstraints gammaRight = new GridBagConstraints();	
			gammaRight.gridx = 5;
			gammaRight.gridy = 10;
			gammaRight.gridwidth = 1;
			gammaRight.fill = GridBagConstraints.BOTH;
			gammaRight.anchor = GridBagConstraints.WEST;
			gammaRight.insets = new Insets(4, 4, 0, 4);
			add(gammaField, gammaRight);
					
		    // The same formula as getGamma written inline; position 2000 shows 01.00 followed by
		    // the appended space.
		    gammaField.setText(twoDecimalFormat.format(Math.pow(10.0, (-1 *
		    		gammaSlider.getValue() + 4000.0) 
		    		/ 1000.0) / 100.0) 
		    		+ " ");

			
			
			gammaSlider.addChangeListener(new ExposureLabelListener(this, gammaField));
			gammaSlider.setPaintLabels(true);		
				
				
			GridBagConstraints gammaConstraintsLastRow = new GridBagConstraints();
			gammaConstraintsLastRow.fill = GridBagConstraints.HORIZONTAL;
			gammaConstraintsLastRow.gridx = 0;
			gammaConstraintsLastRow.gridy = 11;
			gammaConstraintsLastRow.gridwidth = 6;
			gammaConstraintsLastRow.fill = GridBagConstraints.BOTH;
			gammaConstraintsLastRow.anchor = GridBagConstraints.CENTER;
			gammaConstraintsLastRow.insets = new Insets(0, 4, 4, 4);
			add(gammaSlider, gammaConstraintsLastRow);

			
			/*	Contrast header label */
			JLabel contrastHeaderLabel = new JLabel("Contrast");
			contrastHeaderLabel.setFont(AstroPixelProcessor.labelFont);
			contrastHeaderLabel.setForeground(new Color(204, 255, 255));
			
			GridBagConstraints contrastHeaderConstraints =new GridBagConstraints();
			contrastHeaderConstraints.gridx =	0;
			contrastHeaderConstraints.gridy =	13;
			contrastHeaderConstraints.gridwidth = 6;
			contrastHeaderConstraints.fill = GridBagConstraints.BOTH;	
			contrastHeaderConstraints.anchor = GridBagConstraints.SOUTH;
			contrastHeaderConstraints.insets = new Insets(4, 4, 4, 4);
			add(contrastHeaderLabel, contrastHeaderConstraints);

			
			
			
			/*	Contrast slider label */
			final JLabel	contrastHeader = new JLabel("contrast (%)");
			contrastHeader.setFont(AstroPixelProcessor.labelFont);
			contrastHeader.setForeground(new Color(255, 255, 255));

			
			GridBagConstraints contrastLeft2 = new GridBagConstraints();	
			contrastLeft2.gridx = 0;
			contrastLeft2.gridy = 14;
			contrastLeft2.gridwidth = 5;
			contrastLeft2.anchor = GridBagConstraints.WEST;
			contrastLeft2.insets = new Insets(4, 4, 0, 4);
			add(contrastHeader, contrastLeft2);
			
			
			contrastField.setForeground(new Color(0,0,0));
			contrastField.setFont(AstroPixelProcessor.labelFont);
			contrastField.setHorizontalAlignment(JTextField.RIGHT);
			contrastField.setColumns(7);
			
			contrastField.addActionListener(e -> {
				// Same clamp as the adaptive contrast field, 0.0..75.0, with the same truncating
				// cast when the slider is set.
				try {
					double contrastFieldValue =  
							Math.max((double)contrastMinimum / 10.0,
							Math.min((double)contrastMaximum / 10.0, Double.parseDouble(
							contrastField.getText())));					
					contrastSlider.setValue((int)(contrastFieldValue * 10.0));
					contrastField.setText(AstroPixelProcessor.percentFormat.format(
							contrastFieldValue));
				} catch (NumberFormatException e1)	{
					contrastField.setText(AstroPixelProcessor.percentFormat.format(
							(double)contrastSlider.getValue() / 10.0));
				}
			});
			
			GridBagConstraints contrastRight2 = new GridBagConstraints();	
			contrastRight2.gridx = 5;
			contrastRight2.gridy = 14;
			contrastRight2.gridwidth = 1;
			contrastRight2.fill = GridBagConstraints.BOTH;
			contrastRight2.anchor = GridBagConstraints.WEST;
			contrastRight2.insets = new Insets(4, 4, 0, 4);
			add(contrastField, contrastRight2);
			
		    contrastField.setText(AstroPixelProcessor.percentFormat.format(
		    		contrastSlider.getValue() / 10.0));

			
			contrastSlider.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			contrastSlider.setPaintLabels(true);
			
			GridBagConstraints contrastConstraintsLastRow = new GridBagConstraints();
			contrastConstraintsLastRow.gridx = 0;
			contrastConstraintsLastRow.gridy = 15;
			contrastConstraintsLastRow.gridwidth = 6;
			contrastConstraintsLastRow.insets = paddingInsets;
			contrastConstraintsLastRow.fill = GridBagConstraints.BOTH;
			contrastConstraintsLastRow.anchor = GridBagConstraints.CENTER;
			contrastConstraintsLastRow.insets = new Insets(0, 4, 4, 4);
			add(contrastSlider, contrastConstraintsLastRow);
			

			
			// The contrast slider's change listener class differs between layouts,
			// MidtoneLabelListener here and MidtoneLabelUpdater in the adaptive one, while the
			// mouse listener class is the same.
			contrastSlider.addChangeListener(new MidtoneLabelListener(this, 
					contrastField));
			contrastSlider.addMouseListener(new ContrastSliderMouseListener(this));
			
			
			/*	Color header label */
			JLabel colorAdjustmentLabel = new JLabel("Color");
			colorAdjustmentLabel.setFont(AstroPixelProcessor.labelFont);
			colorAdjustmentLabel.setForeground(new Color(204, 255, 255));
			
			GridBagConstraints colorHeaderConstraints =new GridBagConstraints();
			colorHeaderConstraints.gridx =	0;
			colorHeaderConstraints.gridy =	17;
			colorHeaderConstraints.gridwidth = 6;
			colorHeaderConstraints.anchor = GridBagConstraints.WEST;
			colorHeaderConstraints.insets = new Insets(6, 4, 2, 4);
			add(colorAdjustmentLabel, colorHeaderConstraints);
			
			
			/*	Color preservation slider label */
			final JLabel colorPreservationFactorLabel = new JLabel("color preservation (%)");
			colorPreservationFactorLabel.setFont(AstroPixelProcessor.labelFont);
			colorPreservationFactorLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints colorPreservationLabel2 = new GridBagConstraints();
			colorPreservationLabel2.gridx = 0;
			colorPreservationLabel2.gridy = 18;
			colorPreservationLabel2.gridwidth = 6;
			colorPreservationLabel2.anchor = GridBagConstraints.WEST;
			colorPreservationLabel2.insets = new Insets(6, 4, 2, 4);
			add(colorPreservationFactorLabel, colorPreservationLabel2);
			
			
			colorPreservationField.setForeground(new Color(0,0,0));
			colorPreservationField.setFont(AstroPixelProcessor.labelFont);
			colorPreservationField.setHorizontalAlignment(JTextField.RIGHT);
			colorPreservationField.setColumns(7);
			
			colorPreservationField.addActionListener(e -> {
				try {
					double colorPreservingFactorFieldValue =  
							Math.max((double)colorPreservationMinimum / 10.0,
							Math.min((double)colorPreservationMaximum / 10.0, Double.parseDouble(
							colorPreservationField.getText())));
					colorPreservationSlider.setValue((int)(colorPreservingFactorFieldValue * 10.0));
					colorPreservationField.setText(AstroPixelProcessor.percentFormat.format(
							colorPreservingFactorFieldValue));
					
				} catch (NumberFormatException e1)	{
					colorPreservationField.setText(AstroPixelProcessor.percentFormat.format(
							(double)colorPreservationSlider.getValue() / 10.0));
				}
			});
			
			GridBagConstraints preserveColorRight = new GridBagConstraints();	
			preserveColorRight.gridx = 5;
			preserveColorRight.gridy = 18;
			preserveColorRight.gridwidth = 1;
			preserveColorRight.fill = GridBagConstraints.BOTH;
			preserveColorRight.anchor = GridBagConstraints.WEST;
			preserveColorRight.insets = new Insets(4, 4, 0, 4);
			add(colorPreservationField, preserveColorRight);
			
		    colorPreservationField.setText(AstroPixelProcessor.percentFormat.format(
		    		colorPreservationSlider.getValue() / 10.0));

				
			// The general layout attaches its own change listener classes for color preservation,
			// saturation, background threshold and detail scale, while the mouse listeners match
			// the adaptive layout's.
			colorPreservationSlider.addChangeListener(new ColorPreservationSliderListener(
					this, colorPreservationField));
			colorPreservationSlider.addMouseListener(new ColorPreservationSliderMouseListener(this));
			colorPreservationSlider.setPaintLabels(true);
			
			GridBagConstraints preserveColorRight2 = new GridBagConstraints();	
			preserveColorRight2.gridx = 0;
			preserveColorRight2.gridy = 19;
			preserveColorRight2.gridwidth = 6;
			preserveColorRight2.fill = GridBagConstraints.BOTH;
			preserveColorRight2.anchor = GridBagConstraints.CENTER;
			preserveColorRight2.insets = new Insets(0, 4, 4, 4);
			add(colorPreservationSlider, preserveColorRight2);
			
			
			
			/*	Color saturation slider label */
			final JLabel colorSaturationLabel = new JLabel("saturation (%)");
			colorSaturationLabel.setFont(AstroPixelProcessor.labelFont);
			colorSaturationLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints colorSaturationLabel2 = new GridBagConstraints();	
			colorSaturationLabel2.gridx = 0;
			colorSaturationLabel2.gridy = 20;
			colorSaturationLabel2.gridwidth = 5;
			colorSaturationLabel2.anchor = GridBagConstraints.WEST;
			colorSaturationLabel2.insets = new Insets(4, 4, 0, 4);
			add(colorSaturationLabel, colorSaturationLabel2);
			
			
			saturationField.setForeground(new Color(0,0,0));
			saturationField.setFont(AstroPixelProcessor.labelFont);
			saturationField.setHorizontalAlignment(JTextField.RIGHT);
			saturationField.setColumns(7);
			
			saturationField.addActionListener(e -> {
				try {
					double saturationSliderValue =  
							Math.max((double)saturationMininum / 10.0,
							Math.min((double)saturationMaximum / 10.0, Double.parseDouble(
							saturationField.getText())));
					saturationSlider.setValue((int)(saturationSliderValue * 10.0));
					saturationField.setText(AstroPixelProcessor.percentFormat.format(
							saturationSliderValue));
				} catch (NumberFormatException e1)	{
					saturationField.setText(AstroPixelProcessor.percentFormat.format(
							(double)saturationSlider.getValue() / 10.0));
				}
			});
			
			GridBagConstraints saturationRight = new GridBagConstraints();	
			saturationRight.gridx = 5;
			saturationRight.gridy = 20;
			saturationRight.gridwidth = 1;
			saturationRight.fill = GridBagConstraints.BOTH;
			saturationRight.anchor = GridBagConstraints.WEST;
			saturationRight.insets = new Insets(4, 4, 0, 4);
			add(saturationField, saturationRight);
			
		    saturationField.setText(AstroPixelProcessor.percentFormat.format(
		    		saturationSlider.getValue() / 10.0));

			saturationSlider.addChangeListener(new SaturationSliderListener(this, saturationField));
			saturationSlider.addMouseListener(new SaturationSliderMouseListener(this));
			saturationSlider.setPaintLabels(true);
			
			GridBagConstraints saturationLeft2 = new GridBagConstraints();	
			saturationLeft2.gridx = 0;
			saturationLeft2.gridy = 21;
			saturationLeft2.gridwidth = 6;
			saturationLeft2.fill = GridBagConstraints.BOTH;
			saturationLeft2.anchor = GridBagConstraints.CENTER;
			saturationLeft2.insets = new Insets(0, 4, 4, 4);
			add(saturationSlider, saturationLeft2);
			
			
			
			/*	Lowlight protection slider label */
			final JLabel backgroundThresholdLabel = new JLabel("lowlight protection (%)");
			backgroundThresholdLabel.setFont(AstroPixelProcessor.labelFont);
			backgroundThresholdLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints backgroundThresholdLabel2 = new GridBagConstraints();	
			backgroundThresholdLabel2.gridx = 0;
			backgroundThresholdLabel2.gridy = 22;
			backgroundThresholdLabel2.gridwidth = 5;
			backgroundThresholdLabel2.anchor = GridBagConstraints.WEST;
			backgroundThresholdLabel2.insets = new Insets(4, 4, 0, 4);
			add(backgroundThresholdLabel, backgroundThresholdLabel2);
			
			
			backgroundThresholdField.setForeground(new Color(0,0,0));
			backgroundThresholdField.setFont(AstroPixelProcessor.labelFont);
			backgroundThresholdField.setHorizontalAlignment(JTextField.RIGHT);
			backgroundThresholdField.setColumns(7);
			
			backgroundThresholdField.addActionListener(e -> {
				// Clamped to 0.0..75.0; this field drives the background threshold slider, shown
				// in this layout under the lowlight protection label.
				try {
					double colorSaturationSliderValue =  
							Math.max((double)backgroundThresholdMinimum / 10.0,
							Math.min((double)backgroundThresholdMaximum / 10.0, Double.parseDouble(
							backgroundThresholdField.getText())));
					backgroundThresholdSlider.setValue((int)(colorSaturationSliderValue * 10.0));
					backgroundThresholdField.setText(AstroPixelProcessor.percentFormat.format(
							colorSaturationSliderValue));
				} catch (NumberFormatException e1)	{
					backgroundThresholdField.setText(AstroPixelProcessor.percentFormat.format(
							(double)backgroundThresholdSlider.getValue() / 10.0));
				}
			});
			
			GridBagConstraints colorSaturationBackgroundLabel = new GridBagConstraints();	
			colorSaturationBackgroundLabel.gridx = 5;
			colorSaturationBackgroundLabel.gridy = 22;
			colorSaturationBackgroundLabel.gridwidth = 1;
			colorSaturationBackgroundLabel.fill = GridBagConstraints.BOTH;
			colorSaturationBackgroundLabel.anchor = GridBagConstraints.WEST;
			colorSaturationBackgroundLabel.insets = new Insets(4, 4, 0, 4);
			add(backgroundThresholdField, colorSaturationBackgroundLabel);
			
		    backgroundThresholdField.setText(AstroPixelProcessor.percentFormat.format(
		    		backgroundThresholdSlider.getValue() / 10.0));

			backgroundThresholdSlider.setPaintLabels(true);

			backgroundThresholdSlider.addChangeListener(new BackgroundThresholdSliderListener(this, 
					backgroundThresholdField));			
			backgroundThresholdSlider.addMouseListener(new BackgroundThresholdSliderMouseListener(
					this));

			GridBagConstraints backgroundThresholdLeft2 = new GridBagConstraints();	
			backgroundThresholdLeft2.gridx = 0;
			backgroundThresholdLeft2.gridy = 23;
			backgroundThresholdLeft2.gridwidth = 6;
			backgroundThresholdLeft2.fill = GridBagConstraints.BOTH;
			backgroundThresholdLeft2.anchor = GridBagConstraints.CENTER;
			backgroundThresholdLeft2.insets = new Insets(0, 4, 4, 4);
			add(backgroundThresholdSlider, backgroundThresholdLeft2);
			
			
			/*	Detail enhancement header label */
			JLabel detailEnhancementMasterLabel = new JLabel("Detail Enhancement");
			detailEnhancementMasterLabel.setFont(AstroPixelProcessor.labelFont);
			detailEnhancementMasterLabel.setForeground(new Color(204, 255, 255));
			
			GridBagConstraints detailEnhancementMasterLabelConstraints =new GridBagConstraints();
			detailEnhancementMasterLabelConstraints.gridx =	0;
			detailEnhancementMasterLabelConstraints.gridy =	25;
			detailEnhancementMasterLabelConstraints.gridwidth = 6;
			detailEnhancementMasterLabelConstraints.anchor = GridBagConstraints.WEST;
			detailEnhancementMasterLabelConstraints.insets = new Insets(6, 4, 2, 4);
			add(detailEnhancementMasterLabel, detailEnhancementMasterLabelConstraints);
			
			
			/*	Detail scale slider label */
			final JLabel detailHeaderLabel = new JLabel("detail scale (px)");
			detailHeaderLabel.setFont(AstroPixelProcessor.labelFont);
			detailHeaderLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints detailHeader = new GridBagConstraints();	
			detailHeader.gridx = 0;
			detailHeader.gridy = 26;
			detailHeader.gridwidth = 5;
			detailHeader.anchor = GridBagConstraints.WEST;
			detailHeader.insets = new Insets(4, 4, 0, 4);
			add(detailHeaderLabel, detailHeader);
			
			detailScaleField.setForeground(new Color(0,0,0));
			detailScaleField.setFont(AstroPixelProcessor.labelFont);
			detailScaleField.setHorizontalAlignment(JTextField.RIGHT);
			detailScaleField.setColumns(7);
			
			/* 	Typed values are clamped to the slider's range */
			detailScaleField.addActionListener(e -> {
				try {
					double detailScaleFieldValue =  Math.max((double)detailScaleMinimum / 10.0,
							Math.min((double)detailScaleMaximum / 10.0, Double.parseDouble(
							detailScaleField.getText())));
					detailScaleSlider.setValue((int)(detailScaleFieldValue * 10.0));
					detailScaleField.setText(AstroPixelProcessor.percentFormat.format(
							detailScaleFieldValue));
					
				} catch (NumberFormatException e1)	{
					detailScaleField.setText(AstroPixelProcessor.percentFormat.format(
							(double)detailScaleSlider.getValue() / 10.0));
				}
			});
			
			GridBagConstraints detailRight = new GridBagConstraints();	
			detailRight.gridx = 5;
			detailRight.gridy = 26;
			detailRight.gridwidth = 1;
			detailRight.fill = GridBagConstraints.BOTH;
			detailRight.anchor = GridBagConstraints.WEST;
			detailRight.insets = new Insets(4, 4, 0, 4);
			add(detailScaleField, detailRight);
		    detailScaleField.setText(AstroPixelProcessor.percentFormat.format(
		    		detailScaleSlider .getValue() / 10.0));

			detailScaleSlider.setPaintLabels(true);
			
			detailScaleSlider.addChangeListener(new DetailScaleSliderListener(this, 
					detailScaleField));
			detailScaleSlider.addMouseListener(new DetailScaleSliderMouseListener(this));
			
			GridBagConstraints detailScaleLeft2 = new GridBagConstraints();	
			detailScaleLeft2.gridx = 0;
			detailScaleLeft2.gridy = 27;
			detailScaleLeft2.gridwidth = 6;
			detailScaleLeft2.fill = GridBagConstraints.BOTH;
			detailScaleLeft2.anchor = GridBagConstraints.CENTER;
			detailScaleLeft2.insets = new Insets(0, 4, 4, 4);
			add(detailScaleSlider, detailScaleLeft2);

			
			
			/*	Highlight protection label */
			final JLabel highligthProtectionLabel = new JLabel("highlight protection (%)");
			highligthProtectionLabel.setFont(AstroPixelProcessor.labelFont);
			highligthProtectionLabel.setForeground(new Color(255, 255, 255));

			GridBagConstraints highlightProtectionLabel = new GridBagConstraints();	
			highlightProtectionLabel.gridx = 0;
			highlightProtectionLabel.gridy = 28;
			highlightProtectionLabel.gridwidth = 5;
			highlightProtectionLabel.anchor = GridBagConstraints.WEST;
			highlightProtectionLabel.insets = new Insets(4, 4, 0, 4);
			add(highligthProtectionLabel, highlightProtectionLabel);
			
			
			starProtectionField.setForeground(new Color(0,0,0));
			starProtectionField.setFont(AstroPixelProcessor.labelFont);
			starProtectionField.setHorizontalAlignment(JTextField.RIGHT);
			starProtectionField.setColumns(7);
			
			starProtectionField.addActionListener(e -> {
				// Clamped to 0.0..100.0 exactly as in the adaptive layout; typed 100 gives
				// position 1000, the default.
				try {
					double starProtectionFieldValue =  
							Math.max((double)starProtectiveMinimum / 10.0,
							Math.min((double)starProtectiveMaximum / 10.0, Double.parseDouble(
							starProtectionField.getText())));					
					starProtectionSlider.setValue((int)(starProtectionFieldValue * 10.0));
					starProtectionField.setText(AstroPixelProcessor.percentFormat.format(
							starProtectionFieldValue));
					
				} catch (NumberFormatException e1)	{
					starProtectionField.setText(AstroPixelProcessor.percentFormat.format(
							(double)starProtectionSlider.getValue() / 10.0));
				}
			});
			
			GridBagConstraints starProtectionRight2 = new GridBagConstraints();	
			starProtectionRight2.gridx = 5;
			starProtectionRight2.gridy = 28;
			starProtectionRight2.gridwidth = 1;
			starProtectionRight2.fill = GridBagConstraints.BOTH;
			starProtectionRight2.anchor = GridBagConstraints.WEST;
			starProtectionRight2.insets = new Insets(4, 4, 0, 4);
			add(starProtectionField, starProtectionRight2);
			
			
		    starProtectionField.setText(AstroPixelProcessor.percentFormat.format(
		    		starProtectionSlider.getValue() / 10.0));

			starProtectionSlider.setPaintLabels(true);
					
			starProtectionSlider.addChangeListener(new WhiteLabelListener(this, 
					starProtectionField));
			starProtectionSlider.addMouseListener(new StarProtectionSliderMouseListener(this));
			
			GridBagConstraints colorPreservationLeft2 = new GridBagConstraints();	
			colorPreservationLeft2.gridx = 0;
			colorPreservationLeft2.gridy = 29;
			colorPreservationLeft2.gridwidth = 6;
			colorPreservationLeft2.fill = GridBagConstraints.BOTH;
			colorPreservationLeft2.anchor = GridBagConstraints.CENTER;
			colorPreservationLeft2.insets = new Insets(0, 4, 4, 4);
			add(starProtectionSlider, colorPreservationLeft2);

		}
		
		// The selected toggle matches the layout just built. The other keeps its color at alpha
		// 125 of 255, so it draws partly transparent.
		if (useDDP) {
			adaptiveDeepSkyButton.setSelected(true);
			generalButton.setForeground(new Color(204, 255, 255, 125));
		}
		else {
			generalButton.setSelected(true);
			adaptiveDeepSkyButton.setForeground(new Color(204, 255, 255, 125));
		}
		

		// Distinct action commands let the events of the two buttons be told apart, since both go
		// to the single listener created next.
		adaptiveDeepSkyButton.setActionCommand("useDDP");
		generalButton.setActionCommand("useGeneral");
	
		// The listener is built with the static imageFile as it stands now, after this constructor
		// assigned it.
		stretchModeListener = new DDPToggleListener(
				imageFile);
	
	
		adaptiveDeepSkyButton.addActionListener(stretchModeListener);
		generalButton.addActionListener(stretchModeListener);

		// the preview filter's instructions window, below the controls
		JButton helpButton = new JButton("preview filter instructions");
		helpButton.setActionCommand("previewFilterHelp");
		helpButton.setForeground(new Color(204, 255, 255));
		helpButton.setBackground(Color.black);
		helpButton.setFont(AstroPixelProcessor.labelFont);
		helpButton.addActionListener(new com.dalrivio.deepSky.OpenToolActionListener(this));
		GridBagConstraints helpConstraints = new GridBagConstraints();
		helpConstraints.gridx = 0;
		// Row 31 lies below the last row of both layouts, 30 in the adaptive one and 29 in the
		// general one, so the help button ends the panel either way.
		helpConstraints.gridy = 31;
		helpConstraints.gridwidth = 6;
		helpConstraints.fill = GridBagConstraints.BOTH;
		helpConstraints.insets = paddingInsets;
		add(helpButton, helpConstraints);
	}
	
	
	/**
	 * Disables and drops the gamma, black, white, highlight protection, saturation, background
	 * threshold, contrast, detail scale and star protection sliders, then detaches the toggle
	 * listener from the adaptive button. Afterwards getGamma and the getters for those sliders
	 * throw NullPointerException, and a second call to release throws at its first line.
	 */
	public void release()	{
		// Sliders that were added stay in the panel after their fields are nulled; disabling them
		// first stops them from taking input.
		gammaSlider.setEnabled(false);
		gammaSlider = null;
		blackSlider.setEnabled(false);
		blackSlider = null;
		whiteSlider.setEnabled(false);
		whiteSlider = null;
		
		highlightProtectionSlider.setEnabled(false);
		highlightProtectionSlider = null;
		saturationSlider.setEnabled(false);
		saturationSlider = null;
		backgroundThresholdSlider.setEnabled(false);
		backgroundThresholdSlider = null;
		contrastSlider.setEnabled(false);
		contrastSlider = null;
		detailScaleSlider.setEnabled(false);
		detailScaleSlider = null;
		starProtectionSlider.setEnabled(false);
		starProtectionSlider = null;
		
		// removeActionListener needs the same instance that was added, which the field holds; the
		// field is cleared after removal.
		adaptiveDeepSkyButton.removeActionListener(this.stretchModeListener);
		adaptiveDeepSkyButton = null;
		stretchModeListener = null;
	}
	
	/** Calculates the gamma from the gammaSlider position.
	 
	 * @return The gamma displayed by the gammaSlider
	 * 
	 * */
	public double getGamma() {

		// Position p maps to 10 to the power (4000 - p) / 1000, divided by 100, so each 1000 steps
		// is a factor of 10: 1000 gives 10.0, 1500 about 3.16, 2000 gives 1.0 and 3000 gives 0.1.
		return Math.pow(10, (-1.0 *
				gammaSlider.getValue() + 4000.0) 
				/ 1000.0) / 100.0;			
	}

	/**
	 * Modes 0, 1 and 2 return the position itself; mode 4 multiplies by baseValue / 10000, so with
	 * baseValue 65535 position 5000 gives 32767.5.
	 */
	public double getBlackLevel()	{
		return (double)blackSlider.getValue() * blackScale;
	}
	
	
	/**
	 * Same mapping as getBlackLevel; in mode 4 position 10000 returns baseValue, the top of the
	 * range.
	 */
	public double getWhiteLevel()	{
		return (double)whiteSlider.getValue() * whiteScale;
	}
	
	/**
	 * The value the constructor received as aperValue; it set the slider maxima in modes 0, 1 and
	 * 2 and the step size in mode 4.
	 */
	public double getBaseValue() {
		return baseValue;
	}
	

	
	/**
	 * Returns a fraction, position / 1000, while the field shows position / 10 as a percent:
	 * position 750 gives 0.75 here and 75.0 in the field.
	 */
	public double getBackgroundLevel()	{
		return (double)backgroundSlider.getValue() / 1000.0;
	}
	
	/**
	 * Ranges over 1.0..10.0, the same number the field shows.
	 */
	public double getSignalWidth()	{
		return (double)signalWidthSlider.getValue() / 10.0;
	}
	
	
	/**
	 * Positions 0..1000 give 0.0..1.0, a fraction of the percent shown in the field.
	 */
	public double getHighlightProtection()	{
		return (double)highlightProtectionSlider.getValue() / 1000.0;
	}

	/**
	 * Positions 0..750 give 0.0..0.75.
	 */
	public double getSaturation()	{
		return (double)saturationSlider.getValue() / 1000.0;
	}

	/**
	 * Positions 0..1000 give 0.0..1.0; position 250 gives 0.25.
	 */
	public double getColorPreservation()	{
		return (double)colorPreservationSlider.getValue() / 1000.0;
	}
	
	/**
	 * Positions 0..750 give 0.0..0.75 in both layouts, whichever label the slider carries.
	 */
	public double getBackgroundThreshold()	{
		return (double)backgroundThresholdSlider.getValue() / 1000.0;
	}
	
	/**
	 * Divides by 10 rather than 1000, so position 25 gives 2.5 pixels, matching the field.
	 */
	public double getDetailScale()	{
		return (double)detailScaleSlider.getValue() / 10.0;
	}
	
	/**
	 * Positions 0..1000 give 0.0..1.0; the star protection defaults of 1000 give 1.0.
	 */
	public double getStarProtection()	{
		return (double)starProtectionSlider.getValue() / 1000.0;
	}
	
	/**
	 * Unscaled: the position 0..750 is returned as is, ten times the percent the field shows.
	 */
	public double getContrast()	{
		return (double)contrastSlider.getValue();
	}
	/**
	 * Reads the current range limits and (re)starts the preview task,
	 * unless the settings are locked or startup has not finished.
	 */
	static void startPreviewTask() {
		// Returns without doing anything while settingsLocked is true, its starting value, or
		// before ApplicationStartupWorker.launched is set; requests made in that time are dropped,
		// not queued.
		if (!settingsLocked && ApplicationStartupWorker.launched) {
			// The second pair of range sliders is read only when custom ranges and custom limits
			// are both enabled and useSecondRange is set; every other case copies the first pair
			// into lowerLimit and upperLimit.
			if (AstroPixelProcessor.customRangesEnabled && AstroPixelProcessor.customLimitsEnabled) {
				if (AstroPixelProcessor.useSecondRange) {
					AstroPixelProcessor.lowerLimit = AstroPixelProcessor.secondLowerSlider.getValue();
					AstroPixelProcessor.upperLimit = AstroPixelProcessor.secondUpperSlider.getValue();

				}
				else {
					AstroPixelProcessor.lowerLimit = AstroPixelProcessor.lowerSlider.getValue();
					AstroPixelProcessor.upperLimit = AstroPixelProcessor.upperSlider.getValue();

				}
			}
			else {
				AstroPixelProcessor.lowerLimit = AstroPixelProcessor.lowerSlider.getValue();
				AstroPixelProcessor.upperLimit = AstroPixelProcessor.upperSlider.getValue();
			}
			// Every path below submits a new PreviewFilter and stores its Future in
			// MainWindow.previewTask: at once when there is none or the last one has finished,
			// after cancelling it otherwise.
			if (MainWindow.previewTask == null) {
				MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(
					new PreviewFilter(null, false, imageFile, false));	
			}
			else if (MainWindow.previewTask.isDone()) {
				MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(
					new PreviewFilter(null, false, imageFile, false));
			}
			/* Cancel a running preview and start a new one */
			else if (!MainWindow.previewTask.isDone())	{
				// cancel(true) interrupts the running preview's thread if it has started; the new
				// task is submitted right after, without waiting for the old one to stop.
				MainWindow.previewTask.cancel(true);
				MainWindow.previewTask = AstroPixelProcessor.primaryExecutor.submit(
					new PreviewFilter(null, false, imageFile, false));
			}	
		}
	}


}
