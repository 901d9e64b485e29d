/*
 * Edits a ChartOptions through a modal form holding a time interval, three series colours and a
 * licence-display checkbox. Each show clears the result and the pending colours, then buildDialog
 * recreates every component and initTimePanel loads the options' time settings into them.
 * actionPerformed serves both the colour buttons and OK/Cancel. On OK, checkInput runs first, and
 * only then are the colours, the time type, the day count or custom dates, and the checkbox
 * written back. The caller reads getResult after the modal show returns.
 */
package com.melsanor.jvueserver.reports;

import com.melsanor.gui.StackLayout;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Modal dialog that edits a ChartOptions. The options change only when OK passes validation, and
 * getResult then reports true.
 */
class ChartSettingsDialog extends JDialog implements ActionListener {

	/**
	 * The three radio buttons share one ButtonGroup, so at most one is selected, and only the text
	 * fields of the selected mode are read on OK. All of these components are replaced on every
	 * show.
	 */
	private JRadioButton m_allButton = null;
	private JRadioButton m_numDaysButton = null;
	private JRadioButton m_customButton = null;
	private JTextField m_daysTextField = null;
	private JTextField m_frmTextField = null;
	private JTextField m_toTextField = null;

	// Colors:
	private Color m_asColor = null;
	/**
	 * A null here means no colour was picked in this session, and OK then leaves that option
	 * colour unchanged. show resets these three to null.
	 */
	private Color m_tsColor = null;
	private Color m_olColor = null;
	/**
	 * actionPerformed tells these buttons apart by identity, not by label, because all three
	 * colour buttons read "Select...".
	 */
	private JButton m_asButton = null;
	private JButton m_tsButton = null;
	private JButton m_olButton = null;
	private JButton m_okButton = null;
	private JButton m_cancelButton = null;
	private JCheckBox m_showLicChkBox = null;
	/**
	 * This is the caller's own object, edited in place. Nothing is written to it unless OK passes
	 * checkInput.
	 */
	private ChartOptions m_chartOptions = null;
	/**
	 * This is set to true only after checkInput succeeds. Every other way out leaves it false.
	 */
	private boolean m_result = false;



	/**
	 * Components are not created here. They are built in show, so each showing reflects the
	 * options as they stand then.
	 */
	public ChartSettingsDialog(Frame parent, ChartOptions chartOptions) {
		super(parent, "Custom Settings");
		// This enables window events so that processWindowEvent receives WINDOW_CLOSING.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		setModal(true);
		setResizable(false);

		m_chartOptions = chartOptions;
	}

	/**
	 * The components are rebuilt on every show so they reflect the options' current values.
	 */
	public void show() {
		m_result = false;
		m_asColor = null;
		m_tsColor = null;
		m_olColor = null;
		buildDialog();
		super.show();
	}

