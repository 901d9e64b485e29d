/*
 * Swing dialog for entering a job schedule: a start date and time, a maximum run time in hours and
 * minutes, and a recurrence of once, daily, weekly or monthly with its options. The constructor
 * builds every widget first, then the three option cards, then the outer layout, and the four
 * recurrence radio buttons switch a CardLayout panel through actionPerformed. Callers preload
 * values with the setters, calling setSchedule before setOptions because setOptions reads which
 * recurrence button is selected. They then show the dialog and, after Ok or Cancel hides it, read
 * getResult and the getters. All instances share the last closing position through a static field.
 */
package com.melsanor.jvueserver.console;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

public class ScheduleDialog extends JDialog implements ActionListener {
    /**
     * Recurrence codes returned by getSchedule and accepted by setSchedule; DAILY's value 1 is
     * also what getOptions puts first for a daily schedule and what setOptions compares against.
     */
    public static final int ONCE = 0;
    public static final int DAILY = 1;
    public static final int WEEKLY = 2;
    public static final int MONTHLY = 3;

    /**
     * Labels and action commands of the four recurrence radio buttons.
     */
    public static final String KEY_ONCE = "Once";
    public static final String KEY_DAILY = "Daily";
    public static final String KEY_WEEKLY = "Weekly";
    public static final String KEY_MONTHLY = "Monthly";

    /**
     * Day names double as check box labels and action commands; their order in DAYS_KEYS fixes the
     * day numbers used by getOptions and setOptions.
     */
    public static final String KEY_SUNDAY = "Sunday";
    public static final String KEY_MONDAY = "Monday";
    public static final String KEY_TUESDAY = "Tuesday";
    public static final String KEY_WEDNESDAY = "Wednesday";
    public static final String KEY_THURSDAY = "Thursday";
    public static final String KEY_FRIDAY = "Friday";
    public static final String KEY_SATURDAY = "Saturday";

    /**
     * Position where the last dialog of this class was closed; because it is static, a new dialog
     * reopens where the previous one was left, and it stays null until the first close.
     */
    private static Point lastLocation = null;

    public static final String[] DAYS_KEYS = 
	{KEY_SUNDAY, KEY_MONDAY, KEY_TUESDAY, KEY_WEDNESDAY, KEY_THURSDAY, 
		KEY_FRIDAY, KEY_SATURDAY};

    /**
     * One check box per DAYS_KEYS entry, index 0 being Sunday; the weekly and monthly cards each
     * get their own array because a Swing component can sit in only one container.
     */
    private JCheckBox m_weeklyDaysButtons[] = new JCheckBox[7];
    private JCheckBox m_monthlyDaysButtons[] = new JCheckBox[7];
    private JRadioButton m_onceButton, m_dailyButton, m_weeklyButton, 
    	m_monthlyButton, m_everyDayButton, m_anyDayButton,
    	m_everyWeekButton, m_anyWeekButton, m_monthlyButton1,
    	m_monthlyButton2;
    private JComboBox m_monthlyCombo;
    /**
     * Package-private rather than private so the date chooser's change listener can write the
     * picked date into it.
     */
    JSpinner m_startDateSpinner;
    private JSpinner m_startTimeSpinner, 
        m_endDateSpinner, m_endTimeSpinner;
    private JSpinner m_hourSpinner, m_minSpinner, m_dailySpinner,
    	m_weeklySpinner, m_monthlySpinner;
    private JButton m_okButton, m_cancelButton;
    /**
     * Set by close: true only after Ok, and false after Cancel or while the dialog has not been
     * closed through its buttons.
     */
    private boolean m_result = false;
    /**
     * Holds one card per recurrence; the card names used when adding them must match those shown
     * in actionPerformed and setSchedule.
     */
    private JPanel m_cardPanel = new JPanel();
    private JPanel m_emptyPanel = new JPanel();
    private JPanel m_dailyPanel, m_weeklyPanel, m_monthlyPanel;

    /**
     * Widgets must exist before the card and schedule panels are built, because those builders
     * only arrange and group fields created by buildAllWidgets.
     */
    public ScheduleDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        buildAllWidgets();

