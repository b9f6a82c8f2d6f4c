/*
 * Lays out a black three-row grid for red, green and blue, each row holding a name label, a slider
 * and a value label that shows the slider value divided by 1000. Each slider spans 0 to 2000 and
 * starts at 1000, so the shown multiplier ranges from 0 to 2 and begins at 1. The sliders are
 * static and read elsewhere through the getters. When the user finishes moving any slider while a
 * frame details view exists, the panel triggers the normalize restart warning and resets sub-pixel
 * results.
 */
package com.dalrivio.deepSky;

import com.dalrivio.astropixelprocessor.AstroPixelProcessor;
import com.dalrivio.astropixelprocessor.RestartPrompts;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Objects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RgbSliderPanel extends JPanel implements ChangeListener {

	private static final long serialVersionUID = 1L;

	private JLabel redLabel;
	private JLabel greenLabel;
	private JLabel blueLabel;
	/**
	 * Static, so building another panel replaces these and the getters return the newest sliders.
	 * They stay null until a panel is constructed.
	 */
	public static JSlider redSlider;
	public static JSlider greenSlider;
	public static JSlider blueSlider;
	private JLabel redValueLabel;
	private JLabel greenValueLabel;
	private JLabel blueValueLabel;
	/**
	 * One shared preferred size gives all three sliders the same width so the value column lines
	 * up.
	 */
	private final Dimension sliderSize = new Dimension(170, 24);

	/**
	 * Held and null-checked, but not otherwise used by the panel's own code.
	 */
	final MainWindow frameManager;

	// Constructor
	public RgbSliderPanel(final MainWindow frameManager) {

		super();

		this.frameManager = Objects.requireNonNull(frameManager);

		setLayout(new GridBagLayout());
		setBackground(Color.BLACK);

		redLabel = new JLabel("Red   ");
		redLabel.setForeground(new Color(204, 255, 255));
		redLabel.setFont(AstroPixelProcessor.labelFont);

		final GridBagConstraints gbc_lb_red = new GridBagConstraints();
		gbc_lb_red.fill = GridBagConstraints.HORIZONTAL;
		// Grid columns are 0 for names, 1 for sliders and 2 for values; gridy selects the channel
		// row (0 red, 1 green, 2 blue).
		gbc_lb_red.gridx = 0;
		gbc_lb_red.gridy = 0;

		add(redLabel, gbc_lb_red);

		// JSlider holds integers only, so the multiplier is stored scaled by 1000; for example,
		// 1250 means 1.25.
		redSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 2000, 1000);
		redSlider.addChangeListener(this);
		// The tooltip text is HTML, so Swing renders it as a padded dark table with coloured text.
		redSlider.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nAdjust the RGB multipliers if you want to set your own White Balance for instance. This works on all currently supported data formats.\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		redSlider.setPaintTicks(false);
		redSlider.setPreferredSize(sliderSize);
		redSlider.setBackground(Color.BLACK);
		redSlider.setForeground(Color.WHITE);

		final GridBagConstraints gbc_sd_RedChannel = new GridBagConstraints();
		gbc_sd_RedChannel.fill = GridBagConstraints.HORIZONTAL;
		gbc_sd_RedChannel.gridx = 1;
		gbc_sd_RedChannel.gridy = 0;

		add(redSlider, gbc_sd_RedChannel);

		redValueLabel = new JLabel();
		// Starts with the initial multiplier (1000 / 1000 = 1) as formatted by decimalFormat; the
		// leading space separates it from the slider.
		redValueLabel.setText(" " + AstroPixelProcessor.decimalFormat.format((double) redSlider.getValue() / 1000));
		redValueLabel.setForeground(new Color(204, 255, 255));
		redValueLabel.setFont(AstroPixelProcessor.labelFont);

		final GridBagConstraints gbc_lb_redLevel = new GridBagConstraints();
		gbc_lb_redLevel.fill = GridBagConstraints.HORIZONTAL;
		gbc_lb_redLevel.gridx = 2;
		gbc_lb_redLevel.gridy = 0;

		add(redValueLabel, gbc_lb_redLevel);

		greenLabel = new JLabel("Green ");
		greenLabel.setForeground(new Color(204, 255, 255));
		greenLabel.setFont(AstroPixelProcessor.labelFont);

		final GridBagConstraints gbc_lb_green = new GridBagConstraints();
		gbc_lb_green.fill = GridBagConstraints.HORIZONTAL;
		gbc_lb_green.gridx = 0;
		gbc_lb_green.gridy = 1;

		add(greenLabel, gbc_lb_green);

		greenSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 2000, 1000);
		// This panel is the single change listener for all three sliders and tells them apart only
		// through the event source.
		greenSlider.addChangeListener(this);
		greenSlider.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nAdjust the RGB multipliers if you want to set your own White Balance for instance. This works on all currently supported data formats.\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		greenSlider.setPaintTicks(false);
		greenSlider.setPreferredSize(sliderSize);
		greenSlider.setBackground(Color.BLACK);
		greenSlider.setForeground(Color.WHITE);

		final GridBagConstraints gbc_sd_greenChannel = new GridBagConstraints();
		gbc_sd_greenChannel.fill = GridBagConstraints.HORIZONTAL;
		gbc_sd_greenChannel.gridx = 1;
		gbc_sd_greenChannel.gridy = 1;

		add(greenSlider, gbc_sd_greenChannel);

		greenValueLabel = new JLabel();
		greenValueLabel.setText(" " + AstroPixelProcessor.decimalFormat.format((double) greenSlider.getValue() / 1000));
		greenValueLabel.setForeground(new Color(204, 255, 255));
		greenValueLabel.setFont(AstroPixelProcessor.labelFont);

		final GridBagConstraints gbc_lb_greenLevel = new GridBagConstraints();
		gbc_lb_greenLevel.fill = GridBagConstraints.HORIZONTAL;
		gbc_lb_greenLevel.gridx = 2;
		gbc_lb_greenLevel.gridy = 1;

		add(greenValueLabel, gbc_lb_greenLevel);

		blueLabel = new JLabel("Blue  ");
		blueLabel.setForeground(new Color(204, 255, 255));
		blueLabel.setFont(AstroPixelProcessor.labelFont);

		final GridBagConstraints gbc_lb_blue = new GridBagConstraints();
		gbc_lb_blue.fill = GridBagConstraints.HORIZONTAL;
		gbc_lb_blue.gridx = 0;
		gbc_lb_blue.gridy = 2;

		add(blueLabel, gbc_lb_blue);

		blueSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 2000, 1000);
		blueSlider.addChangeListener(this);
		blueSlider.setToolTipText("<html>\r\n<table cellpadding=\"20\">\r\n<tr> \r\n<td width=\"500\" bgcolor=\"#404040\">  \r\n<font color=\"ccffff\">\r\nAdjust the RGB multipliers if you want to set your own White Balance for instance. This works on all currently supported data formats.\r\n</font>\r\n</td> \r\n</tr>\r\n</table>\r\n</html>");
		blueSlider.setPaintTicks(false);
		blueSlider.setPreferredSize(sliderSize);
		blueSlider.setBackground(Color.BLACK);
		blueSlider.setForeground(Color.WHITE);

		final GridBagConstraints gbc_sd_blueChannel = new GridBagConstraints();
		gbc_sd_blueChannel.fill = GridBagConstraints.HORIZONTAL;
		gbc_sd_blueChannel.gridx = 1;
		gbc_sd_blueChannel.gridy = 2;

		add(blueSlider, gbc_sd_blueChannel);

		blueValueLabel = new JLabel();
		blueValueLabel.setText(" " + AstroPixelProcessor.decimalFormat.format((double) blueSlider.getValue() / 1000));
		blueValueLabel.setForeground(new Color(204, 255, 255));
		blueValueLabel.setFont(AstroPixelProcessor.labelFont);

		final GridBagConstraints gbc_lb_blueLevel = new GridBagConstraints();
		gbc_lb_blueLevel.fill = GridBagConstraints.HORIZONTAL;
		gbc_lb_blueLevel.gridx = 2;
		gbc_lb_blueLevel.gridy = 2;

		add(blueValueLabel, gbc_lb_blueLevel);

	}

	@Override
	public void stateChanged(final ChangeEvent event) {

		// The cast assumes this listener is registered only on JSlider instances.
		final JSlider slider = (JSlider) event.getSource();

		if (slider.getValueIsAdjusting() || !slider.getValueIsAdjusting()) {

			// All three labels are rebuilt from the static sliders, so one handler covers
			// whichever slider moved; for example, 730 shows as 0.73 once formatted.
			redValueLabel.setText(" " + AstroPixelProcessor.decimalFormat.format((double) redSlider.getValue() / 1000));
			greenValueLabel.setText(" " + AstroPixelProcessor.decimalFormat.format((double) greenSlider.getValue() / 1000));
			blueValueLabel.setText(" " + AstroPixelProcessor.decimalFormat.format((double) blueSlider.getValue() / 1000));

		}

		// Acts only once a drag has ended, when getValueIsAdjusting is false, so intermediate
		// positions do not each prompt. It is also skipped when no frame details view exists. The
		// warning is told that the RGB multiplier setting changed.
		if (!slider.getValueIsAdjusting() & MainWindow.frameDetailsView != null) {

			RestartPrompts.showNormalizeRestartWarning(RestartPrompts.rgbMultiplierValues);
			RestartPrompts.resetSubPixelResults();

		}

	}

	/**
	 * Returns the red slider of the most recently built panel, or null if none has been built.
	 */
	public static JSlider getRedSlider() {

		return redSlider;

	}

	/**
	 * Returns the green slider from the latest panel; null before any panel exists.
	 */
	public static JSlider getGreenSlider() {

		return greenSlider;

	}
	/**
	 * Returns the blue slider from the latest panel; null before any panel exists.
	 */
	public static JSlider getBlueSlider() {

		return blueSlider;

	}

}