	/**
	 * Of all window events, only WINDOW_CLOSING triggers any action here.
	 */
	protected void processWindowEvent(WindowEvent e) {
		if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			// Closing the window leaves m_result false, the same as Cancel.
			dispose();
		}
	}

	private void buildDialog() {
		// buildDialog runs on every show. Without removeAll, a second show would add a second set
		// of panels under the first.
		getContentPane().removeAll();
		getContentPane().setLayout(new BorderLayout());

		// Set the location:
		Point point = getOwner().getLocation();
		// The dialog is placed 50 pixels right of and below the owner's top-left corner. For
		// example, an owner at (100, 200) gives (150, 250).
		point.translate(50, 50);
		this.setLocation(point);
		// The size is fixed, and the constructor also makes the dialog non-resizable.
		this.setSize(new Dimension(380, 380));

		JPanel mainPanel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		// The four panels stack in column 0, rows 0 to 3, each stretched to full width. The
		// 10-pixel bottom inset stays in force for every row because gbc is reused.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets.bottom = 10;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		mainPanel.add(createTimePanel(), gbc);
		// Must come after createTimePanel, because that method creates the radio buttons and
		// fields this one fills in.
		initTimePanel();
		gbc.gridy = 1;
		mainPanel.add(createColorPanel(), gbc);
		gbc.gridy = 2;
		mainPanel.add(createShowLicensePanel(), gbc);
		gbc.gridy = 3;
		mainPanel.add(createButtonPanel(), gbc);

		getContentPane().add(BorderLayout.CENTER, mainPanel);
	}

	private JPanel createTimePanel() {
		JPanel timePanel = new JPanel(new GridBagLayout());
		TitledBorder tb = BorderFactory.createTitledBorder(
							  BorderFactory.createEtchedBorder(),
							  "Time Interval");
		timePanel.setBorder(tb);
		GridBagConstraints gbc = new GridBagConstraints();
		// The group makes the three radio buttons mutually exclusive. Selecting one clears the
		// others.
		ButtonGroup group = new ButtonGroup();

		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;

		gbc.gridy = 0;
		m_allButton = new JRadioButton("All");
		group.add(m_allButton);
		timePanel.add(m_allButton, gbc);

		gbc.gridy = 1;
		m_numDaysButton = new JRadioButton("Number of Days:");
		group.add(m_numDaysButton);
		timePanel.add(m_numDaysButton, gbc);
		m_daysTextField = new JTextField(8);
		gbc.gridx = 1;
		timePanel.add(m_daysTextField, gbc);

		gbc.gridx = 0;
		gbc.gridy = 2;
		m_customButton = new JRadioButton("Custom:");
		group.add(m_customButton);
		timePanel.add(m_customButton, gbc);
		gbc.gridy = 3;
		// From here on, the right inset of 10 stays set for the remaining label and field rows
		// because gbc is reused.
		gbc.insets.right = 10;
		gbc.anchor = GridBagConstraints.EAST;
		// The custom fields take dates only. Times are added on OK, with the end moved to the end
		// of its day.
		JLabel label = new JLabel("From (yyyy-mm-dd):");
		gbc.gridx = 0;
		timePanel.add(label, gbc);
		m_frmTextField = new JTextField(8);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 1;
		timePanel.add(m_frmTextField, gbc);

		gbc.gridy = 4;
		label = new JLabel("To      (yyyy-mm-dd):");
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		timePanel.add(label, gbc);
		m_toTextField = new JTextField(8);
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		timePanel.add(m_toTextField, gbc);
		return timePanel;
	}

	private JPanel createColorPanel() {
		JPanel colorPanel = new JPanel(new GridBagLayout());
		TitledBorder tb = BorderFactory.createTitledBorder(
							  BorderFactory.createEtchedBorder(),
							  "Series Color");
		colorPanel.setBorder(tb);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.WEST;
		JLabel label = new JLabel("Used Licenses: ");
		colorPanel.add(label, gbc);
		gbc.gridx = 1;
		gbc.gridx = 2;
		m_asButton = new JButton("Select...");
		m_asButton.addActionListener(this);
		colorPanel.add(m_asButton, gbc);

		gbc.gridy = 1;
		gbc.gridx = 0;
		label = new JLabel("Available Licenses: ");
		colorPanel.add(label, gbc);
		gbc.gridx = 1;
		gbc.gridx = 2;
		m_tsButton = new JButton("Select...");
		m_tsButton.addActionListener(this);
		colorPanel.add(m_tsButton, gbc);

		gbc.gridy = 2;
		gbc.gridx = 0;
		label = new JLabel("Denied License Requests: ");
		colorPanel.add(label, gbc);
		gbc.gridx = 1;
		gbc.gridx = 2;
		m_olButton = new JButton("Select...");
		m_olButton.addActionListener(this);
		colorPanel.add(m_olButton, gbc);

		return colorPanel;
	}

	private JPanel createShowLicensePanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.anchor = GridBagConstraints.WEST;

		m_showLicChkBox = new JCheckBox("Show Available Licenses");
		// The checkbox is set at build time, but the colour choices are held apart until OK.
		m_showLicChkBox.setSelected(m_chartOptions.displayAvailableLicenses());
		panel.add(m_showLicChkBox, gbc);

		return panel;
	}


	private JPanel createButtonPanel() {
		JPanel buttonPanel = new JPanel(new StackLayout(2, 5, 20, 10, true));
		m_okButton = new JButton("OK");
		m_okButton.addActionListener(this);
		buttonPanel.add(m_okButton);

		m_cancelButton = new JButton("Cancel");
		m_cancelButton.addActionListener(this);
		buttonPanel.add(m_cancelButton);
		return buttonPanel;
	}

	private void initTimePanel() {
		// If the time type matches none of the three cases, no radio button is selected.
		// getTimeSelection then falls back to ALL_THE_TIME on OK.
		switch (m_chartOptions.getTimeType()) {
			case ChartOptions.ALL_THE_TIME: {
					m_allButton.setSelected(true);
					break;
				}
			case ChartOptions.NUMBER_DAYS: {
					m_numDaysButton.setSelected(true);
					// The day count is shown as decimal text, and getNumberOfDays parses it back
					// on OK.
					m_daysTextField.setText("" + m_chartOptions.getNumberOfDays());
					break;
				}
			case ChartOptions.CUSTOM_TIME: {
					m_customButton.setSelected(true);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					// CUSTOM_TIME requires non-null start and end dates, or format throws.
					m_frmTextField.setText(sdf.format(m_chartOptions.getStartTime()));
					m_toTextField.setText(sdf.format(m_chartOptions.getEndTime()));
					break;
				}
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		// The three colour buttons share this branch. The ternary picks the saved colour that
		// matches whichever button fired.
		if (obj == m_asButton || obj == m_tsButton || obj == m_olButton) {
			// The chooser opens on the saved option colour, not on a colour picked earlier in this
			// session.
			Color initialColor = obj == m_asButton ? m_chartOptions.getActiveSessColor() :
									 ((obj == m_tsButton) ? m_chartOptions.getTotalSeatsColor() : m_chartOptions.getOverloadedColor());

			// showDialog returns null when the chooser is cancelled, so any colour picked earlier
			// for that series is kept.
			Color color = JColorChooser.showDialog(this, "Color Chooser", initialColor);
			if (color != null) {
				if (obj == m_asButton) {
					m_asColor = color;
				} else if (obj == m_tsButton) {
					m_tsColor = color;
				} else {
					m_olColor = color;
				}
			}
		} else if (obj == m_okButton || obj == m_cancelButton) {
			if (obj == m_okButton) {
				// Check user input:
				if (!checkInput()) {
					return;
				}

				m_result = true;

				// Color
				if (m_asColor != null) {
					m_chartOptions.setActiveSessColor(m_asColor);
				}

				if (m_tsColor != null) {
					m_chartOptions.setTotalSeatsColor(m_tsColor);
				}

				if (m_olColor != null) {
					m_chartOptions.setOverloadedColor(m_olColor);
				}

				// time
				int timeSelection = getTimeSelection();
				// The time type is written for every mode. The day count or dates are written only
				// for the mode that needs them, so the others keep their old values.
				m_chartOptions.setTimeType(timeSelection);

				if (timeSelection == ChartOptions.NUMBER_DAYS) {
					m_chartOptions.setNumberOfDays(getNumberOfDays());
				} else if (timeSelection == ChartOptions.CUSTOM_TIME) {
					// Both dates passed checkInput, so neither is null here. Each parses to
					// midnight of its day in the default time zone.
					Date start = getTime(m_frmTextField);
					Date end = getTime(m_toTextField);

					// move the end to the last second of the end day
					GregorianCalendar c = new GregorianCalendar();
					// Day D at 00:00:00 becomes D+1 at 00:00:00, and then D at 23:59:59. The end
					// is therefore inclusive of its whole day.
					c.setTime(end);
					c.add(GregorianCalendar.DAY_OF_MONTH, 1);
					c.add(GregorianCalendar.SECOND, -1);
					end = c.getTime();

					m_chartOptions.setStartTime(start);
					m_chartOptions.setEndTime(end);
				}

				// show available license
				m_chartOptions.setDisplayAvailableLicenses(m_showLicChkBox.isSelected());
			}

			// OK and Cancel both end here. After Cancel, m_result stays false and the options are
			// unchanged.
			setVisible(false);
			dispose();
		}
	}

	private boolean checkInput() {
		boolean result = true;
		String msg = null;
		JTextField textField = null;

		// Only the selected mode is validated. "All" needs no input and always passes.
		if (m_numDaysButton.isSelected()) {
			// Blank, non-numeric, zero and negative input all fail here, because getNumberOfDays
			// returns -1 for the first two.
			if (getNumberOfDays() <= 0) {
				msg = "Please enter the specified number of days.";
				result = false;
				textField = m_daysTextField;
			}
		} else if (m_customButton.isSelected()) {
			// Check the from Time
			Date fromTime = getTime(m_frmTextField);
			if (fromTime == null) {
				msg = "Please enter the license usage start time in the format of yyyy-mm-dd";
				result = false;
				textField = m_frmTextField;
			}

			// toTime is parsed even when the start failed, but it is used only while result is
			// still true.
			Date toTime = getTime(m_toTextField);
			if (result) {
				if (getTime(m_toTextField) == null) {
					msg = "Please enter the license usage end time in the format of yyyy-mm-dd";
					result = false;
					textField = m_toTextField;
				}
			}

			// check toTime with fromTime
			if (result) {
				// Equal dates pass, giving a one-day interval once the end is moved to the end of
				// its day.
				if (toTime.compareTo(fromTime) < 0) {
					msg = "The license usage start time should be earlier than the end time";
					result = false;
					// When the order is wrong, focus goes to the start field rather than the end
					// field.
					textField = m_frmTextField;
				}
			}
		}

		if (!result) {
			// The message and field set by whichever check failed first are used here. Later
			// checks are skipped once result is false.
			JOptionPane.showMessageDialog(this, msg, "Warning", JOptionPane.ERROR_MESSAGE);
			// Each failing branch sets textField, so it is non-null whenever result is false.
			textField.requestFocus();
			textField.selectAll();
		}
		return result;
	}

	private int getTimeSelection() {
		if (m_allButton.isSelected()) {
			return ChartOptions.ALL_THE_TIME;
		}

		if (m_numDaysButton.isSelected()) {
			return ChartOptions.NUMBER_DAYS;
		}

		if (m_customButton.isSelected()) {
			return ChartOptions.CUSTOM_TIME;
		}

		// Used only if no radio button is selected.
		return ChartOptions.ALL_THE_TIME;
	}

	private int getNumberOfDays() {
		// Blank or missing text gives -1, which checkInput treats the same as an invalid number.
		String str = m_daysTextField.getText();

		if (str == null || str.trim().equals("")) {
			return -1;
		}

		str = str.trim();

		int days = -1;
		try {
			// A value beyond the int range also throws NumberFormatException, so it yields -1 as
			// well.
			days = Integer.valueOf(str).intValue();
		}
		catch (NumberFormatException e) {
		}
		return days;
	}

	private Date getTime(JTextField textField) {
		String str = textField.getText();
		if (str == null || str.trim().equals("")) {
			return null;
		}

		str = str.trim();
		ParsePosition pos = new ParsePosition(0);
		// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
		// failing. For example, month 13 parses as January of the following year.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// With a ParsePosition, parse returns null on failure instead of throwing. This is why the
		// caller tests for null.
		Date date = df.parse(str, pos);

		// Rejects input with trailing text, such as "2024-01-01x", instead of taking only the
		// valid prefix.
		if (pos.getIndex() != str.length()) {
			return null;
		}

		return date;
	}

	/**
	 * This reports true only when OK passed validation in the most recent show, meaning the
	 * options were updated.
	 */
	public boolean getResult() {
		return m_result;
	}
}