        // Adds a 10-pixel vertical gap between the shown card and the panel edges.
        m_cardPanel.setLayout(new CardLayout(0,10));

        m_dailyPanel = buildDailyPanel();
        m_weeklyPanel = buildWeeklyPanel();
        m_monthlyPanel = buildMonthlyPanel();

        // CardLayout first shows the first card added, which matches the Once button being
        // preselected.
        m_cardPanel.add("EMPTY_PANEL", m_emptyPanel);
        m_cardPanel.add("DAILY_PANEL", m_dailyPanel);
        m_cardPanel.add("WEEKLY_PANEL", m_weeklyPanel);
        m_cardPanel.add("MONTHLY_PANEL", m_monthlyPanel);

        JPanel schedulePanel = buildSchedulePanel();
        JPanel dialogPanel = new JPanel(new BorderLayout(5, 5));
        dialogPanel.add(schedulePanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 5, 0));
        buttonPanel.setBorder(new EmptyBorder(0, 10, 5, 10));

        buttonPanel.add(m_okButton);
        buttonPanel.add(m_cancelButton);

        JPanel buttonBorderPanel = new JPanel(new BorderLayout());
        buttonBorderPanel.add(buttonPanel, BorderLayout.LINE_END);

        JPanel borderPanel = new JPanel(new BorderLayout(5, 0));
        borderPanel.setBorder(new EmptyBorder(0, 5, 0, 5));
        borderPanel.add(dialogPanel, BorderLayout.CENTER);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(borderPanel, BorderLayout.CENTER);
        getContentPane().add(buttonBorderPanel, BorderLayout.PAGE_END);

        // Reuse the previous closing position when there is one; otherwise center over the owner.
        if (lastLocation != null) {
            setLocation(lastLocation);
        } else {
            setLocationRelativeTo(owner);
        }

        pack();
    }

    private void buildAllWidgets() {
        SpinnerModel model;

        // Start Date
        model = new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH);
        // Holds a full Date; arrows step one day by default and the editor shows only
        // day/month/year, though the value also carries the time of day it was created with.
        m_startDateSpinner = new JSpinner(model);
        m_startDateSpinner.setEditor(new JSpinner.DateEditor(m_startDateSpinner, "dd/MM/yyyy"));

        // Start Time
        model = new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE);
        // Also holds a whole Date, of which only hours, minutes and AM/PM are displayed, in
        // 12-hour form.
        m_startTimeSpinner = new JSpinner(model);
        m_startTimeSpinner.setEditor(new JSpinner.DateEditor(m_startTimeSpinner, "hh:mm aaa"));

        // End Date
        model = new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH);
        m_endDateSpinner = new JSpinner(model);
        m_endDateSpinner.setEditor(new JSpinner.DateEditor(m_endDateSpinner, "dd/MM/yyyy"));

        // End Time
        model = new SpinnerDateModel(new Date(), null, null, Calendar.MINUTE);
        m_endTimeSpinner = new JSpinner(model);
        m_endTimeSpinner.setEditor(
                new JSpinner.DateEditor(m_endTimeSpinner, "hh:mm aaa"));

        // Hour / Minute
        model = new SpinnerNumberModel(3, 0, 365 * 24, 1);
        // Hours of maximum run time, starting at 3 and limited to 0 through 8760 (365 days of 24
        // hours).
        m_hourSpinner = new JSpinner(model);
        m_hourSpinner.setEditor(
                new JSpinner.NumberEditor(m_hourSpinner, "#"));

        // Minutes of maximum run time, 0 through 60 inclusive, starting at 0.
        model = new SpinnerNumberModel(0, 0, 60, 1);
        m_minSpinner = new JSpinner(model);
        m_minSpinner.setEditor(
                new JSpinner.NumberEditor(m_minSpinner, "#"));

        // Period
        model = new SpinnerNumberModel(2, 2, 31, 1);
        // Interval for the 'Every N days' choice, 2 through 31; an interval of one is the separate
        // 'Every day' button.
        m_dailySpinner = new JSpinner(model);
        m_dailySpinner.setEditor(
                new JSpinner.NumberEditor(m_dailySpinner, "#"));

        // Interval in weeks, 2 through 52; getOptions reports 1 when 'Every week' is chosen
        // instead, so the spinner never needs that value.
        model = new SpinnerNumberModel(2, 2, 52, 1);
        m_weeklySpinner = new JSpinner(model);
        m_weeklySpinner.setEditor(
                new JSpinner.NumberEditor(m_weeklySpinner, "#"));

        // Day of the month for the monthly 'Day N' choice, 1 through 31.
        model = new SpinnerNumberModel(1, 1, 31, 1);
        m_monthlySpinner = new JSpinner(model);
        m_monthlySpinner.setEditor(
                new JSpinner.NumberEditor(m_monthlySpinner, "#"));

        model = new SpinnerNumberModel(2, 2, 31, 1);
        m_dailySpinner = new JSpinner(model);
        m_dailySpinner.setEditor(
                new JSpinner.NumberEditor(m_dailySpinner, "#"));

        // Once starts selected, so a new dialog describes a one-time run until another recurrence
        // is picked.
        m_onceButton = new JRadioButton(KEY_ONCE);
        m_onceButton.setMnemonic(KeyEvent.VK_O);
        m_onceButton.setActionCommand(KEY_ONCE);
        m_onceButton.addActionListener(this);
        m_onceButton.setSelected(true);

        m_dailyButton = new JRadioButton(KEY_DAILY);
        m_dailyButton.setMnemonic(KeyEvent.VK_D);
        m_dailyButton.setActionCommand(KEY_DAILY);
        m_dailyButton.addActionListener(this);

        m_weeklyButton = new JRadioButton(KEY_WEEKLY);
        m_weeklyButton.setMnemonic(KeyEvent.VK_W);
        m_weeklyButton.setActionCommand(KEY_WEEKLY);
        m_weeklyButton.addActionListener(this);

        m_monthlyButton = new JRadioButton(KEY_MONTHLY);
        m_monthlyButton.setMnemonic(KeyEvent.VK_M);
        m_monthlyButton.setActionCommand(KEY_MONTHLY);
        m_monthlyButton.addActionListener(this);

        // Built in DAYS_KEYS order so index i holds day i+1 (Sunday = 1 through Saturday = 7), the
        // mapping getWeeklyDay and setOptions rely on.
        for (int i = 0; i < m_weeklyDaysButtons.length; i++) {
            m_weeklyDaysButtons[i] = new JCheckBox(DAYS_KEYS[i]);
            m_weeklyDaysButtons[i].setActionCommand(DAYS_KEYS[i]);
        }
        // Sunday is preselected so some day is always chosen, matching getWeeklyDay's fallback of
        // 1.
        m_weeklyDaysButtons[0].setSelected(true);

        for (int i = 0; i < m_monthlyDaysButtons.length; i++) {
            m_monthlyDaysButtons[i] = new JCheckBox(DAYS_KEYS[i]);
            m_monthlyDaysButtons[i].setActionCommand(DAYS_KEYS[i]);
        }
        m_monthlyDaysButtons[0].setSelected(true);

        // These sub-choice buttons have no action listener; their state is only read through
        // isSelected.
        m_everyDayButton = new JRadioButton("Every day");
        m_anyDayButton = new JRadioButton("Every ");
        m_everyWeekButton = new JRadioButton("Every week");
        m_anyWeekButton = new JRadioButton("Every ");
        m_monthlyButton1 = new JRadioButton("Day ");
        m_monthlyButton2 = new JRadioButton("Every ");

        // Ok and Cancel report to actionPerformed, which records the result and hides the dialog.
        m_okButton = new JButton("Ok");
        m_okButton.addActionListener(this);

        m_cancelButton = new JButton("Cancel");
        m_cancelButton.addActionListener(this);
    }

    private JPanel buildSchedulePanel() {
        // Grouping makes the four recurrence buttons mutually exclusive.
        ButtonGroup scheduleGroup = new ButtonGroup();
        scheduleGroup.add(m_onceButton);
        scheduleGroup.add(m_dailyButton);
        scheduleGroup.add(m_weeklyButton);
        scheduleGroup.add(m_monthlyButton);

        JPanel radio = new JPanel(new GridLayout(4, 1));
        radio.setBorder(new EmptyBorder(5, 5, 5, 5));
        radio.add(m_onceButton);
        radio.add(m_dailyButton);
        radio.add(m_weeklyButton);
        radio.add(m_monthlyButton);

        // The FlowLayout wrapper keeps the radio column at its preferred height instead of
        // stretching it along the dialog's left edge.
        JPanel radioPanel = new JPanel(new FlowLayout());
        radioPanel.add(radio);

        JPanel periodPanel = radioPanel;

        // Six components are added in row order: label, start date with calendar button, start
        // time; then label, hours, minutes.
        JPanel datePanel = new JPanel(new SpringLayout());
        JLabel startLabel = new JLabel("Start Time: ", JLabel.TRAILING);
        JLabel maxRunTimeLabel = new JLabel("Max. Run Time: ", JLabel.TRAILING);
        startLabel.setLabelFor(m_startDateSpinner);
        maxRunTimeLabel.setLabelFor(m_hourSpinner);
        datePanel.add(startLabel);

	JPanel imagePanel = new JPanel(new BorderLayout());
        imagePanel.add(m_startDateSpinner, BorderLayout.CENTER);
	// Loaded from the classpath; if the image is missing, the button gets a null icon and shows no
	// image.
	ImageIcon calendarImage = createImageIcon("/com/melsanor/jvueserver/console/images/calendar.gif");
	final JButton calendarButton = new JButton(calendarImage);
	calendarButton.setPreferredSize(new Dimension(25,25));
	// Each click opens a new chooser seeded with the spinner's current date; its change listener
	// copies the chosen date back, and the button's height is passed as the popup's vertical
	// offset.
	calendarButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            JDateChooser dateChooser = new JDateChooser(calendarButton);
            dateChooser.setDate((Date) m_startDateSpinner.getValue());
            dateChooser.setChangeListener(new ScheduleDialog$1_1DateChangeListener(ScheduleDialog.this, dateChooser));
            dateChooser.showPopup(0, calendarButton.getBounds().height);
          }
	});
	imagePanel.add(calendarButton, BorderLayout.LINE_END);
        datePanel.add(imagePanel);

	datePanel.add(m_startTimeSpinner);
        datePanel.add(maxRunTimeLabel);

        JPanel hourPanel = new JPanel(new BorderLayout());
        hourPanel.add(m_hourSpinner, BorderLayout.CENTER);
        hourPanel.add(new JLabel("  hour(s)"), BorderLayout.LINE_END);
        datePanel.add(hourPanel);

        JPanel minPanel = new JPanel(new BorderLayout());
        minPanel.add(m_minSpinner, BorderLayout.CENTER);
        minPanel.add(new JLabel("  min(s)"), BorderLayout.LINE_END);
        datePanel.add(minPanel);

        // The six components are handed over as 2 rows by 3 columns, so the add order above
        // decides where each one sits.
        CacheUtilityFrame.makeGrid(datePanel, 2, 3, 6, 6, 6, 6);

        // Date fields run across the top, the recurrence choice runs down the left, and the
        // current option card fills the center.
        JPanel schedulePanel = new JPanel(new BorderLayout());
        schedulePanel.setBorder(new EmptyBorder(5,5,5,5));
        schedulePanel.add(datePanel, BorderLayout.PAGE_START);
        schedulePanel.add(periodPanel, BorderLayout.LINE_START);
        schedulePanel.add(m_cardPanel, BorderLayout.CENTER);

        return schedulePanel;
    }

    private JPanel buildDailyPanel() {
        // 'Every day' and 'Every N days' exclude each other, with 'Every day' as the default.
        ButtonGroup dailyGroup = new ButtonGroup();
        dailyGroup.add(m_everyDayButton);
        dailyGroup.add(m_anyDayButton);

        m_everyDayButton.setSelected(true);

        // Two rows: the 'Every day' button, then 'Every' followed by the interval spinner and
        // 'days'.
        JPanel dailyOptions = new JPanel(new GridLayout(2, 1));
        dailyOptions.setBorder(new EmptyBorder(5, 5, 5, 5));
	dailyOptions.add(m_everyDayButton);

        JPanel temp = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 5));
        temp.add(m_anyDayButton);
        temp.add(m_dailySpinner);
        temp.add(new JLabel(" days "));
	dailyOptions.add(temp);

        JPanel dailyPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        dailyPanel.add(dailyOptions);

	return dailyPanel;
    }

    private JPanel buildWeeklyPanel() {
        ButtonGroup weeklyGroup = new ButtonGroup();
        weeklyGroup.add(m_everyWeekButton);
        weeklyGroup.add(m_anyWeekButton);

        m_everyWeekButton.setSelected(true);

        JPanel temp = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 5));
        temp.add(m_anyWeekButton);
        temp.add(m_weeklySpinner);
        temp.add(new JLabel("  weeks "));

        JPanel weeklyOptions = new JPanel(new GridLayout(2, 1));
        weeklyOptions.setBorder(new EmptyBorder(5, 5, 5, 5));
        weeklyOptions.add(m_everyWeekButton);
        weeklyOptions.add(temp);

        // Four rows holding seven boxes give 2 columns filled row by row. Adding Mon, Fri, Tue,
        // Sat, Wed, Sun, Thu therefore shows Monday to Thursday down the first column and Friday
        // to Sunday down the second.
        JPanel daysPanel = new JPanel(new GridLayout(4, 1));
        daysPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        // A ButtonGroup lets only one day box be selected at a time, so getWeeklyDay returns a
        // single day.
        ButtonGroup daysGroup = new ButtonGroup();
        for (int i = 0; i < m_weeklyDaysButtons.length; i++) {
            daysGroup.add(m_weeklyDaysButtons[i]);
        }
        daysPanel.add(m_weeklyDaysButtons[1]);
        daysPanel.add(m_weeklyDaysButtons[5]);
        daysPanel.add(m_weeklyDaysButtons[2]);
        daysPanel.add(m_weeklyDaysButtons[6]);
        daysPanel.add(m_weeklyDaysButtons[3]);
        daysPanel.add(m_weeklyDaysButtons[0]);
        daysPanel.add(m_weeklyDaysButtons[4]);

        JPanel weeklyPane = new JPanel(new BorderLayout());
        weeklyPane.add(weeklyOptions, BorderLayout.PAGE_START);
        weeklyPane.add(daysPanel, BorderLayout.CENTER);

        JPanel weeklyPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        weeklyPanel.add(weeklyPane);

	return weeklyPanel;
    }

    private JPanel buildMonthlyPanel() {
        ButtonGroup monthlyGroup = new ButtonGroup();
        monthlyGroup.add(m_monthlyButton1);
        monthlyGroup.add(m_monthlyButton2);

        // 'Day N' is the default monthly choice.
        m_monthlyButton1.setSelected(true);

        JPanel temp = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 0));
        temp.add(m_monthlyButton1);
        temp.add(m_monthlySpinner);

        JPanel daysPanel = new JPanel(new GridLayout(4, 1));
        daysPanel.setBorder(new EmptyBorder(5, 5, 5, 5));

        // Same single-day grouping and two-column ordering as the weekly card.
        ButtonGroup daysGroup = new ButtonGroup();
        for (int i = 0; i < m_monthlyDaysButtons.length; i++) {
            daysGroup.add(m_monthlyDaysButtons[i]);
        }
        daysPanel.add(m_monthlyDaysButtons[1]);
        daysPanel.add(m_monthlyDaysButtons[5]);
        daysPanel.add(m_monthlyDaysButtons[2]);
        daysPanel.add(m_monthlyDaysButtons[6]);
        daysPanel.add(m_monthlyDaysButtons[3]);
        daysPanel.add(m_monthlyDaysButtons[0]);
        daysPanel.add(m_monthlyDaysButtons[4]);

        JPanel tempPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 0, 5));
        tempPanel.add(m_monthlyButton2);

	// Week-of-month choices; getOptions reports the selected index plus one, so '1st' gives 1 and
	// 'Last' gives 5.
	m_monthlyCombo = new JComboBox(new Object[] {"1st", "2nd", "3rd", "4th", "Last"});
        tempPanel.add(m_monthlyCombo);

        JPanel monthlyPanel1 = new JPanel(new BorderLayout(5, 5));
        monthlyPanel1.add(tempPanel, BorderLayout.PAGE_START);
        monthlyPanel1.add(daysPanel, BorderLayout.CENTER);

        JPanel monthlyPanel2 = new JPanel(new BorderLayout(5, 5));
        monthlyPanel2.add(temp, BorderLayout.PAGE_START);
        monthlyPanel2.add(monthlyPanel1, BorderLayout.CENTER);

        JPanel monthlyPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        monthlyPanel.add(monthlyPanel2);

	return monthlyPanel;
    }

    /**
     * Records the outcome and the dialog's position, then hides the dialog rather than disposing
     * it, so a modal caller's setVisible(true) returns and the getters can still read the widgets.
     */
    private void close(boolean result) {
        m_result = result;
        lastLocation = getLocation();
        setVisible(false);
    }

    /**
     * Handles Ok, Cancel and the four recurrence buttons; a recurrence click flips the card panel
     * to the matching options card, and events from other sources are ignored.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == m_okButton) {
            close(true /* result */);
        } else if (source == m_cancelButton) {
            close(false /* result */);
        } else if (source == m_onceButton) {
            ((CardLayout) (m_cardPanel.getLayout())).show(m_cardPanel, "EMPTY_PANEL");
        } else if (source == m_dailyButton) {
            ((CardLayout) (m_cardPanel.getLayout())).show(m_cardPanel, "DAILY_PANEL");
        } else if (source == m_weeklyButton) {
            ((CardLayout) (m_cardPanel.getLayout())).show(m_cardPanel, "WEEKLY_PANEL");
        } else if (source == m_monthlyButton) {
            ((CardLayout) (m_cardPanel.getLayout())).show(m_cardPanel, "MONTHLY_PANEL");
        }
    }

    /**
     * Meaningful after the dialog is hidden: true when Ok closed it.
     */
    public boolean getResult() {
        return m_result;
    }

    /**
     * Each getter returns the epoch milliseconds of the whole Date in its spinner, so the date
     * value includes a time of day and the time value includes a date.
     */
    public long getStartDate() {
	return ((Date) m_startDateSpinner.getValue()).getTime();
    }

    /**
     * Zero means unset and is replaced by the current time, so setStartDate(0) shows today's date.
     */
    public void setStartDate(long time) {
	if (time == 0) {
	    time = System.currentTimeMillis();
	}
	m_startDateSpinner.setValue(new Date(time));
    }

    public long getStartTime() {
	return ((Date) m_startTimeSpinner.getValue()).getTime();
    }

    public void setStartTime(long time) {
	if (time == 0) {
	    time = System.currentTimeMillis();
	}
	m_startTimeSpinner.setValue(new Date(time));
    }

    public long getEndDate() {
	return ((Date) m_endDateSpinner.getValue()).getTime();
    }

    /**
     * Zero defaults to one hour ahead: the current millis plus 60 × 60 × 1000 = 3,600,000.
     */
    public void setEndDate(long time) {
	if (time == 0) {
	    time = System.currentTimeMillis() + (60 * 60 * 1000);
	}
	m_endDateSpinner.setValue(new Date(time));
    }

    public long getEndTime() {
	return ((Date) m_endTimeSpinner.getValue()).getTime();
    }

    public void setEndTime(long time) {
	if (time == 0) {
	    time = System.currentTimeMillis() + (60 * 60 * 1000);
	}
	m_endTimeSpinner.setValue(new Date(time));
    }

    /**
     * Checks the three repeating buttons in turn; when none of them is selected, the grouped Once
     * button is, so ONCE is the fallback.
     */
    public int getSchedule() {
        if (m_dailyButton.isSelected()) {
	    return DAILY;
	} else if (m_weeklyButton.isSelected()) {
	    return WEEKLY;
	} else if (m_monthlyButton.isSelected()) {
	    return MONTHLY;
	}
	return ONCE;
    }

    /**
     * Returns two ints whose meaning depends on the recurrence. Weekly gives {interval in weeks,
     * day number}, so 'Every 3 weeks' on Friday gives {3, 6}; monthly gives {week index, day
     * number}, so '2nd' Tuesday gives {2, 3}; once gives {0, 0}.
     */
    public int[] getOptions() {
        if (m_dailyButton.isSelected()) {
	    int opt1 = DAILY;
	    int opt2 = 1;
	    if (m_anyDayButton.isSelected()) {
	    }
	    return new int[] { opt1, opt2 };
	} else if (m_weeklyButton.isSelected()) {
	    // 'Every week' counts as an interval of 1; otherwise the spinner's value, 2 to 52, is
	    // used.
	    int opt1 = 1;
	    if (m_anyWeekButton.isSelected()) {
		opt1 = ((Number) m_weeklySpinner.getValue()).intValue();
	    }
	    return new int[] { opt1, getWeeklyDay() };
	} else if (m_monthlyButton.isSelected()) {
	    return new int[] { m_monthlyCombo.getSelectedIndex() + 1, getMonthlyDay() };
	}
	return new int[] { 0, 0 };
    }

    /**
     * The day number is the box index plus one, Sunday = 1 to Saturday = 7; 1 is returned when no
     * box is selected.
     */
    private int getWeeklyDay() {
	for (int i = 0; i < m_weeklyDaysButtons.length; i++) {
	    if (m_weeklyDaysButtons[i].isSelected()) {
		return i+1;
	    }
	}
	return 1;
    }

    /**
     * Same numbering as getWeeklyDay, read from the monthly card's boxes.
     */
    private int getMonthlyDay() {
	for (int i = 0; i < m_monthlyDaysButtons.length; i++) {
	    if (m_monthlyDaysButtons[i].isSelected()) {
		return i+1;
	    }
	}
	return 1;
    }

    /**
     * Selecting a button with setSelected fires no action event, so the matching card is shown
     * here directly; codes other than 1 to 3 fall to the default and select Once.
     */
    public void setSchedule(int schedule) {
        switch (schedule) {
	    default:
	        m_onceButton.setSelected(true);
		((CardLayout) (m_cardPanel.getLayout())).show(m_cardPanel, "EMPTY_PANEL");
		break;
	    case DAILY:
	        m_dailyButton.setSelected(true);
		((CardLayout) (m_cardPanel.getLayout())).show(m_cardPanel, "DAILY_PANEL");
		break;
	    case WEEKLY:
	        m_weeklyButton.setSelected(true);
		((CardLayout) (m_cardPanel.getLayout())).show(m_cardPanel, "WEEKLY_PANEL");
		break;
	    case MONTHLY:
	        m_monthlyButton.setSelected(true);
		((CardLayout) (m_cardPanel.getLayout())).show(m_cardPanel, "MONTHLY_PANEL");
		break;
	}
    }

    /**
     * Reads values in getOptions' layout; setSchedule must run first to pick which branch applies,
     * and Once leaves everything unchanged.
     */
    public void setOptions(int[] options) {
        if (m_dailyButton.isSelected()) {
	    int opt1 = DAILY;
	    // For daily, a null or empty array keeps opt1 at 1, which selects 'Every day'; any other
	    // first value selects 'Every N days' without touching the spinner.
	    if (options != null && options.length > 0) {
	        opt1 = options[0];
	    }
	    if (opt1 == 1) {
		m_everyDayButton.setSelected(true);
	    } else {
	        m_anyDayButton.setSelected(true);
	    }
	} else if (m_weeklyButton.isSelected()) {
	   // Weekly and monthly need at least two entries, with options[1] in 1 to 7 and, for monthly,
	   // options[0] in 1 to 5; values outside these throw from the array or combo index. For
	   // example, {3, 6} selects Friday.
	   m_weeklyDaysButtons[options[1]-1].setSelected(true);
	} else if (m_monthlyButton.isSelected()) {
	    m_monthlyCombo.setSelectedIndex(options[0]-1);
	    m_monthlyDaysButtons[options[1]-1].setSelected(true);
	}
    }

    /** Returns an ImageIcon, or null if the path was invalid. */
    static ImageIcon createImageIcon(String path) {
        // The leading slash makes the path absolute on the classpath rather than relative to this
        // class's package.
        URL imgURL = ScheduleDialog.class.getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            return null;
        }
    }  
}
